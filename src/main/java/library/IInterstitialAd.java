package library;

import android.app.Activity;

/**
 * Base of an interstitial ad: T is the SDK's ad object, L its listener.
 */
public abstract class IInterstitialAd<T, L> {
	protected Activity activity;
	protected String adId;
	protected T interstitial;

	public IInterstitialAd(Activity activity, String adId) {
		this.activity = activity;
		this.adId = adId;
	}

	public abstract boolean isReady();

	public abstract void load();

	public abstract void show();

	public abstract void reinitializeAndReload();

	public abstract void destroy();

	public abstract void setListener(L listener);
}
