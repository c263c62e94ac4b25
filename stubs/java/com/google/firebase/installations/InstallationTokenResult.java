// Stand-in for Firebase Installations (its runtime isn't served here): the result holding the installation token.
package com.google.firebase.installations;

public class InstallationTokenResult {

    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
