/*
 * Shows a read-only dialog with four strings about a picture (file name, file size, last-modified
 * and size), each written into its own TextView in R.layout.info_dialog.
 */
package fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.photoLocker.R;
import com.norbsoft.typefacehelper.TypefaceHelper;

import util.MDialogHelper;

public class InfoDialog extends DialogFragment {

	private String fileName,fileSize,lastMod,size;
	
	/**
	 * The framework uses this on recreation; all four fields then stay null, and the TextViews
	 * show empty text.
	 */
	public InfoDialog() {
		// for framework
	}
	
	public InfoDialog(String fileName,String fileSize,String lastMod,String size) {
		this.fileName=fileName;
		this.fileSize=fileSize;
		this.lastMod=lastMod;
		this.size=size;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
		View v=getActivity().getLayoutInflater().inflate(R.layout.info_dialog, null);
		
		TypefaceHelper.typeface(v);

		builder.title(R.string.pic_info);
		builder.customView(v, false);
		setup(v);
	
		builder.positiveText(R.string.ok);
		
		return builder.show();
	}

	private void setup(View v) {
		
		setText(v, fileName, R.id.fileName);
		setText(v, fileSize, R.id.fileSize);
		setText(v, lastMod, R.id.lastMod);
		setText(v, size, R.id.size);
	}

	/**
	 * Each id must exist in the inflated layout as a TextView.
	 */
	private void setText(View v, String text, int id) {
		((TextView) v.findViewById(id)).setText(text);
	}
}
