/*
 * Runs the account deletion flow: querying removal status, checking the user's identity, filing a
 * deletion request and revoking one. Each public request checks the login state and any local
 * preconditions first. It then sends a form request through RequestHelper and reports the result
 * to the registered delegate on the main thread. The stored status codes, the cached list of
 * usable social types and the static detail info are shared between calls. That state creates an
 * order: requestAvailableSocialList must run before verifyUserIdentity accepts a social type, and
 * a deletion or revoke is allowed only when the stored general status permits it.
 */
package com.caltanix.sdk.account.removal.global;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.removal.AccountRemovalBean;
import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGAccountRemovalInterface;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.CGRemoveAccountDelegate;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Single shared instance, reached through getInstance. The delegate and the cached social list are
 * instance state, while the handler and detail info are static and outlive any one delegate.
 */
public class CGRemoveAccountManager implements CGAccountRemovalInterface {
    private static final String LOG_TAG = "CGRemoveAccountManager";

    /**
     * Bound to the main looper, so any Runnable posted through runInMain runs on the UI thread,
     * whatever thread the network response arrives on.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    // list of social account
    private List<CGAccountType> mAvailableSocialList = new ArrayList<>();

    /**
     * Receiver for every result. It is read again inside each posted Runnable, so replacing or
     * clearing it after a request still decides who gets the pending callback.
     */
    private CGRemoveAccountDelegate delegate;

    /**
     * These two names serve both as keys in the global server responses and as keys in local
     * storage, so a value read from a response is saved under the same name.
     */
    public final static String REMOVE_STATUS_CODE = "remove_status_code";
    public final static String REMOVE_STATUS_CODE_GENERAL = "remove_status_code_general";
    /**
     * Keys read only from the nested remove_user object of the China-version status response;
     * their values are stored under the REMOVE_STATUS_CODE keys.
     */
    public final static String CODE = "code";
    public final static String CODE_GENERAL = "code_general";
    /**
     * Sentinel written to storage and passed to callbacks whenever no real status is known, for
     * example on errors, after logout or when a key is missing from a response.
     */
    public final static int REMOVE_STATUS_UNKNOW = -99; // Account deletion status is unknown

    // China version has deletion detail information
    public static CGAccountRemovalDetailInfo detailInfo;

