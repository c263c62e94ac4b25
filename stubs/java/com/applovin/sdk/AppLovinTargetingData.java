// Stand-in for the AppLovin MAX SDK (not served here): the targeting keywords sent with ad requests.
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinTargetingData {
    private List<String> keywords = new ArrayList<>();

    AppLovinTargetingData() {
    }

    public synchronized void clearAll() {
        keywords = new ArrayList<>();
    }

    public synchronized void setKeywords(List<String> keywords) {
        this.keywords = new ArrayList<>(keywords);
    }

    public synchronized List<String> getKeywords() {
        return new ArrayList<>(keywords);
    }
}
