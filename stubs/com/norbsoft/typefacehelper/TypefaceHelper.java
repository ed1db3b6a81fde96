// Stand-in for com.norbsoft.typefacehelper.TypefaceHelper: gives each TextView of a tree the collection's typeface.
package com.norbsoft.typefacehelper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceHelper {
    private static TypefaceCollection sCollection;

    public static void init(TypefaceCollection collection) {
        sCollection = collection;
    }

    public static void typeface(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            int style = tv.getTypeface() == null ? 0 : tv.getTypeface().getStyle();
            tv.setTypeface(sCollection.getTypeface(style));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) typeface(group.getChildAt(i));
        }
    }
}
