/*
 * Wraps a Facebook Audience Network interstitial behind the IInterstitialAd base type. Readiness,
 * loading, showing and destroying are passed on to the ad object held in the inherited
 * interstitial field.
 */
package library;

import android.app.Activity;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FacebookInterstialAd extends IInterstitialAd<InterstitialAd, InterstitialAdListener> {

    /**
     * Kept so that reinitializeAndReload can attach the same listener to the replacement ad
     * object.
     */
    private InterstitialAdListener listener;

    public FacebookInterstialAd(Activity activity, String placementId) {
        super(activity,placementId);
        interstitial = new InterstitialAd(activity, placementId);
    }

    @Override
    public boolean isReady() {
        // Ready only once the ad has finished loading.
        return interstitial.isAdLoaded();
    }

    @Override
    public void load() {
        interstitial.loadAd();
    }

    @Override
    public void show() {
        interstitial.show();

    }

    @Override
    public void reinitializeAndReload() {
        // Releases the old ad object, builds a fresh one from the stored activity and adId, hands
        // it the listener, then loads it.
        interstitial.destroy();
        interstitial = new InterstitialAd(activity,adId);
        interstitial.setAdListener(listener);
        interstitial.loadAd();
    }

    @Override
    public void destroy() {
        interstitial.destroy();
    }

    @Override
    public void setListener(InterstitialAdListener adListener) {
        listener = adListener;
        interstitial.setAdListener(adListener);
    }
}
