/*
 * Base fragment that passes each newly created view to TypefaceHelper.typeface, after the standard
 * onViewCreated, so every subclass gets this step without repeating it.
 */
package com.obbemex.photoLocker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.norbsoft.typefacehelper.TypefaceHelper;

public class MyFragment extends Fragment {

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TypefaceHelper.typeface(view);
	}
}
