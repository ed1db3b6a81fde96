/*
 * Shows a yes/no question dialog and reports which button was pressed through
 * OnDialogStatusChange.
 */
package util;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogHelper {

	public interface OnDialogStatusChange {
		void onStatusChange(boolean status);
	}

	/**
	 * Positive button reports true, negative false.
	 */
	public static void promptQuestionDialog(Context context, int title, int message, int negativeText,
			int positiveText, final OnDialogStatusChange listener) {
		// Only the two buttons call the listener; closing the dialog any other way reports
		// nothing. The listener must not be null, since each button calls it directly.
		MDialogHelper.getBuilder(context).title(title).content(message)
				.negativeText(negativeText).positiveText(positiveText)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						listener.onStatusChange(true);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						listener.onStatusChange(false);
					}
				}).show();
	}
}
