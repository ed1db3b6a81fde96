/*
 * Base dialog fragment that applies the typefaces registered in MyApplication to each dialog's
 * view once that view is created.
 */
package com.obbemex.photoLocker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.norbsoft.typefacehelper.TypefaceHelper;

public class MyDialogFragment extends DialogFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TypefaceHelper.typeface(view);
    }
}
