/*
 * Routes ad requests from the app to platform helpers that are found by reflection, and reports
 * each step to the SDK log. initialize stores config values in static fields and keeps the whole
 * config; init then reads the "adapters" list on the UI thread and fills adHelpers with one
 * initialized helper per lowercased adapter name. loadAd, showAd and the query methods map a
 * platform enum to that key and a duty enum to a reflected function, then call the helper, either
 * directly or in a Runnable posted to the main looper. The delegate receives failures and
 * ad-income notices, and lifecycle callbacks are forwarded to every registered helper.
 */
package com.caltanix.sdk.advertising;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//  is_debug : true/false, is_ad_income : false/true
//  ad_expiration_interval : 60 // minutes
//  ad_test_ump_device_list : ["HASHED_DEVICE_ID_OR_EMPTY_STRING"]

public class CGAdvertising extends BaseModule {

    /**
     * The simple class name, used as the tag on every log entry this class builds.
     */
    private static final String LOG_TAG = CGAdvertising.class.getSimpleName();
    /**
     * One minute in milliseconds; it converts the minute values read from config.
     */
    public static long MINUTE = 60 * 1000;
    /**
     * Ad expiration time in milliseconds: 60 × 60,000 = 3,600,000 by default, and initialize
     * replaces it when "ad_expiration_interval" is present, e.g. 30 gives 30 × 60,000 = 1,800,000.
     */
    public static long EXPIRATION_INTERVAL = MINUTE * 60;

