/*
 * Single place where MaterialDialog builders are created, used here by SDFolderSelectDialog and
 * DialogHelper.
 */
package util;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class MDialogHelper {

	public static MaterialDialog.Builder getBuilder(Context context) {
		return new MaterialDialog.Builder(context);
	}
}
