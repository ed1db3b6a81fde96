// Stand-in for the maker's house-ads screen: a plain screen, no ads loaded.
package com.obbemex.houseads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AdsActivity extends Activity {
    public static final String IS_BANNER = "IS_BANNER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("More apps");
        setContentView(text);
    }
}
