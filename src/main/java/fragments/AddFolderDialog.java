/*
 * Asks the user for a new folder name and hands it to the host activity. onAttach requires the
 * activity to implement onFinish and stores it as the listener. onCreateDialog builds the
 * MaterialDialog around the inflated layout, and its positive button reports the typed name. The
 * text is kept across recreation under the "text" key.
 */
package fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.photoLocker.R;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.norbsoft.typefacehelper.TypefaceHelper;

import library.ToastUtils;

import util.MDialogHelper;

public class AddFolderDialog extends DialogFragment {

    private Button btnSave;
    private FloatLabel folderName;
    /**
     * Set from the activity in onAttach; setOnFinishListener can replace it, but a later onAttach
     * sets the activity again.
     */
    private onFinish mOnFinishListener;
    private View mView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mOnFinishListener = (AddFolderDialog.onFinish) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFinish");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateDialog reads this same key back when the dialog is recreated.
        outState.putString("text", folderName.getEditText().getText().toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mView = getActivity().getLayoutInflater().inflate(R.layout.folder_add, null);
        TypefaceHelper.typeface(mView);
        folderName = (FloatLabel) mView.findViewById(R.id.etFolderName);
        if (savedInstanceState != null) {
            folderName.getEditText().setText(savedInstanceState.getString("text"));
        }

        MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
        builder.iconRes(R.drawable.ic_add_folder);
        builder.customView(mView, false);
        builder.title(R.string.create_new_folder);
        builder.positiveText(R.string.save);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // Blank input only shows a toast. Otherwise the untrimmed text is passed on, so "
                // Trips " reaches the listener with its spaces.
                if (folderName.getEditText().getText().toString().trim().length() > 0) {
                    mOnFinishListener.onFinishFolderName(AddFolderDialog.this, folderName.getEditText().getText().toString());
                } else {
                    ToastUtils.show(getActivity(), R.string.err_folder_empty);
                }
            }
        });

        return builder.build();
    }

    public void setOnFinishListener(onFinish listeners) {
        this.mOnFinishListener = listeners;
    }


    /**
     * Implemented by the host activity, which receives this dialog together with the entered name.
     */
    public interface onFinish {
        void onFinishFolderName(DialogFragment mDialog, String folderName);
    }


}
