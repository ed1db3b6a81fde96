/*
 * Collects a numeric PIN from a keypad of ten digit buttons, a backspace and an OK button, shown
 * either as a MaterialDialog or as a view embedded in a layout. Each tap appends to or trims
 * currInput and mirrors it into tvDisplay, and OK hands the displayed text to onFinalize. In
 * VERIFY_MODE the text is checked against Login and the result goes to the OnSetPassword listener.
 * In the other modes the PIN must be typed twice and match before setPassword is called and the
 * dialog dismissed. The listener comes from a setter or, failing that, from the host activity in
 * onAttach.
 */
package fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.photoLocker.Login;
import com.obbemex.photoLocker.R;

import library.ToastUtils;

import util.MDialogHelper;

public class PasswordDialog extends DialogFragment implements OnClickListener{
	
	/**
	 * Chooses the flow onFinalize follows: VERIFY_MODE checks an existing PIN, while SET_PASS and
	 * CHANGE_PASS both ask for the PIN twice, and SET_PASS also finishes the host activity on
	 * success.
	 */
	public static enum MODE{
		SET_PASS,
		CHANGE_PASS,
		VERIFY_MODE		
	}
	
	private View mView;
	private OnSetPassword mOnSetPasswordListener;
	private Button  btnOne, 
					btnTwo, 
					btnThree, 
					btnFour, 
					btnFive, 
					btnSix, 
					btnSeven, 
					btnEight,
					btnNine, 
					btnZero, 
					btnChangeEmail,
					btnOk;
	private TextView 	tvDisplay, 
						tvInstruct;
	
	private ImageButton btnBack; 
	/**
	 * Digits typed so far; onClick appends to it, back trims it and resetPass clears it.
	 */
	private String currInput 	= ""; 
	/**
	 * Once currInput holds 8 characters, further digit taps only shake the display, while back and
	 * OK still work.
	 */
	private final int MAX_INPUT = 8;
	private Vibrator vibrator;
	private Animation shake;
	/**
	 * First entry and its repeat in the two-step set or change flow, compared by isConfirmPass.
	 */
	private String pass, confirmPass;
	/**
	 * False while the first entry is awaited, true while the repeat is awaited.
	 */
	private boolean isReconfirm = false;
	private MODE mode = MODE.CHANGE_PASS;
	/**
	 * Passed unchanged to setStatus(dialog, isMatch, r) after each verify attempt.
	 */
	private Runnable r = null;
	
	public PasswordDialog() {
	}
	
	public PasswordDialog(MODE mode){
		this.mode = mode;
	}
	
