/*
 * Asks where unhidden photos should go. It shows a path, at first the saved default location, that
 * the user can replace by picking a folder, and a checkbox to make that choice the default.
 * Tapping the path opens a folder picker under the EFOLD_DIALOG tag, and the folder picked there
 * rewrites the path text. The positive button hands the path text and the checkbox state to the
 * DialogListener, which must be set before then. This class never writes the default-location
 * preference itself.
 */
package fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.photoLocker.Common;
import com.obbemex.photoLocker.R;
import com.obbemex.photoLocker.SelectionMode;
import com.norbsoft.typefacehelper.TypefaceHelper;

import util.MDialogHelper;

public class FolderOptionDialog extends DialogFragment {

	private TextView tvSelect;
	private CheckBox cbMakeDefault;
	private DialogListener mDialogListener;
	private LayoutInflater inflater;
	/**
	 * Shared by setFolder, which shows the picker under this tag, and onAttach, which removes a
	 * leftover one.
	 */
	private static final String EFOLD_DIALOG="EFOLD_DIALOG";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for onCreateDialog, which inflates the custom view with it.
		inflater=getActivity().getLayoutInflater();

		// Any picker left under that tag, for example one restored with a recreated activity, is
		// removed as this dialog attaches.
		Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(EFOLD_DIALOG);

		if (f != null) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(f).commit();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
		
		builder.title(R.string.unhide_photo);
		View v = inflater.inflate(R.layout.dialog_folder_select, null);

		TypefaceHelper.typeface(v);
		setup(v);

		builder.customView(v, false);
		builder.positiveText(R.string.unhide);
		builder.negativeText(R.string.cancel);
		
		// Any button press also closes the dialog.
		builder.autoDismiss(true);
		
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				mDialogListener.onPositiveButtonClick(tvSelect.getText().toString(), cbMakeDefault.isChecked());
			}
		});
		
		return builder.build();
	}

	private void setup(View v) {
		
		String loc;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The saved default wins; Common.getDefaultUnhideLocation() is used only when
		// mDefaultLocation has never been stored.
		loc = sp.getString("mDefaultLocation", Common.getDefaultUnhideLocation());

		tvSelect = (TextView) v.findViewById(R.id.selectFolder);
		tvSelect.setText(loc);
		cbMakeDefault = (CheckBox) v.findViewById(R.id.cbMakeDefault);

		tvSelect.setOnClickListener(mOnViewClickListener);
	}

	private View.OnClickListener mOnViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.selectFolder:
				setFolder();
				break;
			}
		}

	};

	private void setFolder() {
		
		// The picker starts at the external storage root.
		SDFolderSelectDialog fd = new SDFolderSelectDialog(Environment.getExternalStorageDirectory().getPath(),SelectionMode.MODE_OPEN,true);
		fd.setFolderListener(new SDFolderSelectDialog.FolderListener() {
			
			@Override
			public void onFolderSelected(String path) {
				// The picked path replaces the shown text, which is what the positive button later
				// reports.
				tvSelect.setText(path);
			}
			
			@Override
			public void onDialogDismiss() {}
		});
		
		fd.show(getActivity().getSupportFragmentManager(), EFOLD_DIALOG);
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, the dialog is torn down on a configuration change. Detaching
		// the dismiss listener first keeps that from dismissing and removing the fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}
	
	/**
	 * Same mapping as the button callback: positive reports the path and the checkbox, negative
	 * dismisses.
	 */
	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int item) {
			
			switch(item) {
			case DialogInterface.BUTTON_POSITIVE:
				mDialogListener.onPositiveButtonClick(tvSelect.getText().toString(), cbMakeDefault.isChecked());
				break;
				
			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();
				break;
			}
		}
	};

	public static interface DialogListener {
		/**
		 * path is the shown folder text; bIsDefaultLocation is the checkbox state.
		 */
		public void onPositiveButtonClick(String path, boolean bIsDefaultLocation);
	}

	public void setDialogListener(DialogListener dl) {
		mDialogListener = dl;
	}
}
