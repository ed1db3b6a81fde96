/*
 * Runs a fresh-install reset for a LoginScreen off the main thread, behind a non-cancelable,
 * indeterminate progress dialog and with screen orientation locked. onPreExecute locks orientation
 * and shows the dialog. doInBackground calls startUpHandler.newInstallation and then initialize.
 * onPostExecute unlocks orientation, opens the setup screen and dismisses the dialog.
 */
package async;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.obbemex.photoLocker.LoginScreen;
import com.obbemex.photoLocker.R;

import util.Utils;

public class CleanDefaultFolderAsync extends AsyncTask<Void, Void, Boolean> {
	private final LoginScreen activity;
	private ProgressDialog pd;
	public CleanDefaultFolderAsync(LoginScreen activity){
		this.activity = activity;
		pd = new ProgressDialog(activity);
		setupProgressDialog();
	}
	
	private void setupProgressDialog(){
		pd.setCancelable(false);
		pd.setTitle(R.string.recovery_setup);
		pd.setIndeterminate(true);
		pd.setMessage(activity.getString(R.string.processing));
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Utils.Orientation.lockOrientation(activity);
		if(pd != null) pd.show();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try{
			// An exception from either call returns false, but onPostExecute opens the setup
			// screen whatever the result.
			activity.startUpHandler.newInstallation();
			activity.initialize();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Utils.Orientation.unlockOrientation(activity);
		activity.startSetupScreen();
		if(pd != null) pd.dismiss();
	}
}
