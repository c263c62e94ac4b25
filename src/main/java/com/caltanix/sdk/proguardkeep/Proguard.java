package com.caltanix.sdk.proguardkeep;

/**
 * Marker for classes whose names and members must survive obfuscation (the Unity side calls them
 * by name).
 */
public interface Proguard {
}
