/*
 * Shows a progress dialog whose title and message callers may set either before or after the
 * dialog exists.
 */
package fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obbemex.photoLocker.R;
import com.norbsoft.typefacehelper.TypefaceHelper;

import util.MDialogHelper;

public class MDProgressDialog extends DialogFragment {

    private TextView mText;
    private View mView;
    private String message;
    private String title;

    public static MDProgressDialog newInstance() {
        return new MDProgressDialog();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mView=LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress,null);
        TypefaceHelper.typeface(mView);

        mText = (TextView) mView.findViewById(R.id.progress);
        mText.setText(message);

        return MDialogHelper.getBuilder(getActivity())
                .title(title)
                .customView(mView, false)
                .build();
    }

    /**
     * Before onCreateDialog the message is only stored and applied when the view is built.
     * Afterwards the TextView is updated directly, and the stored field is left as it was.
     */
    public void setMessage(String message) {
        if (mText == null) {
            this.message = message;
        } else {
            mText.setText(message);
        }
    }

    /**
     * Same pattern for the title, keyed on getDialog(): until the dialog exists, the value waits
     * in title for the builder.
     */
    public void setTitle(String message) {
        if ( getDialog() == null ) {
            this.title = message;
        } else {
            getDialog().setTitle(message);
        }
    }
}
