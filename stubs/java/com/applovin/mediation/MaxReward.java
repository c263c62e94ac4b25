// Stand-in for the AppLovin MAX SDK (not served here): the reward granted for a watched rewarded ad.
package com.applovin.mediation;

public class MaxReward {
    public static final int DEFAULT_AMOUNT = 1;
    public static final String DEFAULT_LABEL = "reward";

    private final int amount;
    private final String label;

    public MaxReward(int amount, String label) {
        this.amount = amount;
        this.label = label;
    }

    public int getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }
}
