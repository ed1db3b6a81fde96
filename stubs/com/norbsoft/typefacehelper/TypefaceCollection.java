// Stand-in for com.norbsoft.typefacehelper.TypefaceCollection: typefaces by style.
package com.norbsoft.typefacehelper;

import android.graphics.Typeface;
import android.util.SparseArray;

public class TypefaceCollection {
    final SparseArray<Typeface> mTypefaces = new SparseArray<Typeface>();

    Typeface getTypeface(int style) {
        return mTypefaces.get(style, mTypefaces.get(Typeface.NORMAL));
    }

    public static class Builder {
        private final TypefaceCollection mCollection = new TypefaceCollection();

        public Builder set(int style, Typeface typeface) {
            mCollection.mTypefaces.put(style, typeface);
            return this;
        }

        public TypefaceCollection create() {
            return mCollection;
        }
    }
}
