/*
 * Single callback signalling that an interstitial flow has completed.
 */
package com.talrito.adpopsdk.callbacks;

public interface TalritoInterstitialCallback {
    void interstitialComplete();
}