    /**
     * Formats to "7.0.29.0.0"; initialize logs it when it starts.
     */
    public static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "7.0.29.0", 0);

    public static final String AD_ADMOB = "admob";
    public static final String AD_MAX = "max";
    public static final String AD_MOPUB = "mopub";

    /**
     * Stays empty until initialize fills it with a fresh UUID; every report built by getReportId
     * sends it as the primaryId.
     */
    public static String InstallId = "";
    /**
     * Gates reportLifeCycleLog; when false, no lifecycle report is sent at all.
     */
    public static boolean IS_SEND_LIFE_CYCLE = true;
    /**
     * Defaults to false, so sendDataToTGA does nothing unless the config sets "is_ad_income" to
     * true.
     */
    public static boolean IS_AD_INCOME;
    /**
     * When true, initialize stores the config but skips init, so no helper exists until
     * initSubMoudle is called.
     */
    public static boolean DISAUTO_INITIALIZATION_ENABLE = false;
    public static boolean isDebug = false;

    private static final String AD_TEST_UMP_DEVICE_LIST ="ad_test_ump_device_list";
    private static final String IS_DEBUG="is_debug";
    public static final String AD_TAG_EVENT_NAME = "cg__ad_revdata";
    public static final String AD_TOPON_KEYWORDS = "ad_topon_keywords";

    /**
     * Receives every failure and ad-income callback; it can be null, and each use checks for that.
     */
    private CGAdDelegate delegate = null;

    /**
     * Helpers registered later only get the delegate inside init, so this loop keeps the ones
     * already registered in step.
     */
    public void setDelegate(CGAdDelegate delegate){
        if (this.delegate!=null){
            this.delegate = null;
        }
        this.delegate = delegate;

        // Pushes the new delegate down to every helper already registered, so callbacks from those
        // platforms reach it too.
        for (String helperKey : adHelpers.keySet()) {
            adHelpers.get(helperKey).setDelegate(delegate);
        }
    }

    public static boolean isDebug(){
        return isDebug;
    }

    /**
     * Holds "ad_test_ump_device_list" from the config when present and stays null otherwise; this
     * class only stores it and exposes it through the getter.
     */
    private JSONArray gdprDeviceTestJSONArray = null;

    public JSONArray getGdprDeviceTestJSONArray() {
        return gdprDeviceTestJSONArray;
    }

    /**
     * Maps an ad unit id to the secondary id sent with that unit's reports; loadAd writes a new
     * entry, and removeReportId deletes it.
     */
    private HashMap<String,String> loadUuid = new HashMap<>();

    /**
     * Creates a fresh UUID for each load, so a later load of the same unit replaces the earlier
     * id. An empty unit id is skipped, and any failure is logged rather than thrown.
     */
    private void putReportUuid(String adUnitId){
        try {
            String uuid = DeviceUtils.createUuid();
            if (loadUuid!=null && !TextUtils.isEmpty(adUnitId)){
                loadUuid.put(adUnitId,uuid);
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .logs("putReportUuid Error:" + e.getMessage())
                    .build());
        }
    }

    public void removeReportId ( String adUnitId ) {
        if ( loadUuid != null ) {
            loadUuid.remove(adUnitId);
        }
    }

    public static CGAdvertising getInstance() {
        return instance;
    }


    public CGAdDelegate getDelegate() {
        return this.delegate;
    }

    /**
     * The whole config from the last initialize; init reads "adapters" and each adapter's own
     * object from it, and initSubMoudle refuses to run while it is null.
     */
    private static JSONObject adConfig = null;


    /**
     * Each constant's name() goes into reports as the module name; createReportlog treats
     * "MopubAd" differently, and getHelperName maps each constant to a helper key.
     */
    public enum CGAdvertisingType {
        HuaweiAd, MopubAd, AdmobAd, ToponAd,MaxAd
    }

    /**
     * Every constant must contain "Ad": getFunction keeps the text before it, e.g. "RewardAd"
     * becomes "Reward", to build the function class name.
     */
    public enum CGAdvertisingDuty {
        OpenAd, InterstitialAd, RewardAd
    }

    /**
     * Created eagerly when the class loads; the private constructor means getInstance always
     * returns this one object.
     */
    private static final CGAdvertising instance = new CGAdvertising();

    private CGAdvertising() {
    }

    /**
     * Keys are lowercased adapter names from the config, e.g. "max". Only helpers whose initialize
     * did not throw are added.
     */
    private Map<String, BaseAdvertisingHelper> adHelpers = new HashMap<>();

    /**
     * Returns null when no text comes before "Ad" in the duty name, so callers must check the
     * result before they use it.
     */
    private AdFunction getFunction(CGAdvertisingDuty adDuty, String helperName) {
        String funcName = adDuty.name().split("Ad")[0];
        if (TextUtils.isEmpty(funcName))
            return null;
        // The function class is found by naming convention. With helper "admob" and duty RewardAd
        // the name is com.caltanix.sdk.advertising.admob.AdmobRewardFunction, and its static
        // getInstance is called. Renaming a package, a class or an enum constant breaks this
        // lookup silently.
        return (AdFunction) ReflectionUtils.invokeStaticMethod(String.format(Locale.getDefault(), "com.caltanix.sdk.advertising.%s.%c%s%sFunction", helperName,
                Character.toUpperCase(helperName.charAt(0)),
                helperName.substring(1),
                funcName)
                , "getInstance", null);

    }

    /**
     * Builds the eventParams JSON by plain string formatting, with no escaping. With no entry for
     * the unit, secondaryId is "", e.g. { "primaryId": "<InstallId>","secondaryId": "" }.
     */
    private String getReportId(String adUnitId) {
        String secondaryId = "";
        if (loadUuid != null && loadUuid.get(adUnitId) != null){
            secondaryId = loadUuid.get(adUnitId);
        }
        return String.format("{ \"primaryId\": \"%s\",\"secondaryId\": \"%s\" }",InstallId,secondaryId);
    }

    /**
     * moduleName must not be null. Only "MopubAd" gets a builder without the report id and state;
     * anything else, including the "" passed by the five-argument overload, gets both.
     */
    public CGNormalReportLog.Builder createReportlog(String tag, String adUnitId, String moduleName){
        if (moduleName.equals("MopubAd")) {
            return new CGNormalReportLog.Builder(tag, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m);
        }else {
            return new CGNormalReportLog.Builder(tag, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .eventParams(getReportId(adUnitId))
                    .currentState("advertising-for-server");
        }
    }

    /**
     * Only the methodName, eTag and logs differ between calls; the tag, ids and module name pick
     * the builder through createReportlog.
     */
    public void reportLifeCycleLog(String tag, String adUnitId,String moduleName,String methodName,String eTag,String logs) {
        if (IS_SEND_LIFE_CYCLE)
            LogUtil.terminal(createReportlog(tag,adUnitId,moduleName)
                    .methodName(methodName)
                    .eTag(eTag)
                    .logs(logs)
                    .build());
    }

    /**
     * Passes "" as the module name, so these reports always take the non-Mopub branch and carry
     * the report id.
     */
    public void reportLifeCycleLog(String tag, String adUnitId,String methodName,String eTag,String logs) {
        reportLifeCycleLog(tag,adUnitId,"",methodName,eTag,logs);
    }
    ////////////////////////////////////////////
//    Module Implementation
    ////////////////////////////////////////////
    @Override
    public void initialize(JSONObject config) throws Exception {

        // The module version is logged first, before any config value is read.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.m)
                .methodName("initialize")
                .logs("CGAdvertising start initialize:"+ "Version"+SUB_MODULE_VERSION)
                .build());
        // The install id is created only once per process; calling initialize again keeps the same
        // primaryId.
        if (TextUtils.isEmpty(InstallId)) {
            InstallId = DeviceUtils.createUuid();
        }



        if(config.has("ad_expiration_interval")) {
            // getInt returns an int, but multiplying by the long MINUTE is done in long
            // arithmetic, so large minute values don't wrap. A missing or non-integer value makes
            // getInt throw out of initialize.
            EXPIRATION_INTERVAL = config.getInt("ad_expiration_interval") * MINUTE;
        }

        if (config.has("is_send_life_cycle")) {
            IS_SEND_LIFE_CYCLE = config.getBoolean("is_send_life_cycle");
        }

        if (config.has("is_ad_income")) {
            IS_AD_INCOME = config.getBoolean("is_ad_income");
        }

        if (config.has("disauto_initialization_enable")) {
            DISAUTO_INITIALIZATION_ENABLE = config.getBoolean("disauto_initialization_enable");
        }

        if (config.has(IS_DEBUG)) {
            isDebug = config.getBoolean(IS_DEBUG);
        }

        if (config.has(AD_TEST_UMP_DEVICE_LIST)) {
            gdprDeviceTestJSONArray = config.getJSONArray(AD_TEST_UMP_DEVICE_LIST);
        }

        // Stored before init runs because init reads adConfig later, on the UI thread, and not the
        // config argument.
        adConfig = config;
        // init only posts work to the UI thread, so when initialize runs off that thread,
        // adHelpers may still be empty when the next log line prints the enabled helpers.
        if (!DISAUTO_INITIALIZATION_ENABLE) {
            init();
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + adHelpers.keySet())
                .build());
        // Set even if init has not finished or fails later; initSubMoudle checks only this flag
        // and adConfig.
        this.moduleInitialized = true;
    }

    /**
     * The deferred path for DISAUTO_INITIALIZATION_ENABLE. It needs a prior successful initialize;
     * otherwise it reports SdkNotInstall with an extra message to the delegate, if there is one,
     * and does nothing more.
     */
    public void initSubMoudle(){
        if (this.moduleInitialized && adConfig!=null){
            init();
        }else {
            CGError error = CGError.SdkNotInstall;
            error.setExtra("AD init failed: CGSDK not initialized");
            if (delegate!=null){
                delegate.onAdInitedFail(error);
            }
        }
    }

    /**
     * Runs through the current activity's runOnUiThread: at once when already on the UI thread,
     * otherwise later. That activity must exist when this is called.
     */
    private void init() {
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing "adapters" array throws JSONException, and the outer catch logs
                    // it; in that case no helper is registered.
                    JSONArray adapters = adConfig.getJSONArray("adapters");
                    BaseAdvertisingHelper helper;
                    JSONObject helperConfig;
                    String helperName;
                    for (int i = 0; i < adapters.length(); i++) {
                        try {
                            // Lowercased so that the config key lookup and the package name match
                            // getHelperName's lowercase keys; a config entry "Max" still resolves
                            // to "max".
                            helperName = adapters.getString(i).toLowerCase();
                            // Each adapter needs a matching object in the config under its
                            // lowercased name, e.g. "adapters": ["max"] needs "max": {...}; if it
                            // is missing, only that adapter fails.
                            helperConfig = adConfig.getJSONObject(helperName);
                            helper=getHelper(helperName);
                            // An already-initialized helper keeps the delegate it has; setDelegate
                            // is the way to replace it later.
                            if (!helper.isModuleInitialized() && delegate!=null){
                                helper.setDelegate(delegate);
                            }
                            helper.initialize(helperConfig);
                            // Registered only after initialize returns, so a helper that throws is
                            // never reachable by load or show, which then report AdInitError.
                            adHelpers.put(helperName, helper);
                        }catch (Exception e) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logType(CGLog.LogType.rum)
                                    .logs("AD helpers parsing failed: config error, please check !!!")
                                    .build());
                            e.printStackTrace();
                        }
                    }
                    moduleInitialized = true;
                }catch (JSONException e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(CGLog.LogType.rum)
                            .logs("AD adapter parsing failed: config error, please check !!!")
                            .build());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reflection failures propagate as checked exceptions, which init catches per adapter.
     */
    private BaseAdvertisingHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        helperName = helperName.toLowerCase(Locale.getDefault());
        // The helper class is found by convention too. "max" resolves to
        // com.caltanix.sdk.advertising.max.CGMaxHelper, and its static getInstance supplies the
        // instance. The name is lowercased first so that the package segment matches whatever case
        // the config used.
        return (BaseAdvertisingHelper) ReflectionUtils.invokeStaticMethod(String.format(Locale.getDefault(), "com.caltanix.sdk.advertising.%s.CG%c%sHelper",
                helperName,
                Character.toUpperCase(helperName.charAt(0)),
                helperName.substring(1)
        ),"getInstance", null);
    }

    /**
     * The returned keys must match the lowercased adapter names in the config; an unregistered key
     * makes adHelpers.get return null, and callers treat that as not installed.
     */
    private String getHelperName(CGAdvertisingType type) {
        String name = "";
        switch (type) {
            case HuaweiAd:
                name = "huaweiad";
                break;
            case MopubAd:
                name = "mopub";
                break;
            case AdmobAd:
                name = "admob";
                break;
            case ToponAd:
                name = "topon";
                break;
            case MaxAd:
                name = "max";
                break;
        }
        return name;
    }

    @Override
    public void onDestroy() {
        // Forwards to every registered helper in HashMap iteration order, which is not a fixed
        // order; the other lifecycle forwards below work the same way.
        for (String helperKey : adHelpers.keySet()) {
            adHelpers.get(helperKey).onDestroy();
        }
    }

    /**
     * onActivityResult
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        code data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String helperKey : adHelpers.keySet()) {
            adHelpers.get(helperKey).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String helperKey : adHelpers.keySet()) {
            adHelpers.get(helperKey).onUserLogin(uid);
        }
    }

    /**
     * onUserLogout user logout
     */
    @Override
    public void onUserLogout() {
        for (String helperKey : adHelpers.keySet()) {
            adHelpers.get(helperKey).onUserLogout();
        }

    }

    @Override
    public boolean isUserLoginRequired() {
        // The ad module never requires a login before use; showAd checks the user itself.
        return false;
    }

    @Override
    public void onPause() {
        for (String helperKey : adHelpers.keySet()) {
            adHelpers.get(helperKey).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String helperKey : adHelpers.keySet()) {
            adHelpers.get(helperKey).onResume();
        }
    }

    /**
     * netWorkConnection
     *
     * @param isConnect net work connect
     */
    @Override
    public void netWorkConnection(boolean isConnect) {
        // The base class handles the state change first; this override only adds a debug log.
        super.netWorkConnection(isConnect);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onNetWorkConnect-payment:" + isConnect)
                .build());
    }


    /**
     * @deprecated Replaced by isAdLoaded.
     */
    @Deprecated
    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isRewardAdLoaded(final CGAdvertisingType type, final String adUnitId) {
        // Kept for older callers and fixed to the reward duty; it goes through the same wrapper as
        // isAdLoaded but skips the call log.
        return invokeReturnMethodWrapper("isAdLoaded", CGAdvertisingDuty.RewardAd, type, adUnitId);
    }

    /**
     * @deprecated Replaced by loadAd.
     */
    @Deprecated
    @ApiAnnotation(clazz = "CGAdvertising")
    public void loadRewardAd(final CGAdvertisingType type, final String adUnitId) {
        // Unlike loadAd, this skips putReportUuid and the lifecycle report, so later reports for
        // this unit keep any older secondary id, or "" if there is none.
        invokeMethodWrapper("load", CGAdvertisingDuty.RewardAd, type, adUnitId);
    }

    /**
     * @deprecated Replaced by showAd.
     */
    @Deprecated
    @ApiAnnotation(clazz = "CGAdvertising")
    public void showRewardAd(final CGAdvertisingType type, final String adUnitId) {
        // Unlike showAd, this skips the login check and goes straight to the wrapper.
        invokeMethodWrapper("show", CGAdvertisingDuty.RewardAd, type, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isAdLoaded(CGAdvertisingDuty adDuty, CGAdvertisingType adPlatformType, final String adUnitId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "invoke method: %s, invoke function: %s, type: %s, id: %s",
                        "isAdLoaded",
                        adDuty.name(),
                        adPlatformType.name(),
                        adUnitId))
                .build());

        // Returns false when the platform has no registered helper or when the duty's function
        // class cannot be resolved.
        return invokeReturnMethodWrapper("isAdLoaded", adDuty, adPlatformType, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isModuleInstalled(CGAdvertisingType adPlatformType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "invoke method: %s, invoke type: %s",
                        "isModuleInstalled",
                        adPlatformType.name()))
                .build());

        // The duty and unit id are null because the "isModuleInitialized" branch uses neither; an
        // unregistered platform returns false.
        return invokeReturnMethodWrapper("isModuleInitialized", null, adPlatformType, null);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void loadAd(final CGAdvertisingDuty adDuty, final CGAdvertisingType adPlatformType,final String adUnitId) {
        // Done before the report so that this load's lifecycle report and the helper's later ones
        // share the new secondary id.
        putReportUuid(adUnitId);
        reportLifeCycleLog(LOG_TAG,adUnitId,adPlatformType.name(),"loadAd","ad-load",String.format("LoadTag,ad-load, adFuncType: %s, adPlatformType: %s, adUnitId: %s",
                adDuty.name(),
                adPlatformType.name(),
                adUnitId));
        invokeMethodWrapper("load", adDuty, adPlatformType, adUnitId);
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void showAd(final CGAdvertisingDuty adDuty, final CGAdvertisingType adPlatformType, final String adUnitId) {
        reportLifeCycleLog(LOG_TAG,adUnitId, adPlatformType.name(),"showAd","ad-show",String.format("ShowTag,ad-show, adFuncType: %s, adPlatformType: %s, adUnitId: %s",
                adDuty.name(),
                adPlatformType.name(),
                adUnitId));
        // The show is refused when there is no current user or the uid is empty, for every
        // platform except HuaweiAd, which may show without a login.
        boolean isUserNoLogin = (ContextConstantUtils.getCurrentUser() == null || TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid())) &&
                !CGAdvertisingType.HuaweiAd.equals(adPlatformType);
        if (isUserNoLogin) {
            if (delegate!=null){
                // The not-logged-in error is the same for every platform, and the wrapper is never
                // reached in this branch.
                delegate.onAdFailedToShow(adDuty, adUnitId, CGError.AdmobShowAdFailNotLogin);
            }
            reportLifeCycleLog(LOG_TAG,adUnitId,adPlatformType.name(),"showAd","ad-show-fail","show Error:" + CGError.AdmobShowAdFailNotLogin);
        } else {
            invokeMethodWrapper("show", adDuty, adPlatformType, adUnitId);
        }
    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isShouldShowConsentRevocation(final CGAdvertisingType type) {
        // The "IsShouldShowConsentRevocation" branch ignores the duty and unit id; only the
        // platform type chooses the helper.
        return invokeReturnMethodWrapper("IsShouldShowConsentRevocation", CGAdvertisingDuty.RewardAd, type, "0101");

    }

    @ApiAnnotation(clazz = "CGAdvertising")
    public void showConsentRevocation(final CGAdvertisingType type) {
        // The non-empty unit id gets past the wrapper's empty-id check, and the reward duty must
        // resolve to a function class. If it doesn't, the call ends on the AdInitError path, which
        // reaches no delegate method and only logs "ad-loaded-fail" when a delegate is set.
        invokeMethodWrapper("ShowConsentRevocation", CGAdvertisingDuty.RewardAd, type, "0101");
    }

    /**
     * Reaches the Max helper by a fixed class name, whether or not "max" is among the configured
     * adapters; reflection errors are printed and not rethrown.
     */
    public void ShowMaxDebuggerTool() {
        Object object = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.advertising.max.CGMaxHelper", "getInstance", null);
        try {
            Class clazz = Class.forName("com.caltanix.sdk.advertising.max.CGMaxHelper");
            Method method = clazz.getMethod("ShowMaxDebuggerTool");
            method.invoke(object);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always posts, even when already on the main thread, so the Runnable runs after the caller
     * returns and a caller can never see its result directly.
     */
    private void runInMain(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }


    /**
     * Runs synchronously on the calling thread, unlike invokeMethodWrapper. Any unmatched funName,
     * or a missing helper, returns false.
     */
    private boolean invokeReturnMethodWrapper(final String funName,
                                              final CGAdvertisingDuty adDuty,
                                              final CGAdvertisingType adType,
                                              final String adUnitId) {
        boolean isInvokeReturn = false;
        String helperName = getHelperName(adType);
        BaseAdvertisingHelper helper = adHelpers.get(helperName);
        if (helper != null) {
            switch (funName) {
                case "isModuleInitialized":
                    isInvokeReturn = helper.isModuleInitialized();
                    break;
                case "isAdLoaded":
                    AdFunction function = getFunction(adDuty, helperName);
                    // Short-circuits, so the helper is only asked when the duty's function class
                    // resolved.
                    isInvokeReturn = null != function && helper.isAdLoaded(function, adUnitId);
                    break;
                case "IsShouldShowConsentRevocation":
                    isInvokeReturn = helper.isShouldShowConsentRevocation();
                    break;
                default:
                    break;
            }
        }
        return isInvokeReturn;
    }

    /**
     * The call log is written on the calling thread; all checks and the helper call run later on
     * the main looper, so the delegate learns of failures asynchronously.
     */
    private void invokeMethodWrapper(final String funName,
                                     final CGAdvertisingDuty adDuty,
                                     final CGAdvertisingType adType,
                                     final String adUnitId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s",
                        funName,
                        adDuty.name(),
                        adType.name(),
                        adUnitId))
                .build());
        runInMain(new Runnable() {
            @Override
            public void run() {
                // An empty unit id stops the call for every platform except HuaweiAd. Each
                // remaining platform has its own error; if the delegate is null, this returns
                // without any report.
                if (TextUtils.isEmpty(adUnitId) && adType != CGAdvertisingType.HuaweiAd) {
                    CGError error = null;
                    switch (adType) {
                        case AdmobAd:
                            error = CGError.AdmobIdNullError;
                            break;
                        case MaxAd:
                            error = CGError.MaxIdNullError;
                            break;
                        case MopubAd:
                            error = CGError.MopubIdNullError;
                            break;
                        case ToponAd:
                            error = CGAdvertisingError.AdToponIdNullError();
                            break;
                    }
                    if (error != null && delegate != null) {
                        // Only "load" and "show" produce a callback; any other function name with
                        // an empty id stops here without a report.
                        if ("load".equals(funName)) {
                            reportLifeCycleLog(LOG_TAG, adUnitId, adType.name(), "invokeMethodWrapper", "ad-loaded-fail", String.format("LoadTag,invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s",
                                    funName,
                                    adDuty.name(),
                                    adType.name(),
                                    adUnitId,
                                    error.toJsonString()));
                            delegate.onAdFailedToLoad(adDuty, adUnitId, error);
                        } else if ("show".equals(funName)) {
                            reportLifeCycleLog(LOG_TAG, adUnitId, adType.name(), "invokeMethodWrapper", "ad-show-fail", String.format("LoadTag,invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s",
                                    funName,
                                    adDuty.name(),
                                    adType.name(),
                                    adUnitId,
                                    error.toJsonString()));
                            delegate.onAdFailedToShow(adDuty, adUnitId, error);
                        }
                    }
                    return;
                }

                String helperName = getHelperName(adType);
                BaseAdvertisingHelper helper = adHelpers.get(helperName);
                if (helper != null) {
                    // Both the helper and the function must exist; when either is missing, control
                    // falls through to the AdInitError path below.
                    AdFunction function = getFunction(adDuty, helperName);
                    if (function != null) {
                        switch (funName) {
                            case "load":
                                helper.loadAd(function, adUnitId);
                                break;
                            case "show":
                                helper.showAd(function, adUnitId);
                                break;
                            case "ShowConsentRevocation":
                                helper.showConsentRevocation();
                                break;
                        }
                        // Also returns for an unmatched funName, so a known helper and function
                        // with an unknown name do nothing and report nothing.
                        return;
                    }
                }
                CGError error = CGError.AdInitError;
                if (delegate != null) {
                    // The default tag covers every funName other than "show", so
                    // consent-revocation failures are also logged as "ad-loaded-fail".
                    String reportTag = "ad-loaded-fail";
                    if ("load".equals(funName)) {
                        delegate.onAdFailedToLoad(adDuty, adUnitId, error);
                    } else if ("show".equals(funName)) {
                        reportTag = "ad-show-fail";
                        delegate.onAdFailedToShow(adDuty, adUnitId, error);
                    }
                    reportLifeCycleLog(LOG_TAG, adUnitId, adType.name(), "invokeMethodWrapper", reportTag, String.format("invoke method: %s, adFuncType: %s, adPlatformType: %s, adUnitId: %s, Error: %s",
                            funName,
                            adDuty.name(),
                            adType.name(),
                            adUnitId,
                            error.toJsonString()));
                }
            }
        });
    }

    /**
     * The caller supplies one ad-revenue event; it is forwarded only when a delegate is set and
     * IS_AD_INCOME is true, and otherwise nothing happens.
     */
    public void sendDataToTGA(String cg_ad_source,
                              String cg_rit_id,
                              String cg_id,
                              String cg_adunit_format,
                              String cg_network_name,
                              double cg_amount_usd,
                              String cg_currency,
                              String cg_ad_sdk_version) {
        try {
            if (CGAdvertising.getInstance().getDelegate() != null) {
                if (IS_AD_INCOME) {
                    // Spaces are removed from the network name before logging and forwarding, e.g.
                    // "My Network" becomes "MyNetwork".
                    if (!TextUtils.isEmpty(cg_network_name)) {
                        cg_network_name = cg_network_name.replace(" ","");
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ADVERTISING_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("sendDataToTGA")
                            .eTag("send-data-to-tga")
                            .logs(String.format("cg_ad_source:%s cg_rit_id:%s cg_id:%s cg_adunit_format:%s cg_network_name:%s cg_amount_usd:%s cg_currency:%s cg_ad_sdk_version:%s",
                                    cg_ad_source,
                                    cg_rit_id,
                                    cg_id,
                                    cg_adunit_format,
                                    cg_network_name,
                                    cg_amount_usd,
                                    cg_currency,
                                    cg_ad_sdk_version))
                            .build());
                    AdIncomeData adData = new AdIncomeData(cg_ad_source, cg_rit_id,cg_id,cg_adunit_format,cg_network_name,cg_amount_usd,cg_currency,cg_ad_sdk_version);
                    // The delegate may return changed data or null; only a non-null result that
                    // passes isCorrect is traced, so the delegate can drop an event by returning
                    // null.
                    AdIncomeData info = CGAdvertising.getInstance().getDelegate().onAdIncomeNotice(adData);
                    if (info != null && info.isCorrect()) {
                        CGDataControl.traceData(AD_TAG_EVENT_NAME, info.getJSONOBject(), 2);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure in this path, including one thrown by the delegate, is printed and
            // logged, not rethrown to the caller.
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ADVERTISING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .logs("sendDataToTGA Error:" + e.getMessage())
                    .build());
        }
    }


}
