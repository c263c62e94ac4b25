// Stand-in for the AppLovin MAX SDK (not served here): the waterfall that served (or failed) a load.
package com.applovin.mediation;

public class MaxAdWaterfallInfo {
    private final String name;
    private final String testName;

    public MaxAdWaterfallInfo(String name, String testName) {
        this.name = name;
        this.testName = testName;
    }

    public String getName() {
        return name;
    }

    public String getTestName() {
        return testName;
    }
}
