/*
 * Shows three upgrade dialogs, all static with no shared state. Two prompts show the same message
 * and title: one is built with the platform AlertDialog and reports to an optional listener, the
 * other with a MaterialDialog builder and no listener. The third inflates a stealth-mode help
 * layout. Every positive button opens the product page through StoreManager, catching and printing
 * any exception.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.houseads2.library.store.StoreManager;
import com.obbemex.photoLocker.R;

public class UpgradeHelper {

    /**
     * Callback for the listener variant. onPositiveClick runs after the store page is tried,
     * whether or not that threw. onCancelClick runs only when the dialog is cancelled.
     */
    public interface OnDialogAction {
        void onPositiveClick();
        void onCancelClick();
    }

    /**
     * mAction may be null, in which case the dialog only opens the store page and reports nothing.
     */
    public static void showUpgradeScreen(final Context mContext, final OnDialogAction mAction) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        String msg = mContext.getString(R.string.upgrade_message);
        String title = mContext.getString(R.string.photo_locker_pro);

        builder.setMessage(msg);
        builder.setTitle(title);

        builder.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The exception is caught here so the listener below still runs and the dialog
                // still closes when the store page cannot be opened.
                try{
                    StoreManager.startProProductPage(mContext);

                } catch (Exception e){
                    e.printStackTrace();
                }


                if(mAction != null){
                    mAction.onPositiveClick();
                }

                // Dismissal comes after the callback, so the caller is notified while the dialog
                // is still showing.
                dialog.dismiss();
            }

            private void startUpgradePage(Context mContext) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.obbemex.photoLocker10jp"));
                mContext.startActivity(intent);

            }
        });

        // Fires on back press or an outside touch, not on the dismiss() call above, so a positive
        // click never also reports a cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                if(mAction != null){
                    mAction.onCancelClick();
                }

            }
        });

        builder.show();

    }

    /**
     * Same text and button as the listener variant, but no cancel handling and no explicit dismiss
     * here.
     */
    public static void showUpgradeScreen(final Context mContext) {
        MaterialDialog.Builder builder = MDialogHelper.getBuilder(mContext);

        String msg = mContext.getString(R.string.upgrade_message);
        String title = mContext.getString(R.string.photo_locker_pro);

        builder.content(msg);
        builder.title(title);

        builder.positiveText(R.string.upgrade_now);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // The super call keeps the library's default positive-button handling before the
                // store page is opened.
                super.onPositive(dialog);

                try {
                    StoreManager.startProProductPage(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.show();

    }

    public static void showStealthMode(final Context mContext) {

        LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent because the dialog supplies the container once the view is
        // set.
        final View stealth_layout = factory.inflate(R.layout.stealth_help, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String title = mContext.getString(R.string.stealth_mode_pro_only);

        builder.setView(stealth_layout);
        builder.setTitle(title);

        builder.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try{
                    StoreManager.startProProductPage(mContext);
                } catch (Exception e){
                    e.printStackTrace();

                }

                // Unlike the listener variant, nothing is reported to the caller, and a cancel
                // does nothing.
                dialog.dismiss();
            }

            private void startUpgradePage(Context mContext) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.obbemex.photoLocker10jp"));
                mContext.startActivity(intent);

            }
        });


        builder.show();

    }
}
