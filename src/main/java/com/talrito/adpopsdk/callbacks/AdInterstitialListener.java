/*
 * Callbacks for the interstitial ad's load, failure, open and close.
 */
package com.talrito.adpopsdk.callbacks;

public interface AdInterstitialListener {
    void onAdLoaded();
    void onAdFailedToLoad(String s);
    void onAdOpened();
    void onAdClosed();
}
