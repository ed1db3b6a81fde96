package com.obbemex.photoLocker;

import android.content.Context;

import encryption.Encryption;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import library.ToastUtils;

import util.AppConfiguration;

public class Login {
	private Encryption enc;

	private String encryptedPass;

	private String encryptedEmail;

	private static Login login;

	private Context mContext;

	// Indexes of the password and email fields in the encrypted config line.
	private static final int PASSWORD = 0;

	private static final int EMAIL = 1;

	private static final String DEFAULT_CONFIG_PATH = AppConfiguration.IMAGE_CONFIG_PATH;

	// Strips leading zeros so passwords compare equal with or without them
	private static final String REQEX_FORMAT_STARTING_ZERO = "^0+(?!$)";

	public AppConfiguration appConfig;

	/**
	 * Returns the shared Login instance, creating it if needed.
	 * 
	 * @param mContext
	 * @return Login
	 */
	public static Login getLoginInstance(Context mContext) {
		if (login == null){
			login = new Login(mContext);
		}

		return login;
	}
	
	public static Login reinit(Context mContext) {
	    login = new Login(mContext);
	    return login;
	}

	public Login(Context mContext) {
		this.mContext = mContext.getApplicationContext();
		inits();
		setPasswordAndRecoveryEmail();
	}

	/**
	 * Reloads the default config and encryption key.
	 * 
	 * @throws ResultErrorException
	 */
	public void reinits() throws ResultErrorException {
		inits();
	}

	public AppConfiguration getAppConfig() {
		return appConfig;
	}

	/**
	 * Change the appconfig files path for the Login object.
	 * 
	 * @param configPath
	 */
	public void resetConfigPath(String configPath) {
		appConfig = new AppConfiguration(configPath);
		setPasswordAndRecoveryEmail();
	}

	private void inits() {
		appConfig = new AppConfiguration(DEFAULT_CONFIG_PATH);
		try {
			enc = new Encryption();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		setEncryptionKey();
	}

	private void setEncryptionKey() {
		try {
			enc.setKey(Common.getKey(mContext));
		} catch (ResultErrorException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Sets a new password string to the config.
	 * 
	 * @param password
	 * @return boolean
	 */
	public boolean changePassword(String password) {
		String encfield = null;
		boolean saved = false;
		try {
			encfield = enc.encryptString(password);
		} catch (ResultErrorException e) {
			e.printStackTrace();
		}
		if (encfield != null) {
			this.encryptedPass = encfield;
			saved = appConfig.saveAppConfig(encryptedPass, encryptedEmail);
		}
		return saved;
	}

	/**
	 * Sets a new recovery email to the config
	 * 
	 * @param email
	 * @return boolean
	 */
	public boolean changeRecoveryEmail(String email) {
		String encfield = null;
		boolean saved = false;
		try {
			encfield = enc.encryptString(email);
		} catch (ResultErrorException e) {
			e.printStackTrace();
		}
		if (encfield != null) {
			this.encryptedEmail = encfield;
			saved = appConfig.saveAppConfig(encryptedPass, encryptedEmail);
		}
		return saved;
	}

	private void setPasswordAndRecoveryEmail() {
		if (appConfig.isConfigValid()) {
			String[] strings = getEncryptedAppConfigFieldTokens();

			if (strings != null) {
				encryptedPass = strings[PASSWORD];
				encryptedEmail = strings[EMAIL];
			}
		}
	}

	private String[] getEncryptedAppConfigFieldTokens() {
		String config = null;

		try {
			config = appConfig.getAppConfiguration();
		} catch (AppConfiguration.ConfigNotFoundException e) {
			e.printStackTrace();
		}
		String split[] = null;

		if (config != null) {
			// File exists split all line into two parts.
			split = config.split(" ");
		} else {
			ToastUtils.log("Config file does not exists");
		}
		return split;
	}

	/**
	 * Gets recovery email
	 * 
	 * @return String
	 * @throws ResultErrorException
	 */
	public String getRecoveryEmail() throws ResultErrorException {
		return getDecryptedField(encryptedEmail);
	}

	/**
	 * Gets the password
	 * 
	 * @return String
	 * @throws ResultErrorException
	 */
	public String getPassword() throws ResultErrorException {
		return getDecryptedField(encryptedPass);
	}

	/**
	 * Decrypts the given fields
	 * 
	 * @param field
	 * @return String
	 * @throws ResultErrorException
	 */
	private String getDecryptedField(String field)
			throws ResultErrorException {
		if (field == null || field.length() == 0) {
			throw new ResultErrorException();
		} else {
			return enc.decryptString(field);
		}
	}

	/**
	 * Given a password we check if it matches the one thats already encrypted.
	 * 
	 * @param pass
	 * @return boolean
	 */
	public boolean isMatchEx(String pass) {
		String tmppassword;
		boolean isMatch = false;
		try {
			tmppassword = getDecryptedField(encryptedPass);

			tmppassword = getStringWithoutPrefixZero(tmppassword);

			if (tmppassword.equals(getStringWithoutPrefixZero(pass))) {
				isMatch = true;
			}

		} catch (ResultErrorException e) {
			e.printStackTrace();
		}
		return isMatch;
	}

	/**
	 * Return string with no leading zeros, leaving only one zero IF the string
	 * is zero.
	 * 
	 * @param s
	 * @return String
	 */
	private String getStringWithoutPrefixZero(String s) {
		return s.replaceFirst(REQEX_FORMAT_STARTING_ZERO, "");
	}

}
