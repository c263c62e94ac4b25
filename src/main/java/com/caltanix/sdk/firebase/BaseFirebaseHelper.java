package com.caltanix.sdk.firebase;

import com.caltanix.sdk.BaseModule;

/**
 * Base of the Firebase helpers (e.g. CGRemoteconfigHelper); the hooks CGFirebase forwards stay no-op unless a helper overrides them.
 */
public abstract class BaseFirebaseHelper extends BaseModule {
}
