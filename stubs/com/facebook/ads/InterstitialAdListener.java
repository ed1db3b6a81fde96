// Stand-in for com.facebook.ads.InterstitialAdListener.
package com.facebook.ads;

/**
 * Lacks the real listener's error and click callbacks.
 */
public interface InterstitialAdListener {
    void onAdLoaded(InterstitialAd ad);

    void onInterstitialDisplayed(InterstitialAd ad);

    void onInterstitialDismissed(InterstitialAd ad);
}