    /**
     * Posts rather than runs inline, so the Runnable always runs later on the main thread, even
     * when called from it; if handler is null the Runnable is silently dropped.
     */
    public static void runInMain(Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * Private so that the SingleTon holder is the only place that creates an instance.
     */
    private CGRemoveAccountManager() {
    }

    /**
     * The instance is created when SingleTon is first loaded, which the JVM class initialisation
     * makes lazy and done only once even across threads.
     */
    public static CGRemoveAccountManager getInstance() {
        return CGRemoveAccountManager.SingleTon.instance;
    }

    @Override
    public void setRemoveAccountDelegate(CGRemoveAccountDelegate delegate) {
        // Passing null stops further results, because every dispatch checks the delegate both
        // before posting and when the posted Runnable runs.
        this.delegate = delegate;
    }

    public CGRemoveAccountDelegate getDelegate() {
        return delegate;
    }

    /**
     * Persists the global-format status codes from a server response so that the precondition
     * checks in revokeAccountRemoval and removeAccount can read them later without a request.
     */
    private void updateAccountRemovalStatus(JSONObject object) {
        // A key is saved only when present, so a response carrying just one code leaves the other
        // stored code unchanged; a present but non-numeric value is stored as -99.
        if (object.has(REMOVE_STATUS_CODE)) {
            int statusCode = object.optInt(REMOVE_STATUS_CODE, REMOVE_STATUS_UNKNOW);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE, statusCode);
        }
        if (object.has(REMOVE_STATUS_CODE_GENERAL)) {
            int statusCode = object.optInt(REMOVE_STATUS_CODE_GENERAL, REMOVE_STATUS_UNKNOW);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, statusCode);
        }
    }

    // China version saves the status locally and also keeps the deletion detail information
    private void updateAccountRemovalCNStatus(JSONObject object) {
        // A null object changes nothing, so the stored codes and the existing detailInfo survive.
        if (object == null) {
            return;
        }
        // Unlike the global format, these optInt calls have no default, so a present but
        // non-numeric value is stored as 0 instead of -99.
        if (object.has(CODE)) {
            int userStatus = object.optInt(CODE);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE, userStatus);
        }
        if (object.has(CODE_GENERAL)) {
            int accountStatus = object.optInt(CODE_GENERAL);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, accountStatus);
        }

        // China version updates the detail information
        detailInfo = new CGAccountRemovalDetailInfo();
        // utcToTime throws ParseException on a bad timestamp, which skips every later field: an
        // unparseable application_time leaves deleteTime, surplusTime and delayTime at their
        // defaults.
        try {
            // application time
            if (object.has("application_time")) {
                String applicationTimeStr = object.optString("application_time");
                // Stored as a device-local string rather than the raw UTC text; for example
                // 12:00:00 UTC becomes 21:00:00 on a device whose default zone is UTC+9.
                detailInfo.applicationTime = utcToTime(applicationTimeStr);
            }
            // deletion time
            if (object.has("delete_time")) {
                String deleteTimeStr = object.optString("delete_time");
                detailInfo.deleteTime = utcToTime(deleteTimeStr);
            }
            // remaining time
            if (object.has("surplus_time")) {
                detailInfo.surplusTime = object.optInt("surplus_time");
            }
            // deletion cooling time
            if (object.has("delay_time")) {
                detailInfo.delayTime = object.optInt("delay_time");
            }
        } catch (Exception e) {
            // The failure is only logged at debug level; detailInfo stays set, holding whatever
            // fields were filled before the exception.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CGAccountRemovalDetailInfo createInfoFormString:%s", e.getMessage()));
        }
    }

    /**
     * Returns null until a China-version status response with a remove_user object arrives, and
     * again after logout or a successful revoke.
     */
    public CGAccountRemovalDetailInfo getAccountRemovalDetailInfo() {
        return detailInfo;
    }

    // called when switching account (logging in with a new account) and logging out of an account - All account-related data needs to be cleared
    public void logout() {
        // With the list null, verifyUserIdentity rejects every social type until
        // requestAvailableSocialList runs again, but still accepts Express.
        mAvailableSocialList = null;
        clearAccountStatus();
        detailInfo = null;
    }

    /**
     * Writes -99 rather than removing the keys, so later reads get -99 and no longer fall back to
     * the default of 2 used by the revoke and remove checks.
     */
    public void clearAccountStatus() {
        Context activeContext = ContextConstantUtils.getActiveContext();
        LocalStorageUtils.save(activeContext, REMOVE_STATUS_CODE, REMOVE_STATUS_UNKNOW);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, REMOVE_STATUS_UNKNOW);
    }

    /**
     * Shortcut for a plain debug-level report with no event parameters and no error code.
     */
    public void reportToRum(String msg) {
        reportToRum(msg, null, null);
    }

    /**
     * Builds one account-module log entry of rum type, prefixed so removal entries can be told
     * apart, and hands it to LogUtil.terminal.
     */
    public void reportToRum(String msg, String event, CGError error) {
        String realMsg = "[RemoveAccount-QA] " + msg;
        CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum);

        // An error raises the level from d to e, appends the error's JSON to the message and
        // attaches its code.
        if (error != null) {
            realMsg += ", error:" + error.toJsonString();
            logLevel = CGLog.LogLevel.e;
            builder.errorCode(error.getErrCode());
        }
        // Empty or null event text is skipped; callers pass the request params' toString here so
        // the sent parameters travel with the entry.
        if (!TextUtils.isEmpty(event)) {
            builder.eventParams(event);
        }
        builder.logLevel(logLevel).logs(realMsg);

        LogUtil.terminal(builder.build());
    }

    // USER_ID
    // AccountRemovalGeneralStatus
    // AccountRemovalStatus
    // CGError
    public void onRequestAccountRemovalStatusCallback(final String fpid, final CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, final int accountRemoveStatus, final CGError error) {
        // The outer check avoids posting when no delegate is set; the delegate is read again when
        // the Runnable runs, because it may change in between.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    // Looked up at run time, so a delegate set after posting receives the result,
                    // and one cleared after posting receives nothing.
                    if (delegate != null) {
                        delegate.onRequestAccountRemovalStatusCallback(fpid, accountRemoveGeneralStatus, accountRemoveStatus, error);
                    }
                }
            });
        }
    }

    // Request user account deletion status
    // delegate callback: onRequestAccountRemovalStatusCallback
    @Override
    public void requestAccountRemovalStatus() {
        // Result arrives through onRequestAccountRemovalStatusCallback, either straight away for a
        // logged-out user or after the server responds.
        reportToRum("requestAccountRemovalStatus start request", null, null);

        // Without a session nothing is sent; the callback carries the stored user id, Unknown and
        // -99.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError e = CGError.UserNotLoggedIn;
            reportToRum("requestAccountRemovalStatus error:" + e.toJsonString(), null, null);
            onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, e);
            return;
        }

        CGSessionBase session = CGAccount.getInstance().getSession();
        CGAccountType accountType = session.getAccountType();
        final String fpid = session.getFpid();

        final HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpid);
        params.put("method", "get_account_info");
        // Only social logins send social_type, and platform_name is added only when the session
        // has a non-empty name; other account types send just game_id, fpid and method.
        if (accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())) {
            String social_type = accountType.getSocialPlatform();
            // The session reports the platform as "fb", but the server expects "fb-business";
            // every other platform is sent unchanged.
            if (social_type.equals("fb")) {
                social_type = "fb-business";
            }
            params.put("social_type", social_type);

            // platform_name is optional
            String snsName = session.getSnsName();
            if (!TextUtils.isEmpty(snsName)) {
                params.put("platform_name", snsName);
            }
        }

        // Success is handled by setAccountRemovalStatus, which both stores the codes and notifies
        // the delegate, so the two callbacks below never store and notify separately.
        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject object) {
                reportToRum("requestAccountRemovalStatus:" + object, params.toString(), null);
                setAccountRemovalStatus(object);
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject object) {
                reportToRum("requestAccountRemovalStatus error:" + error.toJsonString(), params.toString(), error);
                // The error body is ignored here, so the stored status codes stay as they were
                // before the request.
                onRequestAccountRemovalStatusCallback(fpid, CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
            }
        });
    }

    /**
     * Public so a status JSON obtained elsewhere can be applied the same way. It picks the
     * response layout by IS_CHINA, stores the codes and always ends with exactly one status
     * callback.
     */
    public void setAccountRemovalStatus(JSONObject object) {
        int userStatus, accountStatus;

        // China version reads the status from remove_user
        if (ContextConstantUtils.IS_CHINA) {
            userStatus = REMOVE_STATUS_UNKNOW;
            accountStatus = REMOVE_STATUS_UNKNOW;
            // With no remove_user object both codes stay -99, nothing is stored and detailInfo is
            // left unchanged, but the callback still fires with Unknown-mapped status.
            JSONObject remove_user = object.optJSONObject("remove_user");
            if (remove_user != null) {
                userStatus = remove_user.optInt(CODE, REMOVE_STATUS_UNKNOW);
                accountStatus = remove_user.optInt(CODE_GENERAL, REMOVE_STATUS_UNKNOW);
                updateAccountRemovalCNStatus(remove_user);
            }
        } else {
            // Reads the global top-level keys, defaulting to -99, and stores them through
            // updateAccountRemovalStatus, which skips keys that are absent.
            userStatus = object.optInt(REMOVE_STATUS_CODE, REMOVE_STATUS_UNKNOW);
            accountStatus = object.optInt(REMOVE_STATUS_CODE_GENERAL, REMOVE_STATUS_UNKNOW);
            updateAccountRemovalStatus(object);
        }
        reportToRum(String.format("requestAccountRemovalStatus IS_CHINA：%s,userStatus:%s,accountStatus:%s", ContextConstantUtils.IS_CHINA, userStatus, accountStatus), null, null);
        // The reported id comes from getUserId, not the session fpid that was sent in the request.
        onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.getStatusFromInt(accountStatus), userStatus, null);
    }

    public void onRevokeAccountRemovalCallback(final AccountRemovalBean bean) {
        // A null bean is dropped without any callback, and the bean's fields are read only when
        // the Runnable runs on the main thread.
        if (delegate != null && bean != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onRevokeAccountRemovalCallback(bean.fpid, bean.accountRemoveGeneralStatus, bean.accountRemoveStatus, bean.error);
                    }
                }
            });
        }
    }

    // revoke the deletion application of a user account
    // delegate callback: onRevokeAccountRemovalCallback
    @Override
    public void revokeAccountRemoval() {
        // china does not support the deletion account function
        if (ContextConstantUtils.IS_CHINA) {
            // The China build sends nothing and answers with CGMethodNotImplemented through the
            // normal delegate path, so callers still get exactly one callback.
            CGError e = CGError.CGMethodNotImplemented;
            reportToRum("revokeAccountRemoval start Request ,But the Chinese version does not support it :" + e.toJsonString(), null, CGError.ParamsError);

            AccountRemovalBean bean = new AccountRemovalBean();
            bean.fpid = ContextConstantUtils.getUserId();
            bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            bean.accountRemoveStatus = REMOVE_STATUS_UNKNOW;
            bean.error = e;

            onRevokeAccountRemovalCallback(bean);
        } else {

            reportToRum("revokeAccountRemoval: start request", null, null);
            // Routes the internal callback through onRevokeAccountRemovalCallback, which adds the
            // main-thread dispatch and the delegate null checks.
            revokeAccountRemoval(new RemovalCallBack() {
                @Override
                public void callback(AccountRemovalBean accountRemovalBean) {
                    onRevokeAccountRemovalCallback(accountRemovalBean);
                }
            });
        }
    }

    /**
     * Internal result hook for revokeAccountRemoval; it is called directly, without runInMain, on
     * whichever thread reaches it.
     */
    public interface RemovalCallBack {
        void callback(AccountRemovalBean bean);
    }

    /**
     * Every path calls removalCallBack exactly once, with a bean whose error is null only on
     * server success. A null callback turns the call into a request whose result is only logged
     * and stored.
     */
    public void revokeAccountRemoval(final RemovalCallBack removalCallBack) {
        reportToRum("revokeAccountRemoval RemovalCallBack start request", null, null);

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError e = CGError.UserNotLoggedIn;
            reportToRum("revokeAccountRemoval error:" + e.toJsonString(), null, e);

            AccountRemovalBean bean = new AccountRemovalBean();
            bean.fpid = ContextConstantUtils.getUserId();
            bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            bean.accountRemoveStatus = REMOVE_STATUS_UNKNOW;
            bean.error = e;

            if (removalCallBack != null) {
                removalCallBack.callback(bean);
            }
            return;
        }

        // Uses the status saved by an earlier status, remove or revoke response. When nothing was
        // ever saved the default 2 is read, and the request goes ahead only if getStatusFromInt
        // maps the value to Removing.
        int accountStatusGeneralInt = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, 2);
        if (!CGAccountRemoveGeneralStatus.Removing.equals(CGAccountRemoveGeneralStatus.getStatusFromInt(accountStatusGeneralInt))) {
            CGError e = CGAccountError.CurrentAccountStatus();
            reportToRum("revokeAccountRemoval error:" + e.toJsonString(), null, e);

            AccountRemovalBean bean = new AccountRemovalBean();
            bean.fpid = ContextConstantUtils.getUserId();
            bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            bean.accountRemoveStatus = REMOVE_STATUS_UNKNOW;
            bean.error = e;

            if (removalCallBack != null) {
                removalCallBack.callback(bean);
            }
            return;
        }

        // Read from the live session after the login check, and captured so both response handlers
        // report the id that was sent.
        final String fpid = CGAccount.getInstance().getSession().getFpid();
        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "cancelRemove");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpid);
        params.put("os", "android");

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject object) {
                reportToRum("revokeAccountRemoval:" + object, params.toString(), null);

                // These optInt calls default to 0, while updateAccountRemovalStatus skips absent
                // keys, so a response missing a code reports 0 yet leaves the stored value as it
                // was.
                int removal_status_code = object.optInt(REMOVE_STATUS_CODE);
                int removal_status_code_general = object.optInt(REMOVE_STATUS_CODE_GENERAL);
                updateAccountRemovalStatus(object);

                AccountRemovalBean bean = new AccountRemovalBean();
                bean.fpid = fpid;
                bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.getStatusFromInt(removal_status_code_general);
                bean.accountRemoveStatus = removal_status_code;
                // china status can be restored, clear previous deletion information
                detailInfo = null;
                if (removalCallBack != null) {
                    removalCallBack.callback(bean);
                }
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject object) {
                reportToRum("revokeAccountRemoval error:" + error.toJsonString(), params.toString(), error);
                // An error body may still carry status codes; when present they are stored, while
                // the callback itself always reports Unknown and -99.
                if (object != null) {
                    updateAccountRemovalStatus(object);
                }
                AccountRemovalBean bean = new AccountRemovalBean();
                bean.fpid = fpid;
                bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                bean.accountRemoveStatus = REMOVE_STATUS_UNKNOW;
                bean.error = error;

                if (removalCallBack != null) {
                    removalCallBack.callback(bean);
                }
            }
        });
    }

    //---------------verify user identity at the time of deletion-------------

    private void onRequestValidSocialListCallback(final List<CGAccountType> typeList, final CGError error) {
        // Posts the filtered list or the error to the delegate; typeList is null on every error
        // path.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onRequestValidSocialListCallback(typeList, error);
                    }
                }
            });
        }
    }

    // Based on the social bind list of the current account
    // combined with list filtering vaild social type in the CGData configuration to return the usable list of CGAccountType.
    // If it is a China version or no account is logged in initially, null is returned and an error code is included when an error occurs.
    @Override
    public void requestAvailableSocialList(List<CGAccountType> typeList) {
        // The China build answers with CGMethodNotImplemented and leaves mAvailableSocialList
        // unchanged.
        if (ContextConstantUtils.IS_CHINA) {
            CGError e = CGError.CGMethodNotImplemented;
            reportToRum("requestAvailableSocialList start Request ,But the Chinese version does not support it :" + e.toJsonString(), null, CGError.ParamsError);
            onRequestValidSocialListCallback(null, e);
        } else {
            reportToRum("requestAvailableSocialList start Request :" + typeList, null, null);
            if (!CGAccount.getInstance().isUserLoggedIn()) {
                CGError e = CGError.UserNotLoggedIn;
                reportToRum("requestAvailableSocialList error:" + e.toJsonString(), null, e);
                onRequestValidSocialListCallback(null, e);
                return;
            }

            // List for receiving three-party type
            if (typeList == null || typeList.size() == 0) {
                // A null or empty input list is rejected before any filtering, and the cached list
                // is not touched.
                CGError e = CGAccountError.CGAccountTypeListIsNull();
                reportToRum("requestAvailableSocialList error:" + e.toJsonString(), null, e);
                onRequestValidSocialListCallback(null, e);
                return;
            }
            // Copied so that retainAll never changes the caller's list.
            List<CGAccountType> resultList = new ArrayList<>(typeList);
            List<CGAccountType> verifiableSocialTypeList = stringListToCGAccountTypeList(CGDataControl.getVerifiableSocialTypeList());
            // keep the two social types in common
            resultList.retainAll(verifiableSocialTypeList);
            // An error arises only when no requested type is verifiable. For example, with
            // requested [A, B, C] and verifiable [B, C], the list becomes [B, C] and filtering
            // goes on.
            if (resultList.size() == 0) {
                CGError e = CGAccountError.UnmatchedSocialType();
                reportToRum("requestAvailableSocialList error:" + e.toJsonString(), null, e);
                onRequestValidSocialListCallback(null, e);
                return;
            }

            List<CGAccountType> socialBindList = stringListToCGAccountTypeList(CGDataControl.getSocialBindList());
            // The second filter may empty the list without raising an error. Continuing the
            // example with a bind list of [D], the result is [], and that empty list is still
            // returned as a success.
            resultList.retainAll(socialBindList);

            // Cached for verifyUserIdentity; an empty result also makes Express the only type it
            // will accept.
            mAvailableSocialList = resultList;
            reportToRum("requestAvailableSocialList resultList:" + resultList, null, null);
            onRequestValidSocialListCallback(resultList, null);
        }
    }

    /**
     * Turns configuration strings into account types, skipping empty strings and any string
     * fromString cannot map; a null or empty input gives an empty list rather than null.
     */
    private List<CGAccountType> stringListToCGAccountTypeList(List<String> stringList) {
        List<CGAccountType> result = new ArrayList<>();
        if (stringList == null || stringList.size() == 0) {
            return result;
        }
        for (String socialType : stringList) {
            if (!TextUtils.isEmpty(socialType)) {
                CGAccountType accountType = CGAccountType.fromString(socialType);
                // Only appends the account type if it is not null
                if (accountType != null) {
                    result.add(accountType);
                }
            }
        }
        return result;
    }


    /**
     * Exactly one of info and error is non-null on each path that reaches here from
     * verifyUserIdentity or checkSnsToken.
     */
    private void onVerifyUserIdentityCallback(final CGBaseRemovalAccountInfo cgBaseRemovalAccountInfo, final CGError error) {
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onVerifyUserIdentityCallback(cgBaseRemovalAccountInfo, error);
                    }
                }
            });
        }
    }

    // Call login for the corresponding type of account by CGRemovalAccountVerifyData. 
    // If login fails, the error is passed on. If login succeeds, CGBaseRemovalAccountInfo is returned
    @Override
    public void verifyUserIdentity(final CGRemovalAccountVerifyData data) {
        // Login is not allowed for China version
        if (ContextConstantUtils.IS_CHINA) {
            // The China build answers with CGMethodNotImplemented before looking at data, so a
            // null data is not reported there.
            CGError e = CGError.CGMethodNotImplemented;
            reportToRum("verifyUserIdentity start Request ,But the Chinese version does not support it :" + e.toJsonString(), null, CGError.ParamsError);
            onVerifyUserIdentityCallback(null, e);
        } else {
            // logon information is required
            if (data == null) {
                // Checked before the login check, so a null data gives a missing-params error even
                // when no user is logged in.
                CGError e = CGAccountError.CGErrorMissingParams();
                reportToRum("verifyUserIdentity error:" + e.toJsonString(), null, e);
                onVerifyUserIdentityCallback(null, e);
                return;
            }
            reportToRum("verifyUserIdentity start request,accountType is " + data.toJsonString(), null, null);
            if (!CGAccount.getInstance().isUserLoggedIn()) {
                CGError e = CGError.UserNotLoggedIn;
                reportToRum("verifyUserIdentity error:" + e.toJsonString(), null, e);
                onVerifyUserIdentityCallback(null, e);
                return;
            }
            CGAccountType accountType = data.getAccountType();
            if (accountType == null) {
                CGError e = CGAccountError.AccountTypeError();
                reportToRum("verifyUserIdentity accountType is null", null, e);
                onVerifyUserIdentityCallback(null, e);
                return;
            }
            // Express needs no new login: it is accepted only when no social types are cached,
            // which is the case before requestAvailableSocialList runs, after logout or after a
            // filter left nothing.
            if (CGAccountType.Express.equals(data.getAccountType())) {
                // Once a non-empty social list is cached, the user must verify through one of
                // those social types instead.
                if (mAvailableSocialList != null && mAvailableSocialList.size() > 0) {
                    CGError e = CGAccountError.AccountTypeError();
                    reportToRum("verifyUserIdentity-AccountType is Express but mAvailableSocialList is not null", null, e);
                    onVerifyUserIdentityCallback(null, e);
                    return;
                }
                reportToRum("verifyUserIdentity accountType is Express", null, null);
                //accountType account to logon default credential has been verified during login
                CGGlobalRemovalAccountInfo info = new CGGlobalRemovalAccountInfo();
                // The result takes the current user id directly; region and account type are
                // copied from the caller's data unchanged.
                info.setFpid(ContextConstantUtils.getUserId());
                info.setRegion(data.getRegion());
                info.setAccountType(data.getAccountType());
                onVerifyUserIdentityCallback(info, null);
            } else {
                // A social type is accepted only if the last requestAvailableSocialList result
                // contained it, compared with equals.
                if (mAvailableSocialList == null || !mAvailableSocialList.contains(data.getAccountType())) {
                    CGError e = CGAccountError.AccountTypeError();
                    reportToRum("verifyUserIdentity mAvailableSocialList cannot contains " + data.getAccountType(), null, e);
                    onVerifyUserIdentityCallback(null, e);
                    return;
                }

                // Starts a fresh social login for the lower-cased social type; only its success
                // moves on to the server token check, and a login error is passed straight to the
                // delegate.
                CGDataControl.loginSocial(data.getAccountType().getSocialType().toLowerCase(), new CGCallback() {
                    @Override
                    public void onSuccess(JSONObject userProfile) {
                        reportToRum("verifyUserIdentity loginSocial, userProfile:" + userProfile, null, null);
                        // The login profile's credentials are forwarded to the server, which
                        // decides which fpid they belong to.
                        checkSnsToken(data, userProfile);
                    }

                    @Override
                    public void onError(CGError error) {
                        reportToRum("verifyUserIdentity loginSocial fail,CGError:" + error.toJsonString(), null, error);
                        onVerifyUserIdentityCallback(null, error);
                    }
                });
            }
        }
    }

    // call checkSnsToken interface to send login information
    private void checkSnsToken(final CGRemovalAccountVerifyData data, JSONObject userProfile) {
        // Sends the login profile to the server and accepts the identity only when the returned
        // fpid matches the logged-in user. Missing access_token or uid values become empty strings
        // through optString.
        final String accessToken = userProfile.optString("access_token");
        final String uid = userProfile.optString("uid");

        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "checkSnsToken");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("access_token", accessToken);
        // For example, with a social platform of "fb" and a uid of 123 this gives "fb:123"; unlike
        // the other requests, "fb" is not renamed here.
        params.put("platform_id", String.format("%s:%s", data.getAccountType().getSocialPlatform(), uid));    // platform_id連結格式是 social_type:snsID
        params.put("os", "android");

        // add when optional json data
        if (userProfile.has("access_token_secret")) {
            // Optional profile fields are sent only when present; email and name go out under the
            // platform_email and platform_name keys.
            params.put("access_token_secret", userProfile.optString("access_token_secret"));
        }
        if (userProfile.has("auth_code")) {
            params.put("auth_code", userProfile.optString("auth_code"));
        }
        if (userProfile.has("player_id")) {
            params.put("player_id", userProfile.optString("player_id"));
        }
        if (userProfile.has("email")) {
            params.put("platform_email", userProfile.optString("email"));
        }
        if (userProfile.has("name")) {
            params.put("platform_name", userProfile.optString("name"));
        }

        //[checkSnsToken] log uploads params, so the credentials are left out of the logged copy
        final HashMap<String, String> logParams = new HashMap<>(params);
        // Removes the access_token, access_token_secret and auth_code values from the copy used
        // for reportToRum, while the request itself still carries them.
        logParams.remove("access_token");
        logParams.remove("access_token_secret");
        logParams.remove("auth_code");

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(final JSONObject response) {
                reportToRum("checkSnsToken:" + response, logParams.toString(), null);
                CGGlobalRemovalAccountInfo cgGlobalRemovalAccountInfo = null;
                CGError e = null;
                // An absent fpid gives an empty string, which never equals a logged-in user id, so
                // it ends in the error branch.
                String responseFpid = response.optString("fpid");
                //USER_IDと返されたfpidが不一致の場合、すべて失敗とする
                if (ContextConstantUtils.getUserId().equals(responseFpid)) {
                    cgGlobalRemovalAccountInfo = new CGGlobalRemovalAccountInfo();
                    cgGlobalRemovalAccountInfo.setFpid(response.optString("fpid"));
                    cgGlobalRemovalAccountInfo.setRegion(data.getRegion());
                    cgGlobalRemovalAccountInfo.setAccountType(data.getAccountType());
                } else {
                    // Reuses the account-type error, with extra text telling this mismatch apart
                    // from a wrong account type.
                    e = CGAccountError.AccountTypeError();
                    e.setExtra("Login fpid is different from the current fpid");
                }

                onVerifyUserIdentityCallback(cgGlobalRemovalAccountInfo, e);
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject response) {
                reportToRum("checkSnsToken error:" + error.toJsonString(), logParams.toString(), error);
                // Server errors are passed on unchanged, with a null info.
                onVerifyUserIdentityCallback(null, error);
            }
        });
    }

    //---------------Delete account-------------

    private void onRemoveAccountCallback(final String fpid, final CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, final int accountRemoveStatus, final CGError error) {
        // Same two-stage delegate check as the other dispatchers, for the removeAccount results.
        if (delegate != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onRemoveAccountCallback(fpid, accountRemoveGeneralStatus, accountRemoveStatus, error);
                    }
                }
            });
        }
    }

    // Request to delete a user account
    // delegate callback: onRemoveAccountCallback
    @Override
    public void removeAccount(CGBaseRemovalAccountInfo cgBaseRemovalAccountType) {
        // The deletion account is not allowed for China version
        if (ContextConstantUtils.IS_CHINA) {
            // Every failure before the request reports the current user id with Unknown and -99,
            // so the delegate sees the same shape on each error path.
            CGError e = CGError.CGMethodNotImplemented;
            reportToRum("removeAccount start Request ,But the Chinese version does not support it :" + e.toJsonString(), null, CGError.ParamsError);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, e);
        } else {
            reportToRum("RemoveAccount start request", null, null);
            if (!CGAccount.getInstance().isUserLoggedIn()) {
                CGError e = CGError.UserNotLoggedIn;
                reportToRum("RemoveAccount error:" + e.toJsonString(), null, e);
                onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, e);
                return;
            }

            // logon information is required
            if (cgBaseRemovalAccountType == null) {
                // Checked after the login check, so a logged-out user gets UserNotLoggedIn even
                // when no info is given.
                CGError e = CGAccountError.CGErrorMissingParams();
                reportToRum("RemoveAccount error:" + e.toJsonString(), null, e);
                onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, e);
                return;
            }
            // Deletion goes ahead only when the info's fpid equals the current user id and the
            // stored general status, or the default 2 when nothing is stored, maps to Normal;
            // either failure gives IncorrectDeletionProcess.
            int accountStatusGeneralInt = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), REMOVE_STATUS_CODE_GENERAL, 2);
            if (!ContextConstantUtils.getUserId().equals(cgBaseRemovalAccountType.getFpid())
                    || !CGAccountRemoveGeneralStatus.Normal.equals(CGAccountRemoveGeneralStatus.getStatusFromInt(accountStatusGeneralInt))) {
                CGError e = CGAccountError.IncorrectDeletionProcess();
                reportToRum("RemoveAccount error:" + e.toJsonString(), null, e);
                onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, e);
                return;
            }
            String email = cgBaseRemovalAccountType.getEmail();
            // A missing email and a malformed one give different errors, and the format is checked
            // with the Android EMAIL_ADDRESS pattern.
            if (TextUtils.isEmpty(email)) {
                CGError e = CGAccountError.EmailIsNull();
                reportToRum("RemoveAccount error:" + e.toJsonString(), null, e);
                onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, e);
                return;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                CGError e = CGAccountError.EmailFormatIncorrect();
                reportToRum("RemoveAccount error:" + e.toJsonString(), null, e);
                onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, e);
                return;
            }

            final HashMap<String, String> params = new HashMap<>();
            params.put("method", "removeUser");
            params.put("game_id", ContextConstantUtils.getGameId());
            // The fpid is taken from the current user id; after the check above it equals the one
            // in the info anyway.
            params.put("fpid", ContextConstantUtils.getUserId());

            params.put("os", "android");
            params.put("email", email);

            CGAccountType accountType = cgBaseRemovalAccountType.getAccountType();
            // As in the status request, only social account types send social_type, with "fb"
            // renamed; region is not sent.
            if (accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())) {
                String social_type = accountType.getSocialPlatform();
                if (social_type.equals("fb")) {
                    social_type = "fb-business";
                }
                params.put("social_type", social_type);
            }

            // Both outcomes refresh the stored status when the server supplies codes, so a later
            // revoke check sees the new state.
            RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
                @Override
                public void onSuccess(JSONObject object) {
                    reportToRum("RemoveAccount:" + object, params.toString(), null);
                    // Absent codes read as 0 here, while the stored values stay as they were,
                    // because updateAccountRemovalStatus skips absent keys.
                    int removeStatusCode = object.optInt(REMOVE_STATUS_CODE);
                    int removeStatusCodeGeneral = object.optInt(REMOVE_STATUS_CODE_GENERAL);
                    updateAccountRemovalStatus(object);
                    // Unlike the error path, the success callback reports the fpid from the
                    // response, which is an empty string if the server omits it.
                    onRemoveAccountCallback(object.optString("fpid"), CGAccountRemoveGeneralStatus.getStatusFromInt(removeStatusCodeGeneral), removeStatusCode, null);
                }

                @Override
                public void onErrorDataReceived(CGError error, JSONObject object) {
                    reportToRum("RemoveAccount error:" + error.toJsonString(), params.toString(), error);
                    // The error body's codes are stored when present, while the callback still
                    // reports the current user id with Unknown and -99.
                    if (object != null) {
                        updateAccountRemovalStatus(object);
                    }
                    onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOW, error);
                }
            });
        }
    }

    // Convert UTC time to a time string in the device's default time zone, in 24h format.
    public static String utcToTime(String utc) throws ParseException {
        // Parses the text as UTC with the exact pattern; text in any other layout throws
        // ParseException, which the caller catches.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date utcTime = sdf.parse(utc);

        // A new formatter is built instead of reusing the first, so it uses the device's default
        // time zone; the instant stays the same and only the wall-clock text changes.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(utcTime);
    }

    /**
     * Holder class whose static field is set during class initialisation, giving a lazy singleton
     * with no explicit locking.
     */
    private static class SingleTon {
        private static final CGRemoveAccountManager instance = new CGRemoveAccountManager();
    }
}
