/*
 * Subclasses the house-ads AdsActivity without adding anything, so the app has its own activity
 * class for that screen.
 */
package com.obbemex.photoLocker;

import com.obbemex.houseads.AdsActivity;

public class MyAdsActivity extends AdsActivity {
}
