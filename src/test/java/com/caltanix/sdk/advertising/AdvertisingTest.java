/*
 * Tests that run from the Unity advertising wrapper down to the MAX library calls, using the
 * config the server ships. A class-wide PublisherServer serves that config and records BI events.
 * Before each test, install() launches the app, sets the delegate, installs the sandbox SDK and
 * keeps the onAdvertisingInited message. Tests then call wrapper methods and use await to pull out
 * the matching Unity message by callbackFunctionName, and code to read the error code nested
 * inside it. Both helpers are static and package-visible, so AdvertisingConfigTest reuses them.
 */
package com.caltanix.sdk.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.sdk.AppLovinSdk;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.unity3d.advertising.CGAdvertisingUnityWrapper;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.stubserver.PublisherServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Unity advertising wrapper → CGAdvertising → CGMaxHelper → MAX functions, with the shipped config. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {
    /**
     * One server spans every test in the class; keywordsAndRevenueReachMaxAndBi reads the events
     * it collected.
     */
    private static PublisherServer server;
    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> msgs = new CopyOnWriteArrayList<>();
    private JsonObject inited;

    @BeforeClass
    public static void startServer() {
        server = PublisherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** As the game starts: delegate, then install (config params fresh from the server each test). */
    @Before
    public void install() {
        TestSupport.launch();
        CGAdvertisingUnityWrapper.setDelegate(msgs::add);
        CGSdkWrapper.install("sandbox");
        // Awaiting here also removes the inited message, so tests begin with it already consumed.
        inited = await(msgs, "onAdvertisingInited");
    }

    /** Waits for, takes out and returns the first message for the Unity handler fn. */
    static JsonObject await(List<String> msgs, String fn) {
        // A one-element array, because the lambda below can capture only effectively final locals.
        JsonObject[] hit = new JsonObject[1];
        // If the message never arrives, the failure names the function and lists the messages
        // still queued.
        assertTrue("no " + fn + " in " + msgs, TestSupport.idleUntil(() -> {
            for (String m : msgs) {
                JsonObject j = JsonParser.parseString(m).getAsJsonObject();
                // remove(m) takes out only the first equal string, so two identical messages need
                // two awaits.
                if (fn.equals(j.get("callbackFunctionName").getAsString()) && msgs.remove(m)) {
                    hit[0] = j;
                    return true;
                }
            }
            return false;
        }));
        return hit[0];
    }

    static int code(JsonObject msg) {
        // The error field is JSON text itself, so it is parsed a second time, e.g. "{\"code\":5}"
        // gives 5.
        return JsonParser.parseString(msg.get("error").getAsString()).getAsJsonObject().get("code").getAsInt();
    }

    private static String str(JsonObject msg, String key) {
        return msg.get(key).getAsString();
    }

    @Test
    public void installInitsMax() {
        assertEquals("MaxAd", str(inited, "advertisingPlatform"));
        assertTrue(CGAdvertisingUnityWrapper.isModuleInstalled(4));
    }

    @Test
    public void loadAndShowRewardedThenInterstitial() {
        // Login comes first, since a show before login fails (see failuresTheCodeChecks).
        CGSdkWrapper.logUserLogin("uid-1");
        String[] duties = {"RewardAd", "InterstitialAd"};
        // f is the ad function: 0 is rewarded and 1 is interstitial, matching duties.
        for (int f = 0; f < 2; f++) {
            String unit = "unit-" + f;
            CGAdvertisingUnityWrapper.loadAd(4, f, unit);
            JsonObject loaded = await(msgs, "onAdLoaded");
            assertEquals(unit, str(loaded, "adUnitId"));
            assertEquals(duties[f], str(loaded, "advertisingFunction"));
            assertTrue(CGAdvertisingUnityWrapper.isAdLoaded(4, f, unit));
            CGAdvertisingUnityWrapper.showAd(4, f, unit);
            assertEquals(duties[f], str(await(msgs, "onAdShown"), "advertisingFunction"));
            // adIncomeData is nested JSON text, parsed separately from the message.
            JsonObject income = JsonParser.parseString(str(await(msgs, "OnAdIncomeNotice"), "adIncomeData")).getAsJsonObject();
            assertEquals(unit, str(income, "cg_rit_id"));
            assertEquals(f == 0 ? "REWARDED" : "INTERSTITIAL", str(income, "cg_adunit_format"));
            // Only the rewarded pass gets onRewarded, with amount 1 and name "reward".
            if (f == 0) {
                JsonObject reward = await(msgs, "onRewarded");
                assertEquals(1.0, reward.get("amount").getAsDouble(), 0);
                assertEquals("reward", str(reward, "name"));
            }
            assertEquals(unit, str(await(msgs, "onAdClosed"), "adUnitId"));
            // A shown ad is used up, so it no longer counts as loaded.
            assertFalse(CGAdvertisingUnityWrapper.isAdLoaded(4, f, unit));
        }
    }

    @Test
    public void deprecatedRewardCalls() {
        CGSdkWrapper.logUserLogin("uid-1");
        // The deprecated calls map onto the RewardAd function.
        CGAdvertisingUnityWrapper.loadRewardAd(4, "old");
        assertEquals("RewardAd", str(await(msgs, "onAdLoaded"), "advertisingFunction"));
        assertTrue(CGAdvertisingUnityWrapper.isRewardAdLoaded(4, "old"));
        CGAdvertisingUnityWrapper.showRewardAd(4, "old");
        assertEquals("old", str(await(msgs, "onRewarded"), "adUnitId"));
        assertFalse(CGAdvertisingUnityWrapper.isRewardAdLoaded(4, "old"));
    }

    @Test
    public void failuresTheCodeChecks() {
        // Login is checked before the unit id, so even a valid id fails with
        // AdmobShowAdFailNotLogin.
        CGAdvertisingUnityWrapper.showAd(4, 0, "unit-0");
        assertEquals(CGError.AdmobShowAdFailNotLogin.getErrCode(), code(await(msgs, "onAdFailedToShow")));
        CGSdkWrapper.logUserLogin("uid-1");
        CGAdvertisingUnityWrapper.loadAd(4, 0, "");
        assertEquals(CGError.MaxIdNullError.getErrCode(), code(await(msgs, "onAdFailedToLoad")));
        CGAdvertisingUnityWrapper.showAd(4, 0, "");
        assertEquals(CGError.MaxIdNullError.getErrCode(), code(await(msgs, "onAdFailedToShow")));
        // A non-empty id that was never loaded reaches MAX and fails with MaxShowAdFail.
        CGAdvertisingUnityWrapper.showAd(4, 0, "never-loaded");
        assertEquals(CGError.MaxShowAdFail.getErrCode(), code(await(msgs, "onAdFailedToShow")));
        // Platform 2 has no helper under the shipped config, so the load gives AdInitError.
        CGAdvertisingUnityWrapper.loadAd(2, 0, "unit-0");
        assertEquals(CGError.AdInitError.getErrCode(), code(await(msgs, "onAdFailedToLoad")));
    }

    /** Each function applies ad_max_keywords on its next load; the param is used up, so the load after clears them. */
    @Test
    public void keywordsAndRevenueReachMaxAndBi() {
        for (int f = 0; f < 2; f++) {
            if (f == 1) {
                // Reinstalling fetches the config again and restores the used-up ad_max_keywords
                // param for the interstitial pass.
                CGSdkWrapper.install("sandbox");
                await(msgs, "onAdvertisingInited");
            }
            // The first load expects the keywords and the second expects an empty list.
            for (List<String> expected : Arrays.asList(Arrays.asList("level:5", "vip:1"), Collections.<String>emptyList())) {
                CGAdvertisingUnityWrapper.loadAd(4, f, "kw");
                await(msgs, "onAdLoaded");
                // getInstance ignores its context and returns the process-wide SDK, so null works
                // here.
                assertEquals(expected, AppLovinSdk.getInstance(null).getTargetingData().getKeywords());
            }
        }
        CGSdkWrapper.logUserLogin("uid-1");
        CGAdvertisingUnityWrapper.showAd(4, 1, "kw");
        await(msgs, "OnAdIncomeNotice");
        // Revenue reaches BI asynchronously, so this polls the server's events until an
        // interstitial revenue event from max appears.
        assertTrue(TestSupport.idleUntil(() -> server.events().stream().anyMatch(e -> "cg__ad_bi_revenue".equals(str(e, "event"))
                && "INTERSTITIAL".equals(str(e.getAsJsonObject("properties"), "ad_format"))
                && "max".equals(str(e.getAsJsonObject("properties"), "ad_source")))));
    }

    @Test
    public void consentRevocationAndDebugger() {
        // For MAX, no consent revocation is needed, and showing one reports
        // CGMethodNotImplemented.
        assertFalse(CGAdvertisingUnityWrapper.IsShouldShowConsentRevocation(4));
        CGAdvertisingUnityWrapper.ShowConsentRevocation(4);
        assertEquals(CGError.CGMethodNotImplemented.getErrCode(), code(await(msgs, "onShowGDPRFailed")));
        CGAdvertisingUnityWrapper.ShowMaxDebuggerTool();
        assertTrue(AppLovinSdk.getInstance(null).isMediationDebuggerShown());
    }

    /**
     * invokeMethodWrapper: an empty id fails with the platform's own error before any helper lookup (Huawei is
     * exempt, then has no helper); a helper without the duty's function class (getFunction: MaxOpenFunction)
     * or no helper at all gives AdInitError, for load and show.
     */
    @Test
    public void invokeMethodWrapperBranches() {
        // Each pair is {platform, expected code}; platform 3's error comes from
        // CGAdvertisingError, and platform 0 falls through to AdInitError.
        int[][] emptyId = {{1, CGError.MopubIdNullError.getErrCode()}, {2, CGError.AdmobIdNullError.getErrCode()},
                {3, CGAdvertisingError.AdToponIdNullError().getErrCode()}, {0, CGError.AdInitError.getErrCode()}};
        for (int[] c : emptyId) {
            CGAdvertisingUnityWrapper.loadAd(c[0], 0, "");
            assertEquals(c[1], code(await(msgs, "onAdFailedToLoad")));
        }
        // Function 2 is OpenAd, which the MAX helper lacks.
        CGAdvertisingUnityWrapper.loadAd(4, 2, "open");
        JsonObject open = await(msgs, "onAdFailedToLoad");
        assertEquals("OpenAd", str(open, "advertisingFunction"));
        assertEquals(CGError.AdInitError.getErrCode(), code(open));
        // The failed open load leaves nothing loaded.
        assertFalse(CGAdvertisingUnityWrapper.isAdLoaded(4, 2, "open"));
        CGSdkWrapper.logUserLogin("uid-1");
        // After login the login check passes, so the missing platform-2 helper is what fails the
        // show.
        CGAdvertisingUnityWrapper.showAd(2, 1, "unit-1");
        assertEquals(CGError.AdInitError.getErrCode(), code(await(msgs, "onAdFailedToShow")));
    }
}
