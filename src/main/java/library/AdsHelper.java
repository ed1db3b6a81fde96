/*
 * Loads AdMob banner and interstitial ads using settings kept in string resources that are looked
 * up by name at run time. Each entry point first resolves the resources it needs through
 * getStringResourceByName. If any is missing, it shows a toast and returns without requesting an
 * ad. Otherwise it builds an AdRequest, registers the comma-separated test device ids from
 * admob_test_id, loads the ad and attaches a listener. refreshAds sets no unit id, so it relies on
 * one already set on the interstitial, as initialiseInterstitialAds does.
 */
package library;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdsHelper {

	/**
	 * These are resource names, not values; getStringResourceByName resolves them with
	 * getIdentifier.
	 */
	public static String ADMOB_MEDIATION_CONFIG_RESOURCE_ID = "admob_mediation_banner_unit_id";
	public static String ADMOB_MEDIATION_INTERSTITIAL_MEDIATION_CONFIG_RESOURCE_ID = "admob_mediation_interstitial_unit_id";
	public static String ADMOB_TEST_DEVICE_ID = "admob_test_id";

	public static void initialiseAds(Context mContext, AdView ads) {
		String  testDeviceIds;
		try
		{
			// The banner unit id is looked up only to confirm that the resource exists. Its value
			// is discarded, and the AdView keeps the unit id it already has.
			getStringResourceByName(mContext, ADMOB_MEDIATION_CONFIG_RESOURCE_ID);
			testDeviceIds = getStringResourceByName(mContext, ADMOB_TEST_DEVICE_ID);
			Log.d("","Ads Unit Id " +ads.getAdUnitId());
		}
		catch(Exception e)
		{
			Toast.makeText(mContext, "Ads Config not setup Properly", Toast.LENGTH_LONG)
			.show();
			e.printStackTrace();
			return;
		}
		AdRequest.Builder adRequest = new AdRequest.Builder();
		addTestDeviceId(adRequest, testDeviceIds);
		ads.loadAd(adRequest.build());
		// Each override only calls the base AdListener, so ad events cause no extra action here.
		ads.setAdListener(new AdListener() {
			public void onAdClosed() {
				super.onAdClosed();
			}

			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			public void onAdOpened() {
				super.onAdOpened();
			}
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
	}

	/**
	 * Splits the list on commas and trims each entry, so "a1, b2" registers "a1" and "b2"; a null
	 * string adds nothing.
	 */
	private static void addTestDeviceId(AdRequest.Builder adRequest, String deviceIdStr) {
		if(deviceIdStr != null) {
			String[] deviceIds = deviceIdStr.split(",");
			for(int i=0;i<deviceIds.length; i++)
				adRequest.addTestDevice(deviceIds[i].trim());
		}
	}
	/**
	 * Loads an interstitial whose listener finishes the given activity once the ad is closed.
	 */
	public static void initialiseInterstitialAds(final Activity mContext, InterstitialAd mInterstitial) {
		initialiseInterstitialAds(mContext, mInterstitial, new AdListener() {
			public void onAdClosed() {
				super.onAdClosed();
				mContext.finish();
			}
		});	
	}
	public static void initialiseInterstitialAds(final Activity mContext, InterstitialAd mInterstitial, AdListener mListener) {
		String adUnitId;
		String testDeviceIds;
		try
		{
			adUnitId = getStringResourceByName(mContext, ADMOB_MEDIATION_INTERSTITIAL_MEDIATION_CONFIG_RESOURCE_ID);
			testDeviceIds = getStringResourceByName(mContext, ADMOB_TEST_DEVICE_ID);
		}
		catch(Exception e)
		{
			Toast.makeText(mContext, "Ads Config not setup Properly", Toast.LENGTH_LONG)
			.show();
			e.printStackTrace();
			return;
		}
		
		// The unit id is set before loadAd so that the request is made for the configured unit.
		mInterstitial.setAdUnitId(adUnitId);
		AdRequest.Builder interstitialAdRequest = new AdRequest.Builder();
		addTestDeviceId(interstitialAdRequest, testDeviceIds);
		mInterstitial.loadAd(interstitialAdRequest.build());
		mInterstitial.setAdListener(mListener);
	}
	public static void refreshAds(final Activity mContext, InterstitialAd mInterstitial, AdListener mListener) {
		String testDeviceIds;
		try
		{
			testDeviceIds = getStringResourceByName(mContext, ADMOB_TEST_DEVICE_ID);
		}
		catch(Exception e)
		{
			Toast.makeText(mContext, "Ads Config not setup Properly", Toast.LENGTH_LONG)
			.show();
			e.printStackTrace();
			return;
		}
		
		AdRequest.Builder interstitialAdRequest = new AdRequest.Builder();
		addTestDeviceId(interstitialAdRequest, testDeviceIds);
		mInterstitial.loadAd(interstitialAdRequest.build());
		mInterstitial.setAdListener(mListener);
	}

	/**
	 * Resolves a string resource by name in the app's own package. getIdentifier returns 0 when no
	 * such resource exists, and that case becomes an exception that every caller catches and
	 * reports with a toast.
	 */
	private static String getStringResourceByName(Context mContext, String resName) throws Exception  {
		String packageName = mContext.getPackageName();
		int resId = mContext.getResources().getIdentifier(resName, "string", packageName);
		if(resId == 0) {
			throw new NullPointerException("Resource not found Exception " +resName);
		} else {
			return mContext.getString(resId);
		}
	}
}
