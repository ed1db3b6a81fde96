/*
 * Shows a one-field dialog that, in save mode, creates a folder on disk, its thumbnails folder and
 * a database record, or, in get mode, only hands the typed name back. The caller picks the mode
 * and an optional starting name through a constructor, and must register an onFinish listener
 * before the positive button is pressed. onCreateDialog builds the view and the button callback.
 * onSaveInstanceState and onCreateDialog pass the mode, the starting name and the typed text
 * through the bundle, so a dialog rebuilt with the no-argument constructor keeps them.
 */
package fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.obbemex.photoLocker.Common;
import com.obbemex.photoLocker.R;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.norbsoft.typefacehelper.TypefaceHelper;

import database.DbAdapter;

import folders.CFolder;

import library.FileUtils;
import library.ToastUtils;

import util.MDialogHelper;

public class FolderAddDialog extends DialogFragment {

    /**
     * Receives the results of the positive button; assigned only by setOnFinishListener.
     */
    private onFinish    mOnFinishListener;
    private DbAdapter   dbAdapter;
    private View        mView;
    private FloatLabel  folderName;

    /**
     * Defaults to empty, so the no-argument path shows the create title.
     */
    private String      initText = "";
    private MODE        opMode;

    /**
     * SAVE_MODE creates the folder itself; GET_MODE only reports the path and the name to the
     * listener.
     */
    public static enum MODE { SAVE_MODE, GET_MODE };

    /**
     * The framework recreates the fragment through this constructor; onCreateDialog then
     * overwrites the mode from the saved bundle.
     */
    public FolderAddDialog() {
        opMode = MODE.SAVE_MODE;
    }
  
    @SuppressLint("ValidFragment")
	public FolderAddDialog(MODE mode) {
        opMode = mode;
    }
  
    @SuppressLint("ValidFragment")
    public FolderAddDialog(MODE mode, String initText) {
        opMode = mode;
        this.initText = initText;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored by enum name and read back with MODE.valueOf, so renaming a constant breaks
        // restoring state saved before the rename.
        bundle.putString("mode", opMode.name());
        bundle.putString("init_text", initText);
        // Saves the current typed text, so edits survive recreation instead of being replaced by
        // initText.
        bundle.putString("text", folderName.getEditText().getText().toString());
    }

    /**
     * Callbacks for the caller. Save mode calls onFinishCalled(path) and then onFinishCalled(path,
     * id). Get mode calls onFinishCalled(path) and then onFinishFolderName with the raw text.
     */
    public interface onFinish {
        public void onFinishCalled(String fname);
        public void onFinishCalled(String fname, long fid);
        public void onFinishCalled();
        public void onFinishFolderName(String name);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mView=LayoutInflater.from(getActivity()).inflate(R.layout.folder_add,null);
        TypefaceHelper.typeface(mView);
        folderName = (FloatLabel) mView.findViewById(R.id.etFolderName);

        // Restored before the title is chosen below, because the restored initText decides between
        // create and edit.
        if (savedInstanceState != null) {
            opMode = MODE.valueOf(savedInstanceState.getString("mode"));
            initText = savedInstanceState.getString("init_text");
            folderName.getEditText().setText(savedInstanceState.getString("text"));
        }

        String title;
        // Empty initText means create. Any other value selects the edit title and, unless typed
        // text was restored, fills the field with initText.
        if (initText.length()==0) {
            title = getString(R.string.create_new_folder);
        }  else {
            title = getString(R.string.menu_edit_folder);
            if (savedInstanceState == null) folderName.getEditText().setText(initText);
        }

        // Fetched here so it is ready when the save callback runs.
        dbAdapter=DbAdapter.getSingleInstance();

        return MDialogHelper.getBuilder(getActivity())
                .title(title)
                .customView(mView, false)
                .positiveText(R.string.save)
                .theme(Theme.DARK)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        // Text that is only whitespace counts as empty, e.g. "   " shows
                        // err_folder_empty. The path and the stored name still use the untrimmed
                        // text.
                        if (folderName.getEditText().getText().toString().trim().length() > 0) {

                            String newFolderPath = Common.getFullPath(folderName.getEditText()
                                .getText().toString());

                            if (opMode == MODE.SAVE_MODE) {
                          
                                // An existing path is rejected with err_folder_exists before
                                // anything is written.
                                if (!FileUtils.isFolderExists(newFolderPath)) {
                          
                                    if (FileUtils.createFolder(newFolderPath)) {
                            
                                        // The thumbnails folder and the database row are made only
                                        // after the main folder exists. The result of the
                                        // thumbnails call is not checked.
                                        FileUtils.createFolder(Common.getThumbsPath(newFolderPath));
                            
                                        // The record is built with id 0L; the listener gets the id
                                        // that createFolder returns.
                                        long fid = dbAdapter.createFolder(new CFolder(0L, folderName.getEditText()
                                                .getText().toString(), newFolderPath, false));

                                        mOnFinishListener.onFinishCalled(newFolderPath);
                                        mOnFinishListener.onFinishCalled(newFolderPath, fid);
                                        FolderAddDialog.this.dismiss();
                              
                                    } else {
                                        ToastUtils.show(getActivity(), R.string.err_create_fail);
                                    }
                                } else {
                                    ToastUtils.show(getActivity(), R.string.err_folder_exists);
                                }
                    
                            } else {
                        
                                // Get mode touches neither disk nor database; it only reports the
                                // derived path and the typed name.
                                mOnFinishListener.onFinishCalled(newFolderPath);
                                mOnFinishListener.onFinishFolderName(folderName.getEditText().getText().toString());
                            }
                        } else {
                            ToastUtils.show(getActivity(), R.string.err_folder_empty);
                        }
                    }
                }).build();
    }

    public void setOnFinishListener(onFinish mOnfinish) {
      mOnFinishListener = mOnfinish;
  }
  
}
