/*
 * Shows a two-button alert saying the account awaits deletion. It adds the request and deletion
 * times when CGRemoveAccountManager has detail info. Revoke sends a revoke request through that
 * manager and routes the result back to the manager's onRevokeAccountRemovalCallback. Cancel only
 * dismisses the dialog.
 */
package com.caltanix.sdk.account.removal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.LogUtil;

/**
 * The dialog that tells the player the account is pending deletion and offers to revoke it.
 */
public class CGRemovalAccountDialogUtils {
    private static final String LOG_TAG = "CGRemovalAccountDialog";

    public static void showRevokeAccountView() {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        // Without an activity there is nothing to host the dialog, so the call only logs and
        // returns.
        if (activity == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "showRevokeAccountView: no current activity");
            return;
        }
        // The dialog is built on the UI thread, so this method may be called from any thread. The
        // detail info is read inside the runnable, so it reflects the manager's state when the
        // dialog is built, not when the method was called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = "Your account will be deleted. Revoke the deletion to keep it.";
                CGAccountRemovalDetailInfo info = CGRemoveAccountManager.getInstance().getAccountRemovalDetailInfo();
                // Times are appended only when detail info exists; otherwise the message stays the
                // short notice.
                if (info != null) {
                    message += String.format("\n\nApplication time: %s\nDeletion time: %s", info.applicationTime, info.deleteTime);
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "showRevokeAccountView detailInfo:" + info);
                new AlertDialog.Builder(activity)
                        .setTitle("Account pending deletion")
                        .setMessage(message)
                        .setPositiveButton("Revoke", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "showRevokeAccountView: revoke");
                                // The result goes back to the same manager to handle. The dialog
                                // neither waits for the revoke outcome nor shows it.
                                CGRemoveAccountManager.getInstance().revokeAccountRemoval(new CGRemoveAccountManager.RemovalCallBack() {
                                    @Override
                                    public void callback(AccountRemovalBean bean) {
                                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(bean);
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "showRevokeAccountView: cancel");
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }
}
