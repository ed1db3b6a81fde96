package com.obbemex.photoLocker;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's screens that use the support action bar and fragments.
 */
public class MyFragmentActivity extends ActionBarActivity {
}