	public PasswordDialog(MODE mode, Runnable r){
		this.mode = mode;
		this.r    = r;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0); // NO_TITLE fails: MaterialDialog sets its content when built
	}
	
	public void setOnSetPasswordListener(OnSetPassword mOnSetPasswordListener){
		this.mOnSetPasswordListener = mOnSetPasswordListener;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		// The mode is stored by its enum name so onCreateView or onCreateDialog can restore it
		// with MODE.valueOf when the fragment is recreated.
		outState.putString("mode", mode.name());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(savedInstanceState != null){
			mode = MODE.valueOf(savedInstanceState.getString("mode"));
		}
		
		// Builds the keypad here only when the fragment is embedded; in dialog mode onCreateDialog
		// builds it and supplies it as the dialog's custom view.
		if( !getShowsDialog() ){
			mView = inflater.inflate(R.layout.dialog_password_change,null);
			com.norbsoft.typefacehelper.TypefaceHelper.typeface(mView);
			setup();
			return mView;	
		}
		return null;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if(savedInstanceState != null){
			mode = MODE.valueOf(savedInstanceState.getString("mode"));
		}
		
		mView = LayoutInflater.from( getActivity()).inflate(R.layout.dialog_password_change,null);
		com.norbsoft.typefacehelper.TypefaceHelper.typeface(mView);
		setup();
		MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
		// The keypad layout becomes the MaterialDialog's custom view, and false leaves it
		// unwrapped by a scroll view.
		builder.customView(mView, false);
		return builder.build();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		super.onAttach(activity);
		
		// A listener set beforehand through a setter takes precedence; otherwise the activity must
		// implement OnSetPassword or attaching fails.
		if(mOnSetPasswordListener == null){
			try{
				mOnSetPasswordListener = (OnSetPassword)activity;
			}catch(ClassCastException ex){
				throw new ClassCastException(activity.toString() + " must implement OnSetPassword");
			}	
		}
	}
	
	/**
	 * Must run after mView is inflated, because every click handler later relies on tvDisplay,
	 * shake and vibrator being set here.
	 */
	private void setup(){
		shake 		= AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		tvDisplay 	= (TextView)mView.findViewById(R.id.password);
		btnOne 		= (Button)mView.findViewById(R.id.button_one);
		btnTwo 		= (Button)mView.findViewById(R.id.button_two);
		btnThree 	= (Button)mView.findViewById(R.id.button_three);
		btnFour 	= (Button)mView.findViewById(R.id.button_four);
		btnFive 	= (Button)mView.findViewById(R.id.button_five);
		btnSix 		= (Button)mView.findViewById(R.id.button_six);
		btnSeven 	= (Button)mView.findViewById(R.id.button_seven);
		btnEight 	= (Button)mView.findViewById(R.id.button_eight);
		btnNine 	= (Button)mView.findViewById(R.id.button_nine);
		btnZero 	= (Button)mView.findViewById(R.id.button_zero);
		btnOk 		= (Button)mView.findViewById(R.id.button_ok);
		btnBack 	= (ImageButton)mView.findViewById(R.id.button_back);
		tvInstruct  = (TextView)mView.findViewById(R.id.tvInstruct);
		btnBack.setOnClickListener(this); 
		
		registerListener(new Button[]{	btnOne, 
										btnTwo, 
										btnThree, 
										btnFour, 
										btnFive, 
										btnSix, 
										btnSeven, 
										btnEight,
										btnNine, 
										btnZero ,
										btnOk });
		
		vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		// Only verify mode shows the enter-PIN prompt and wires the change-email button; in other
		// modes btnChangeEmail stays null, so setChangeEmailVisibility does nothing.
		if(mode == MODE.VERIFY_MODE){
			tvInstruct.setText( R.string.msg_pls_enter_pin );
			btnChangeEmail = (Button)mView.findViewById(R.id.button_change_email);
			if(btnChangeEmail != null){
				btnChangeEmail.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mOnSetPasswordListener.onChangeEmailRecently();	
					}
				});
			}
		}
	}
	
	public void setChangeEmailVisibility(boolean isVisible){
		if(btnChangeEmail != null){
			// INVISIBLE hides the button but keeps its space in the layout.
			btnChangeEmail.setVisibility(isVisible? View.VISIBLE:View.INVISIBLE);
		}
	}
	
	public void setInstruction(String text){
		if(tvInstruct!=null){
			tvInstruct.setText(text);
		}
	}
	
	private void registerListener(Button[] btns){
		for(Button btn:btns){
			btn.setOnClickListener(this);
		}
	}
	
	/**
	 * Checked before a digit is appended, so input stops at exactly 8 characters.
	 */
	private boolean isLengthExceeded(){
		return currInput.length() >= MAX_INPUT;
	}
	
	/**
	 * Callbacks to the host: onDismiss on cancel, setPassword with the confirmed PIN, both
	 * setStatus overloads after a verify attempt, and onChangeEmailRecently from the change-email
	 * button.
	 */
	public interface OnSetPassword{
		void onDismiss();
		void setPassword(String pass);
		void setStatus(DialogFragment dialog, boolean isMatch, Runnable r); 
		void setStatus(boolean isMatch);
		void onChangeEmailRecently();
	}
	
	public void setResultListener(OnSetPassword mOnClickResult){
		this.mOnSetPasswordListener = mOnClickResult;
	}
	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Only a cancel reports onDismiss; the dismiss() after a successful set does not pass
		// through onCancel.
		if(mOnSetPasswordListener != null){
			mOnSetPasswordListener.onDismiss();
		}
	}
	
	
	private void setDisplay(String result){
		tvDisplay.setText(result);
	}
	
	private void onExceed(){
		tvDisplay.startAnimation(shake);
	}
	
	public void onFinalize(){
		// Reads the display, which setDisplay keeps equal to currInput after every tap.
		String sPass = tvDisplay.getText().toString();
		// The set and change flows reject PINs shorter than 4 digits: "123" shows the length error
		// and keeps the input, while verify mode accepts any length.
		if(mode!= MODE.VERIFY_MODE && sPass.length() < 4){ 
			ToastUtils.show(getActivity(), R.string.err_password_length ); 
		}else if(mode == MODE.VERIFY_MODE){
			Login login = Login.getLoginInstance(getActivity());
			// Without a listener a verify attempt does nothing, not even a reset.
			if(mOnSetPasswordListener != null){
				if(login.isMatchEx(sPass)){
					mOnSetPasswordListener.setStatus(true);
					mOnSetPasswordListener.setStatus(this, true, r);
				}else{
					mOnSetPasswordListener.setStatus(false);
					mOnSetPasswordListener.setStatus(this, false, r);
					// A wrong PIN clears the whole entry so the user can try again.
					reset();
				}
			}
		}else{
			// The first pass stores the PIN and clears the display to ask for it again.
			if(!isReconfirm){
				pass 		= tvDisplay.getText().toString();
				isReconfirm = true;                            
				tvInstruct.setText( R.string.msg_re_enter_pin );
				resetPass();
			}else{
				confirmPass = tvDisplay.getText().toString();
				// A first entry of "1234" repeated as "1234" saves and dismisses; a repeat of
				// "1243" drops both entries and starts over from the first.
				if( isConfirmPass() ){
					ToastUtils.show(getActivity(), R.string.msg_password_change_successfully );
					if(mOnSetPasswordListener != null){ mOnSetPasswordListener.setPassword(pass); }
					dismiss();
					
					// Only the initial set flow closes the host activity as well.
					if(mode == MODE.SET_PASS){
						getActivity().finish();
					}
					
				}else{
					isReconfirm = false;
					resetPass();
					tvInstruct.setText(R.string.msg_enter_pin);
					ToastUtils.show(getActivity(), R.string.err_wrong_password);
				}
			}
		}
	}
	
	/**
	 * Clears only the typed digits and keeps pass and isReconfirm, which the second-entry step
	 * needs.
	 */
	private void resetPass(){
		tvDisplay.setText("");
		currInput = "";
	}
	
	/**
	 * Also forgets the stored first entry and goes back to waiting for it.
	 */
	public void reset(){
		resetPass();
		pass 		= "";
		confirmPass = "";
		isReconfirm = false;
	}
	
	public boolean isConfirmPass(){
		return pass.equals(confirmPass);
	}
	
	@Override
	public void onClick(View v) {
		// At the limit, digit taps only shake the display and skip the vibration; back and OK are
		// still handled below.
		if( isLengthExceeded() && (v.getId()!=R.id.button_back && v.getId()!= R.id.button_ok ) ){
			onExceed();
		}else{
			vibrator.vibrate( 30 );
			switch( v.getId() )
			{
				case R.id.button_one:
					// String concatenation appends the digit as a character, so "12" + 3 gives
					// "123".
					currInput = currInput + 1;
					break;
					
				case R.id.button_two:
					currInput = currInput + 2;
					break;
					
				case R.id.button_three:
					currInput = currInput + 3;
					break;
					
				case R.id.button_four:
					currInput = currInput + 4;
					break;
										
				case R.id.button_five:
					currInput = currInput + 5;
					break;
					
				case R.id.button_six:
					currInput = currInput + 6;
					break;	
					
				case R.id.button_seven:
					currInput = currInput + 7;
					break;
					
				case R.id.button_eight:
					currInput = currInput + 8;
					break;
					
				case R.id.button_nine:
					currInput = currInput + 9;
					break;
					
				case R.id.button_back:
					back();
					break;
				
				case R.id.button_zero:
					currInput = currInput + 0;
					break;
				
				// OK hands off to onFinalize and skips the display refresh, since it adds no
				// digit.
				case R.id.button_ok:
					onFinalize();
					return;
			}
			
			// Back also reaches this line, so a deleted digit disappears from the display.
			setDisplay(currInput);
		}
	}
	
	private void back(){
		// Backspace on empty input does nothing; otherwise it drops the last digit, so "123"
		// becomes "12".
		if(currInput.length()>0){
			StringBuffer sb = new StringBuffer(currInput);
			currInput = sb.deleteCharAt(currInput.length()-1).toString();
		}
	}
}
