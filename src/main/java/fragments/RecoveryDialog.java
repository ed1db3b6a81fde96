/*
 * Asks whether to recover a previous installation or start a new one, in a MaterialDialog with two
 * buttons whose clicks go to the host activity's OnButtonClick. The activity must implement that
 * interface, or onAttach throws a ClassCastException naming it.
 */
package fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.photoLocker.R;

import util.MDialogHelper;

public class RecoveryDialog extends DialogFragment{

	public OnButtonClick mOnButtonClick;
	
	public interface OnButtonClick{
		void onPositive();
		void onNegative();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			mOnButtonClick = (OnButtonClick)activity;
		}catch(ClassCastException ex){
			throw new ClassCastException(activity.toString() +" must implement OnButtonClick");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
		builder.iconRes(R.drawable.ic_about);
		builder.title(R.string.recovery_setup);
		builder.content(R.string.msg_previous_install_exists);
		builder.positiveText(R.string.recover);
		builder.negativeText(R.string.new_installation);
		// The positive button, labelled recover, maps to onPositive, and the negative one,
		// labelled new installation, maps to onNegative.
		builder.callback(new MaterialDialog.ButtonCallback() {
			
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				mOnButtonClick.onPositive();
			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
				mOnButtonClick.onNegative();
			}
		});
		
		return builder.build();
	}
		
}
