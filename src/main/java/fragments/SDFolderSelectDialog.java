/*
 * Lets the user browse the file system one folder at a time and pick one. currentPath is the only
 * navigation state: the row callback replaces it and rebuilds the title and rows of the dialog
 * that is already open, and OK reports it. Both listener callbacks go to whatever listener is set
 * at that moment and are skipped when none is set.
 */
package fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.photoLocker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import library.FileUtils;

import util.MDialogHelper;

/**
 * Folder picker titled with the current path. Row ".." goes one level up, a folder row goes into
 * that folder, OK hands the current folder to the listener; every dismissal calls onDialogDismiss.
 * Only SelectionMode.MODE_OPEN (existing folders) is supported; canSelectDir shows the OK button.
 */
public class SDFolderSelectDialog extends DialogFragment {
    private String currentPath;
    private boolean canSelectDir;
    private FolderListener mFolderListener;

    /**
     * Leaves currentPath null and canSelectDir false; only the three-argument constructor sets
     * them.
     */
    public SDFolderSelectDialog() {
    }

    /**
     * mode is accepted but not stored, so it changes nothing.
     */
    public SDFolderSelectDialog(String startPath, int mode, boolean canSelectDir) {
        currentPath = startPath;
        this.canSelectDir = canSelectDir;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
        builder.title(currentPath);
        builder.items(listFolders());
        // Rows navigate, so a tap must not close the dialog.
        builder.autoDismiss(false);
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int index, CharSequence text) {
                // Row 0 is always ".." because listFolders puts it first, so it maps to the
                // parent; any other row is a child named by its text. Example: at /sdcard/DCIM,
                // row 0 gives /sdcard and row "Camera" gives /sdcard/DCIM/Camera.
                File f = index == 0 ? new File(currentPath).getParentFile() : new File(currentPath, text.toString());
                // getParentFile is null at the root, so tapping ".." there leaves the dialog where
                // it is.
                if (f == null) return;
                // The title and rows are refreshed in place because autoDismiss is off and the
                // dialog stays open between taps.
                currentPath = f.getPath();
                dialog.setTitle(currentPath);
                dialog.setItems(listFolders());
            }
        });
        // Without canSelectDir there is no OK button, so the dialog can only be browsed and
        // cancelled.
        if (canSelectDir) builder.positiveText(R.string.ok);
        builder.negativeText(R.string.cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // Reports the folder currently shown, which is the last one navigated into; no row
                // is highlighted or chosen.
                if (mFolderListener != null) mFolderListener.onFolderSelected(currentPath);
                // Dismissing triggers onDismiss, so after OK the listener hears onFolderSelected
                // and then onDialogDismiss.
                dismiss();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dismiss();
            }
        });
        return builder.build();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs however the dialog closes, whether by OK, Cancel or any other way.
        if (mFolderListener != null) mFolderListener.onDialogDismiss();
    }

    /**
     * ".." followed by the visible subfolder names, sorted ignoring case.
     */
    private String[] listFolders() {
        ArrayList<String> names = new ArrayList<String>();
        File[] folders = FileUtils.listFolder(currentPath);
        if (folders != null) {
            for (File f : folders) {
                // Names beginning with a dot are left out, so hidden folders such as .thumbs are
                // not offered.
                if (!f.getName().startsWith(".")) names.add(f.getName());
            }
        }
        // Sorting comes before ".." is inserted, so ".." stays at index 0, which onSelection
        // relies on; when listFolder returns null only ".." is shown.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        names.add(0, "..");
        return names.toArray(new String[names.size()]);
    }

    public void setFolderListener(FolderListener listener) {
        mFolderListener = listener;
    }

    public interface FolderListener {
        void onFolderSelected(String path);

        void onDialogDismiss();
    }
}
