// Stand-in for the AppLovin MAX SDK (not served here): the revenue paid for one impression.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
