/*
 * Collects a recovery email address, either as a MaterialDialog from onCreateDialog or as an
 * embedded view with its own Back and Next buttons from onCreateView when not shown as a dialog.
 * setup wires both forms: it lists device accounts whose names are email addresses, prefills the
 * field according to MODE, and reads the "SECRET_KEY" intent extra into pass. A valid address goes
 * to the OnSetResult listener through onNext, along with the default email and pass. Going back,
 * cancelling and dismissing each notify the listener. email, default_email, pass and mode survive
 * recreation through the saved-state bundle.
 */
package fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.photoLocker.Login;
import com.obbemex.photoLocker.R;
import com.obbemex.photoLocker.ResultErrorException;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import library.ToastUtils;

import util.MDialogHelper;
import util.Utils;

public class EmailDialog extends DialogFragment implements View.OnClickListener {

    private View mView;
    private EditText etEmail;
    private ListView emailList;

    private String pass;
    /**
     * Normally the host activity, required in onAttach; setResultListener can replace it.
     */
    private OnSetResult mOnSetResult;
    private String email = null;
    /**
     * Replaced in SET_EMAIL mode by the detected account. In CHANGE_EMAIL mode it keeps this
     * initial value unless restored, and onNext receives it as defaultEmail.
     */
    private String default_email = "user@example.com";
    private MODE mode = MODE.SET_EMAIL;

    public EmailDialog() {
    }

    /**
     * The mode is written to saved state, so a fragment that the system recreates through the
     * empty constructor keeps it.
     */
    public EmailDialog(MODE mode) {
        this.mode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView and onCreateDialog, so the restored mode is in place
        // when setup reads it. The key is written with mode.name(), which valueOf reverses.
        if (savedInstanceState != null) {
            mode = MODE.valueOf(savedInstanceState.getString("mode"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mode == MODE.CHANGE_EMAIL && !getShowsDialog() && getDialog() != null) {
            getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                    R.drawable.ic_unlock);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // In dialog mode, returning null leaves the content to the dialog built in onCreateDialog.
        if (!getShowsDialog()) {

            mView = inflater.inflate(R.layout.step_recovery, null);
            if (mode == MODE.CHANGE_EMAIL && getDialog() != null) {
                getDialog().setTitle(R.string.pin_recovery);
                getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
            }
            setup(savedInstanceState);
            return mView;
        }
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mView = LayoutInflater.from(getActivity()).inflate(R.layout.step_recovery, null);
        setup(savedInstanceState);
        TypefaceHelper.typeface(mView);

        // With automatic dismissal off, an invalid address keeps the dialog open; runNextCallBack
        // and runBackCallBack dismiss it themselves.
        return MDialogHelper.getBuilder(getActivity())
                .title(R.string.pin_recovery)
                .customView(mView, false)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        runNextCallBack();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        runBackCallBack();
                    }
                })
                .build();
    }

    private List<String> getEmails() {
        List<String> emails = new ArrayList<>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(getActivity());
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }
        return emails;
    }

    private void setup(Bundle savedInstanceState) {
        Button btnNext = (Button) mView.findViewById(R.id.btnNext);
        Button btnBack = (Button) mView.findViewById(R.id.btnBack);
        etEmail = (EditText) mView.findViewById(R.id.email);
        emailList = (ListView) mView.findViewById(R.id.list);
        emailList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, getEmails()));
        emailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                etEmail.setText(parent.getItemAtPosition(position).toString());
            }
        });
        LinearLayout container = (LinearLayout) mView.findViewById(R.id.container);
        // The dialog supplies its own confirm and cancel buttons, so the layout's button row is
        // hidden there.
        if (getShowsDialog()) container.setVisibility(View.GONE);

        // In CHANGE_EMAIL the two buttons swap labels, and onClick swaps their actions to match,
        // so the button labelled with R.string.confirm still saves.
        if (mode == MODE.CHANGE_EMAIL) {
            btnNext.setText(R.string.cancel);
            btnBack.setText(R.string.confirm);
        }

        // On a fresh start the values are prefilled from the intent and from the stored or
        // detected address; otherwise they are restored from what onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                pass = bundle.getString("SECRET_KEY");
            }
            if (mode == MODE.CHANGE_EMAIL) {
                Login l = Login.getLoginInstance(getActivity());

                // If the stored recovery email cannot be read, the error is printed and email
                // stays null.
                try {
                    email = l.getRecoveryEmail();
                    etEmail.setText(email);
                } catch (ResultErrorException e) {
                    e.printStackTrace();
                }
            } else {
                String defEmail = Utils.GoogleAccount.getGoogleAccounts(getActivity());
                etEmail.setText(defEmail);
                email = defEmail;
                // The detected address is remembered as the default and later passed to onNext
                // alongside whatever the user typed.
                default_email = email;
            }
        } else {
            email = savedInstanceState.getString("email");
            default_email = savedInstanceState.getString("default_email");
            pass = savedInstanceState.getString("pass");

        }
        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        super.onAttach(activity);
        try {
            mOnSetResult = (OnSetResult) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSetResult");
        }
    }

    public void setResultListener(OnSetResult resultListener) {
        this.mOnSetResult = resultListener;
    }

    @Override
    public void onClick(View v) {
        // btnBack runs the next step in CHANGE_EMAIL because its label was swapped in setup, and
        // btnNext runs the back step for the same reason.
        switch (v.getId()) {
            case R.id.btnBack:
                if (mode == MODE.CHANGE_EMAIL) {
                    runNextCallBack();
                } else {
                    runBackCallBack();
                }
                break;
            case R.id.btnNext:
                if (mode == MODE.CHANGE_EMAIL) {
                    runBackCallBack();
                } else {
                    runNextCallBack();
                }
                break;
            default:
                break;
        }
    }

    private void runNextCallBack() {

        if (isEmail()) {
            saveChanges();
            if (getDialog() != null) {
                dismiss();
            }

        } else {
            ToastUtils.show(getActivity(), R.string.err_input_not_email);
        }
    }

    /**
     * dismiss() also triggers onDismiss below, so the listener hears onBack and then onDismiss.
     */
    private void runBackCallBack() {
        if (mOnSetResult != null) {
            mOnSetResult.onBack();
        }
        if (getDialog() != null) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("email",
                email);
        outState.putString("default_email",
                default_email);
        outState.putString("pass", pass);
        outState.putString("mode", mode.name());
    }

    private void saveChanges() {
        // Rereads the field, which isEmail has just stored the same way.
        email = etEmail.getText().toString();
        if (mOnSetResult != null) {
            mOnSetResult.onNext(email, default_email, pass);
        }
    }

    private boolean isEmail() {
        // Stores the text in email as a side effect before matching.
        email = etEmail.getText().toString();
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnSetResult != null) {
            mOnSetResult.onBack();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnSetResult != null) {
            mOnSetResult.onDismiss();
        }
    }

    /**
     * onNext carries the entered address, the default address and the pass read from the intent;
     * onBack and onDismiss carry no data.
     */
    public interface OnSetResult {
        public void onNext(String email, String defaultEmail, String pass);

        public void onBack();

        public void onDismiss();
    }

    public enum MODE {
        CHANGE_EMAIL,
        SET_EMAIL
    }

}
