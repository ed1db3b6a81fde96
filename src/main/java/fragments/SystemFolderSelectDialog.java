/*
 * Shows a single-choice list of folder names in a dialog and reports the user's decision through
 * onSetFolderListener. onCreate loads the folders from DbAdapter. onCreateDialog turns them into
 * names, preselects the row whose id matches the one given to the constructor, and tracks the
 * tapped row in selectedInd. OK hands the folder at selectedInd to the listener, the new-folder
 * button dismisses the dialog and asks the listener to create one, and cancelling reports
 * onCancel. The buttons call the listener without a null check, so setFolderListener must be
 * called before they can be pressed.
 */
package fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.photoLocker.Constants;
import com.obbemex.photoLocker.R;

import database.DbAdapter;

import folders.CFolder;

import java.util.ArrayList;

import util.MDialogHelper;

public class SystemFolderSelectDialog extends DialogFragment {
    /**
     * Id of the folder to preselect; INVALID_ID means there is no preference, so the first row is
     * used.
     */
    private  long selectedId = Constants.INVALID_ID;
    private String title = "";
    private  onSetFolderListener mOnSetFolderListener;
    private ArrayList<CFolder> folderList;
    /**
     * Row currently chosen in the list, updated by the single-choice callback and read when OK is
     * pressed.
     */
    private int selectedInd;
    DbAdapter dbAdapter;
    public SystemFolderSelectDialog() {
    }
    /**
     * Stores the preselected folder id and the title; the no-argument constructor leaves the id as
     * INVALID_ID and the title empty.
     */
    public SystemFolderSelectDialog(long id , String title) {
        selectedId = id;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbAdapter = DbAdapter.getSingleInstance();
        folderList = dbAdapter.getFolderArrays();
    }
    /**
     * Maps selectedId to its row by comparing ids; an id that is not found, or INVALID_ID, falls
     * back to row 0. For example, ids [4, 9, 12] with selectedId 9 give row 1.
     */
    private int getSelectedPos() {
        if(selectedId != Constants.INVALID_ID) {
            for ( int i = 0 ; i < folderList.size(); i++) {
                if (folderList.get(i).get_id() == selectedId)
                    return i;
            }
            return 0;
        }
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Names are in the same order as folderList, so an index from the list can be used
        // directly on folderList.
        String [] folderArr = getFolderNames(folderList);
        final int ind = getSelectedPos();
        // Seeds selectedInd so that pressing OK without tapping any row returns the preselected
        // folder.
        selectedInd = ind;
        MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
        builder.items(folderArr);
        // Makes the library call the callback on every tap, not only when a button is pressed, so
        // selectedInd follows the user's taps.
        builder.alwaysCallSingleChoiceCallback();
        builder.itemsCallbackSingleChoice(ind, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog materialDialog, View view, int index, CharSequence charSequence) {
                selectedInd = index;
                return true;
            }
        });
        builder.title(title);
        builder.positiveText(getString(R.string.ok));
        builder.negativeText(getString(R.string.new_folder));
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // With an empty folder list there is nothing to choose, so OK counts as a cancel.
                if (folderList.isEmpty()) mOnSetFolderListener.onCancel();
                else mOnSetFolderListener.setFolder(folderList.get(selectedInd));
            }
            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                // The dialog is closed before the listener is asked to create a folder.
                dismiss();
                mOnSetFolderListener.createFolder();
            }
        });
        builder.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mOnSetFolderListener != null) mOnSetFolderListener.onCancel();

            }
        });
        return builder.build();

    }

    /**
     * Runs when the fragment's dialog is cancelled, and it checks for a missing listener just as
     * the builder's cancel listener does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(mOnSetFolderListener != null)
            mOnSetFolderListener.onCancel();
    }

    /**
     * Copies each folder's name into an array of the same length, index for index; an empty list
     * gives an empty array.
     */
    private String [] getFolderNames(ArrayList<CFolder> folderList) {
        String [] folderStrings = new String[folderList.size()];
        int i=0;
        for( CFolder folder : folderList) {
            folderStrings[i] = folder.getName();
            i++;
        }
        return folderStrings;
    }
    public void setFolderListener(onSetFolderListener folderlistener) {
        mOnSetFolderListener = folderlistener;
    }
    public interface onSetFolderListener {
        void setFolder(CFolder folder);

        void createFolder();

        void onCancel();
    }
}
