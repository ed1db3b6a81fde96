// Stand-in for the maker's store library: only opens the pro edition's store page; never reports a purchase.
package com.obbemex.houseads2.library.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obbemex.photoLocker.Constants;

public class StoreManager {
    public enum VERSION { LITE, PRO }

    public enum STORE { PLAY }

    public static void init(VERSION version, STORE store) {
    }

    public static void startProProductPage(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MARKET_URI)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
