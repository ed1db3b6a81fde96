/*
 * Calls helpers and screens directly and checks what they do: MDProgressDialog,
 * FacebookInterstialAd through IInterstitialAd, PhotoFragment's ad timer, LanguageLoaders,
 * HelpDialog.hideViews, UpgradeHelper, AdsHelper and MyApplication's trackers. UI pieces are
 * hosted in a MyFragmentActivity built by host(), and idle() runs after calls that post work. The
 * tests then inspect the resulting dialogs, listener events, preferences or started intents.
 */
package com.obbemex.photoLocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdView;

import database.DbAdapter;
import folders.CFolder;
import fragments.HelpDialog;
import fragments.MDProgressDialog;
import fragments.PhotoFragment;
import library.AdsHelper;
import library.FacebookInterstialAd;
import library.IInterstitialAd;
import util.UpgradeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UnusedCallsTest extends AppTestBase {

    private MyFragmentActivity host() {
        return Robolectric.buildActivity(MyFragmentActivity.class).setup().get();
    }

    @Test
    public void progressDialogShowsAndUpdatesTitleAndMessage() {
        MyFragmentActivity a = host();
        // Title and message set before show appear in the dialog, and later setters update the
        // showing dialog's views in place.
        MDProgressDialog p = MDProgressDialog.newInstance();
        p.setTitle("Working");
        p.setMessage("Step 1");
        p.show(a.getSupportFragmentManager(), "progress");
        idle();
        MaterialDialog d = dialog();
        TextView msg = (TextView) d.getCustomView().findViewById(R.id.progress);
        assertEquals("Working", d.getTitleView().getText().toString());
        assertEquals("Step 1", msg.getText().toString());
        p.setMessage("Step 2");
        p.setTitle("Done");
        assertEquals("Step 2", msg.getText().toString());
        assertEquals("Done", d.getTitleView().getText().toString());
    }

    @Test
    public void facebookInterstitialThroughItsInterface() {
        final List<String> events = new ArrayList<>();
        IInterstitialAd<InterstitialAd, InterstitialAdListener> ad = new FacebookInterstialAd(host(), "placement");
        ad.setListener(new InterstitialAdListener() {
            public void onAdLoaded(InterstitialAd a) { events.add("loaded"); }
            public void onInterstitialDisplayed(InterstitialAd a) { events.add("displayed"); }
            public void onInterstitialDismissed(InterstitialAd a) { events.add("dismissed"); }
        });
        // Each load makes the ad ready, and each show fires displayed then dismissed and leaves it
        // not ready. reinitializeAndReload loads it again, and destroy after a reload leaves it
        // not ready.
        ad.load();
        idle();
        assertTrue(ad.isReady());
        ad.show();
        idle();
        assertFalse(ad.isReady());
        assertEquals(Arrays.asList("loaded", "displayed", "dismissed"), events);
        ad.reinitializeAndReload();
        idle();
        assertTrue(ad.isReady());
        ad.show();
        idle();
        assertEquals(Arrays.asList("loaded", "displayed", "dismissed", "loaded", "displayed", "dismissed"), events);
        ad.reinitializeAndReload();
        idle();
        ad.destroy();
        assertFalse(ad.isReady());
    }

    @Test
    public void albumInterstitialWaitsForAGrowingElapsedTime() {
        setUpVault(PIN, EMAIL);
        CFolder album = DbAdapter.getSingleInstance().getFolderArrays().get(0);
        ((MyApplication) app).mLastPause = System.currentTimeMillis();
        AlbumContents a = Robolectric.buildActivity(AlbumContents.class, new Intent(app, AlbumContents.class)
                .putExtra("_id", album.get_id()).putExtra("name", album.getName())
                .putExtra("path", album.getPath())).setup().get();
        idle();
        PhotoFragment f = (PhotoFragment) a.getSupportFragmentManager().findFragmentById(R.id.contents);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Each pair is a stored elapsed_time and the multiplier expected after showAdsIfElapsed.
        // 5000 does nothing and 5001 shows an ad, raising the multiplier to 1. 15000 stays under
        // the next bar and 15001 raises it to 2, so the bar grows with the multiplier.
        long[][] steps = {{5000, 0}, {5001, 1}, {15000, 1}, {15001, 2}};
        for (long[] s : steps) {
            sp.edit().putLong("elapsed_time", s[0]).commit();
            f.showAdsIfElapsed();
            idle();
            assertEquals(s[1], sp.getInt("elapsed_time_multiplier", 0));
        }
        // Showing an ad resets elapsed_time to 0 and sets showing_ads.
        assertEquals(0, sp.getLong("elapsed_time", -1));
        assertTrue(sp.getBoolean("showing_ads", false));
        assertFalse(a.isFinishing());
    }

    @Test
    public void languageLoadersApplyTheChosenLanguage() {
        Locale before = Locale.getDefault();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        try {
            // With no stored choice, getLanguageChoice reports ENGLISH.
            assertEquals(LanguageLoaders.ENGLISH, LanguageLoaders.getLanguageChoice(app));
            // The preference holds the language constant as a string. FRENCH changes both the
            // default locale and the resources configuration, and getLanguageText returns the
            // languages array entry at that index.
            sp.edit().putString(LanguageLoaders.LANGUAGE_PREF, String.valueOf(LanguageLoaders.FRENCH)).commit();
            LanguageLoaders.setSelectedLanguage(app);
            assertEquals("fr", Locale.getDefault().getLanguage());
            assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
            assertEquals(app.getResources().getStringArray(R.array.languages)[LanguageLoaders.FRENCH],
                    LanguageLoaders.getLanguageText(app));
            sp.edit().putString(LanguageLoaders.LANGUAGE_PREF, String.valueOf(LanguageLoaders.BRAZIL)).commit();
            LanguageLoaders.setSelectedLanguage(app);
            // BRAZIL sets both a language and a country.
            assertEquals(new Locale("pt", "BR"), Locale.getDefault());
            sp.edit().putString(LanguageLoaders.LANGUAGE_PREF, String.valueOf(LanguageLoaders.SYSTEM)).commit();
            LanguageLoaders.setSelectedLanguage(app);
            // SYSTEM goes back to the system resources' locale, which must not be Portuguese for
            // this check to tell it apart from the previous step.
            Locale device = Resources.getSystem().getConfiguration().locale;
            assertFalse(device.getLanguage().equals("pt"));
            assertEquals(device, Locale.getDefault());
            assertEquals(device, app.getResources().getConfiguration().locale);
            // setDefaultLanguage maps the default locale, here German, to the GERMAN choice.
            Locale.setDefault(Locale.GERMAN);
            LanguageLoaders.setDefaultLanguage(app);
            assertEquals(LanguageLoaders.GERMAN, LanguageLoaders.getLanguageChoice(app));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void helpHideViewsHidesOnlyTheStepViews() {
        LinearLayout root = new LinearLayout(app);
        // s0 and s6 are step views and progress is any other child; only the step views are set to
        // GONE.
        int[] ids = {R.id.s0, R.id.s6, R.id.progress};
        for (int id : ids) {
            View v = new View(app);
            v.setId(id);
            root.addView(v);
        }
        HelpDialog.hideViews(root);
        assertEquals(View.GONE, root.findViewById(R.id.s0).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.s6).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void upgradeScreenReportsTheChoice() {
        MyFragmentActivity a = host();
        final List<String> said = new ArrayList<>();
        UpgradeHelper.OnDialogAction action = new UpgradeHelper.OnDialogAction() {
            public void onPositiveClick() { said.add("upgrade"); }
            public void onCancelClick() { said.add("cancel"); }
        };
        // Positive dismisses the dialog, opens MARKET_URI and reports upgrade. Back on a second
        // dialog reports cancel.
        UpgradeHelper.showUpgradeScreen(a, action);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(d.isShowing());
        assertEquals(Constants.MARKET_URI, shadowOf(a).getNextStartedActivity().getDataString());
        UpgradeHelper.showUpgradeScreen(a, action);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertEquals(Arrays.asList("upgrade", "cancel"), said);
    }

    @Test
    public void adsHelperLoadsBannersAndInterstitials() {
        MyFragmentActivity a = host();
        // initialiseAds shows no toast for the app's own package, but a context that reports
        // another package name gets the config toast.
        AdsHelper.initialiseAds(a, new AdView(a));
        idle();
        assertNull(lastToast());
        Context elsewhere = new ContextWrapper(a) {
            @Override
            public String getPackageName() {
                return "other.app";
            }
        };
        AdsHelper.initialiseAds(elsewhere, new AdView(a));
        assertEquals("Ads Config not setup Properly", lastToast());

        // initialiseInterstitialAds loads the interstitial, and showing it finishes the host
        // activity.
        com.google.android.gms.ads.InterstitialAd ad = new com.google.android.gms.ads.InterstitialAd(a);
        AdsHelper.initialiseInterstitialAds(a, ad);
        assertTrue(ad.isLoaded());
        ad.show();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void trackerIsKeptPerName() {
        MyApplication my = (MyApplication) app;
        // getTracker keeps one tracker per name: the same name returns the same object, and
        // different names return different objects.
        assertNotNull(my.getTracker(MyApplication.TrackerName.APP_TRACKER));
        assertSame(my.getTracker(MyApplication.TrackerName.APP_TRACKER), my.getTracker(MyApplication.TrackerName.APP_TRACKER));
        assertNotSame(my.getTracker(MyApplication.TrackerName.APP_TRACKER), my.getTracker(MyApplication.TrackerName.GLOBAL_TRACKER));
    }
}
