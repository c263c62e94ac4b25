/*
 * Drives account removal against the stub publisher server. It covers the status request, the list
 * of verifiable social accounts, identity verification, removal and revoke, the China-only detail
 * path, and the error codes for calls in the wrong order or with bad input. Before each test a
 * Facebook session for fpid-10001 is stored, the SDK installed, the user logged in, the recording
 * delegate set and a matching Facebook token installed. Results are read from the delegate through
 * RemovalSupport.answer and from the server's record for the player. Several tests request the
 * status first, because removal is refused until a status is known.
 */
package com.caltanix.sdk.account;

import static com.caltanix.sdk.account.RemovalSupport.DELEGATE;
import static com.caltanix.sdk.account.RemovalSupport.SESSION;
import static com.caltanix.sdk.account.RemovalSupport.answer;
import static com.caltanix.sdk.account.RemovalSupport.code;
import static com.caltanix.sdk.account.RemovalSupport.prefs;
import static com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus.Normal;
import static com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus.Removing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.volley.RequestQueue;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.TestSupport;
import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.global.CGGlobalRemovalAccountInfo;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.stubserver.PublisherServer;
import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AccountRemovalTest {
    private static final String FPID = "fpid-10001";
    private static final String EMAIL = "player@example.com";
    private static final CGRemovalAccountVerifyData EXPRESS = new CGRemovalAccountVerifyData(CGAccountType.Express, "us");
    private static final CGRemovalAccountVerifyData FACEBOOK = new CGRemovalAccountVerifyData(CGAccountType.Facebook, "us");
    private static final List<CGAccountType> SOCIAL = Arrays.asList(CGAccountType.Facebook, CGAccountType.Google);
    /**
     * The server is shared by all tests in the class, so its account record for fpid-10001 is the
     * same object across tests.
     */
    private static PublisherServer server;

    @BeforeClass
    public static void startServer() {
        server = PublisherServer.start();
    }

    /** The player of the stored session is back in the game. */
    @Before
    public void logIn() {
        // The session is written before install so that it is present when the SDK starts.
        prefs().edit().putString("account_session", SESSION).commit();
        TestSupport.launchAndInstall();
        CGSdkWrapper.logUserLogin(FPID);
        CGAccountRemoval.setRemoveAccountDelegate(DELEGATE);
        // The token's user id matches the session's sns_id, so Facebook verification finds this
        // player.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-app", "fb-uid-10001"));
    }

    private static CGGlobalRemovalAccountInfo info(String fpid, String email) {
        CGGlobalRemovalAccountInfo info = new CGGlobalRemovalAccountInfo();
        info.setFpid(fpid);
        info.setEmail(email);
        return info;
    }

    /**
     * Reads the player's general removal code from the server. The tests expect 1 after a removal
     * and 2 after a revoke.
     */
    private static int general() {
        return server.account(FPID).get("remove_status_code_general").getAsInt();
    }

    @Test
    public void restoredPlayerVerifiesWithFacebookRemovesAndRevokes() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // The private static requestQueue is reached through reflection to attach a listener that
        // records the body of every finished request. getBody can throw, so failures are turned
        // into assertion errors.
        Field queue = NetworkUtils.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(null)).addRequestFinishedListener(r -> {
            try {
                bodies.add(new String(r.getBody(), "UTF-8"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(CGAccount.getInstance().isUserLoggedIn());
        assertArrayEquals(new Object[]{"onRequestAccountRemovalStatusCallback", FPID, Normal, 0, null},
                answer(CGAccountRemoval::requestAccountRemovalStatus));
        // Facebook and Google are offered, but only Facebook, the session's bound social type, is
        // expected back.
        assertArrayEquals(new Object[]{"onRequestValidSocialListCallback", Collections.singletonList(CGAccountType.Facebook), null},
                answer(() -> CGAccountRemoval.requestAvailableSocialList(SOCIAL)));

        Object[] verified = answer(() -> CGAccountRemoval.verifyUserIdentity(FACEBOOK));
        assertEquals(0, code(verified));
        CGBaseRemovalAccountInfo info = (CGBaseRemovalAccountInfo) verified[1];
        assertEquals(FPID, info.getFpid());
        // The email set on the verified info is sent with the removal, and the server is expected
        // to store it.
        info.setEmail(EMAIL);
        assertArrayEquals(new Object[]{"onRemoveAccountCallback", FPID, Removing, 1, null},
                answer(() -> CGAccountRemoval.removeAccount(info)));
        assertEquals(1, general());
        assertEquals(EMAIL, server.account(FPID).get("email").getAsString());

        // A revoke returns the player to Normal with code 0, and the server's general code moves
        // from 1 to 2.
        assertArrayEquals(new Object[]{"onRevokeAccountRemovalCallback", FPID, Normal, 0, null},
                answer(CGAccountRemoval::revokeAccountRemoval));
        assertEquals(2, general());
        // The session's and the info's Facebook type reach the server as "fb-business".
        for (String method : new String[]{"get_account_info", "removeUser"}) {
            assertTrue(method, bodies.stream().anyMatch(b -> b.contains("method=" + method) && b.contains("social_type=fb-business")));
        }
    }

    @Test
    public void revokeDialogRevokesOnTheServer() {
        // A status request must come first, because removal fails with IncorrectDeletionProcess
        // while the status is still unknown.
        answer(CGAccountRemoval::requestAccountRemovalStatus);
        assertEquals(0, code(answer(() -> CGAccountRemoval.removeAccount(info(FPID, EMAIL)))));
        CGAccountRemoval.showRevokeAccountView();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertArrayEquals(new Object[]{"onRevokeAccountRemovalCallback", FPID, Normal, 0, null},
                answer(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals(2, general());
    }

    @Test
    public void chinaReadsRemoveUserDetailsAndRefusesTheOtherSteps() {
        answer(CGAccountRemoval::requestAccountRemovalStatus);
        answer(() -> CGAccountRemoval.removeAccount(info(FPID, EMAIL)));
        // The default zone and IS_CHINA are both static, so the finally block restores them and
        // later tests are not affected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        ContextConstantUtils.IS_CHINA = true;
        try {
            assertArrayEquals(new Object[]{"onRequestAccountRemovalStatusCallback", FPID, Removing, 1, null},
                    answer(CGAccountRemoval::requestAccountRemovalStatus));
            CGAccountRemovalDetailInfo detail = CGAccountRemoval.getAccountRemovalDetailInfo();
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            for (String[] time : new String[][]{{"application_time", detail.applicationTime}, {"delete_time", detail.deleteTime}}) {
                // Each server time, shifted by eight hours, must equal the detail string. For
                // example, a server time of 10:00:00 is expected as 18:00:00.
                assertEquals(LocalDateTime.parse(server.account(FPID).get(time[0]).getAsString(), f).plusHours(8).format(f), time[1]);
            }
            assertEquals(15, detail.delayTime);
            // surplusTime counts the seconds left of the 15-day delay, so right after removal it
            // is expected within one minute of 15 × 86400 = 1296000.
            assertTrue(detail.surplusTime > 15 * 86400 - 60 && detail.surplusTime <= 15 * 86400);
            int notImplemented = CGError.CGMethodNotImplemented.getErrCode();
            // In China mode, revoke, verification and removal all answer CGMethodNotImplemented.
            assertEquals(notImplemented, code(answer(CGAccountRemoval::revokeAccountRemoval)));
            assertEquals(notImplemented, code(answer(() -> CGAccountRemoval.verifyUserIdentity(EXPRESS))));
            assertEquals(notImplemented, code(answer(() -> CGAccountRemoval.removeAccount(info(FPID, EMAIL)))));
        } finally {
            ContextConstantUtils.IS_CHINA = false;
            TimeZone.setDefault(zone);
        }
        // Revoking again outside China mode returns the account to Normal, so the server ends at
        // general code 2.
        answer(CGAccountRemoval::revokeAccountRemoval);
        assertEquals(2, general());
    }

    @Test
    public void removeAndRevokeNeedTheRightStatusFpidAndEmail() {
        int wrongProcess = CGAccountError.IncorrectDeletionProcess().getErrCode();
        int notRemoving = CGAccountError.CurrentAccountStatus().getErrCode();
        // A new login leaves the status unknown until it is requested.
        assertEquals(wrongProcess, code(answer(() -> CGAccountRemoval.removeAccount(info(FPID, EMAIL)))));
        // Revoke is refused while the status is unknown and again while it is Normal, since only a
        // Removing account can be revoked.
        assertEquals(notRemoving, code(answer(CGAccountRemoval::revokeAccountRemoval)));
        answer(CGAccountRemoval::requestAccountRemovalStatus);
        assertEquals(notRemoving, code(answer(CGAccountRemoval::revokeAccountRemoval)));
        // The fpid in the info must match the logged-in player, or the removal is refused as the
        // wrong process.
        assertEquals(wrongProcess, code(answer(() -> CGAccountRemoval.removeAccount(info("fpid-20002", EMAIL)))));
        assertEquals(CGAccountError.EmailIsNull().getErrCode(), code(answer(() -> CGAccountRemoval.removeAccount(info(FPID, "")))));
        // An empty email and an email without "@" are each refused with their own code before
        // anything reaches the server.
        assertEquals(CGAccountError.EmailFormatIncorrect().getErrCode(),
                code(answer(() -> CGAccountRemoval.removeAccount(info(FPID, "player.example.com")))));
        assertEquals(2, general());
    }

    @Test
    public void expressOnlyWithoutSocialListElseABoundSignInOfThisPlayer() {
        int typeError = CGAccountError.AccountTypeError().getErrCode();
        // Before any social list has been requested, Express verification succeeds and returns the
        // player's fpid, while Facebook is refused.
        Object[] express = answer(() -> CGAccountRemoval.verifyUserIdentity(EXPRESS));
        assertEquals(0, code(express));
        assertEquals(FPID, ((CGBaseRemovalAccountInfo) express[1]).getFpid());
        assertEquals(typeError, code(answer(() -> CGAccountRemoval.verifyUserIdentity(FACEBOOK))));

        // An empty list is refused with CGAccountTypeListIsNull, and a list holding only Twitter
        // with UnmatchedSocialType.
        assertEquals(CGAccountError.CGAccountTypeListIsNull().getErrCode(),
                code(answer(() -> CGAccountRemoval.requestAvailableSocialList(new ArrayList<>()))));
        assertEquals(CGAccountError.UnmatchedSocialType().getErrCode(),
                code(answer(() -> CGAccountRemoval.requestAvailableSocialList(Collections.singletonList(CGAccountType.Twitter)))));
        answer(() -> CGAccountRemoval.requestAvailableSocialList(SOCIAL));
        // Once a social list has been requested, Express verification is refused.
        assertEquals(typeError, code(answer(() -> CGAccountRemoval.verifyUserIdentity(EXPRESS))));
        // Google is verifiable but not bound to this session.
        assertEquals(typeError, code(answer(() -> CGAccountRemoval.verifyUserIdentity(new CGRemovalAccountVerifyData(CGAccountType.Google, "us")))));
        AccessToken.setCurrentAccessToken(null);
        // With no Facebook token, verification ends as if the user had cancelled.
        assertEquals(CGAccountError.CGUserCancels().getErrCode(), code(answer(() -> CGAccountRemoval.verifyUserIdentity(FACEBOOK))));

        // Another player now plays on this device; the Facebook account belongs to fpid-10001.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-app", "fb-uid-10001"));
        // After logging in another fpid, the Facebook token still belongs to fpid-10001, so
        // Facebook verification is refused.
        CGSdkWrapper.logUserLogin("fpid-20002");
        answer(() -> CGAccountRemoval.requestAvailableSocialList(SOCIAL));
        assertEquals(typeError, code(answer(() -> CGAccountRemoval.verifyUserIdentity(FACEBOOK))));
    }
}
