// Stand-in for the maker's house-ads application base.
package com.obbemex.houseads;

import android.app.Application;

public class AdsApplication extends Application {
}
