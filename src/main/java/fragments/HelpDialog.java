/*
 * Shows a list of help topics, each of which opens a further dialog with an explanatory layout,
 * and can close the host activity when the list is dismissed. Topic 0 goes through showFirstTopic,
 * which adds a "do not show" checkbox and stores it under PREFS_HELP on OK. Topic 1 goes through
 * showTopic, which has no checkbox. Both helpers are static and take any Context, so callers can
 * show a topic without the list. The flag that closes the activity comes from the constructor and
 * is carried across recreation in the saved bundle under auto_end.
 */
package fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.obbemex.photoLocker.R;
import com.norbsoft.typefacehelper.TypefaceHelper;

import util.MDialogHelper;

public class HelpDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private ListView lv;
    private SharedPreferences sp;
    // whether dismissing this dialog also finishes the host activity
    private boolean isAutoEnd=true;
    
    /**
     * The framework recreates through this constructor, so the flag starts false until
     * onActivityCreated restores the saved value.
     */
    public HelpDialog() {
    	isAutoEnd = false;
    }
    
    public HelpDialog(boolean action) {
    	isAutoEnd = action;
    }
    
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Runs before the dialog is shown in onStart, so any later dismiss sees the restored
        // value.
        if (savedState != null) { isAutoEnd=savedState.getBoolean("auto_end"); }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("auto_end", isAutoEnd);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	
    	// getActivity() is null once the fragment is detached, and finishing is skipped then;
    	// super runs last either way.
    	if (isAutoEnd && getActivity() != null)
            getActivity().finish();
    	
    	super.onDismiss(dialog);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        return MDialogHelper.getBuilder(getActivity())
            .title(R.string.help)
            .items(R.array.help_topics)
            .positiveText(R.string.ok)
            .positiveColorRes(android.R.color.white)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    dialog.dismiss();
                }
            })
            .autoDismiss(false)
            .itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    // Indices follow R.array.help_topics: 0 opens the hide topic with its
                    // checkbox, 1 the stealth topic, and any other index does nothing.
                    switch(i) {
                        case 0:
                            showFirstTopic(getActivity(), R.string.how_to_hide, R.layout.hide_help);
                            break;

                        case 1:
                            showTopic(getActivity(), R.string.how_to_stealth_mode, R.layout.stealth_help);
                            break;
                    }
                }
            })
            .build();
    }

	@Override
	public void onItemClick(AdapterView<?> l, View view, int pos, long id) {

		// Same mapping as the list callback, but failures while building the topic dialog,
		// OutOfMemoryError included, are caught and only logged.
		switch(pos) {
		case 0:
			try { showFirstTopic(getActivity(), R.string.how_to_hide, R.layout.hide_help);
			} catch (OutOfMemoryError e) { e.printStackTrace();
			} catch (Exception e) { e.printStackTrace(); }
			
			break;
		
		case 1:
			try { showTopic(getActivity(), R.string.how_to_stealth_mode, R.layout.stealth_help);
			} catch (OutOfMemoryError e) { e.printStackTrace();
			} catch (Exception e) { e.printStackTrace(); }
			
			break;
		}

	}
    
    /**
     * Shows the hide topic directly, without the list.
     */
    public static void showStartingHelp(Context context) {
    	showFirstTopic(context,R.string.how_to_hide,R.layout.hide_help);
    }
    
    public static void showFirstTopic(Context context, int title,int layout) {

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout's root must be a LinearLayout, because both the cast and addView depend on
        // it.
        LinearLayout ll = (LinearLayout) lf.inflate(layout, null);
        final CheckBox cb = new CheckBox(context);
        // Starts from the stored PREFS_HELP value, or false when it is unset.
        cb.setChecked(sp.getBoolean("PREFS_HELP",false));
        cb.setText(R.string.do_not_show);
        ll.addView(cb);
            
        TypefaceHelper.typeface(ll);
            
        MDialogHelper.getBuilder(context)
            .title(title)
            .customView(ll, false)
            .positiveText(R.string.ok)
            .theme(Theme.DARK)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    // Saved only through OK; closing the dialog any other way leaves PREFS_HELP
                    // unchanged. commit writes synchronously.
                    sp.edit().putBoolean("PREFS_HELP",cb.isChecked()).commit();

                    dialog.dismiss();
                }
            }).show();
    }

    /**
     * Like showFirstTopic but without the checkbox or the preference write, and in the builder's
     * default theme.
     */
    public static void showTopic(Context context, int title, int layout) {
    
        LayoutInflater lf=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = lf.inflate(layout, null);
    
        TypefaceHelper.typeface(v);

        MaterialDialog.Builder builder = MDialogHelper.getBuilder(context);
        builder.title(title);

        builder.customView(v, false);
        builder.positiveText(R.string.ok);
    
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Hides each of s0 to s6 that exists inside v; ids that are not found are skipped.
     */
    public static void hideViews(View v) {

    	int[] views = { R.id.s1, R.id.s2, R.id.s3, R.id.s4, R.id.s5, R.id.s6,
    	    R.id.s0 };
    	
    	for (int i = 0; i < views.length; i++) {
    		
    		View vw = v.findViewById(views[i]);
    		if (vw != null)
    			vw.setVisibility(View.GONE);
    	}
    }
}
