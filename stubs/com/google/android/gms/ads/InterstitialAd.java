// Stand-in for com.google.android.gms.ads.InterstitialAd: loads at once, show reports opened then closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is ignored here, while the real ad needs it before loading.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Never fails here: onAdFailedToLoad is never called.
     */
    public void loadAd(AdRequest request) {
        mLoaded = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onAdLoaded();
            }
        });
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdOpened();
                    mListener.onAdClosed();
                }
            }
        });
    }
}
