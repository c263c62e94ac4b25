package com.caltanix.sdk.account;

/**
 * Entry point to the account state of the process: the login session restored from storage.
 */
public class CGAccount {
    /**
     * Created eagerly. Both methods read CGLoginSession's shared instance, so they always see the
     * same session.
     */
    private static final CGAccount instance = new CGAccount();

    private CGAccount() {
    }

    public static CGAccount getInstance() {
        return instance;
    }

    public boolean isUserLoggedIn() {
        return CGLoginSession.getInstance().isActive();
    }

    public CGLoginSession getSession() {
        return CGLoginSession.getInstance();
    }
}
