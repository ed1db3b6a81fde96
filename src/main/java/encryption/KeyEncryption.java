/*
 * Holds one fixed AES key in CTR mode and uses it to encrypt and decrypt short strings. The key is
 * derived at construction from constants, by the same SHA-1 hash and 16-byte cut as
 * Encryption.generateKey. getKeyInString exposes the key in Base64, and the string methods return
 * null instead of throwing.
 */
package encryption;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import library.Arrays2;
import library.Base64;

public class KeyEncryption {

	private Cipher cipher;
	private SecretKey key;
	private IvParameterSpec ivspec;
	private final static String Salt = "SALT_PLACEHOLDER";
	public final static String userEmail = "owner@mail.example";
	private final static String password = "PASSWORD_PLACEHOLDER";
	private final static String iv = "fedcbwad98188383";
	private final static String ENCRYPT_MODE = "AES/CTR/NoPadding";
	private final static String PROVIDER = "BC";

	public KeyEncryption() throws NoSuchAlgorithmException, NoSuchPaddingException {
		try {
			// Asks for the BC provider by name. If it is missing, the exception is only printed
			// and cipher and ivspec stay null, so later string calls fail inside their catch
			// blocks and return null.
			cipher = javax.crypto.Cipher.getInstance(ENCRYPT_MODE, PROVIDER);
			ivspec = new IvParameterSpec(iv.getBytes());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} 
		setKey(generateKey());
	}

	private void setKey(String key) {
		this.key = new SecretKeySpec(Base64.decode(key), ENCRYPT_MODE);
	}

	private String generateKey(){
		byte keySpec[] = null;
		MessageDigest sha = null;
		try {
			keySpec = (Salt + userEmail + password).getBytes("UTF-8");
			sha = MessageDigest.getInstance("SHA-1");
			Log.d("ENC", sha.getProvider().getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the try block failed, sha or keySpec is still null and this line throws, which aborts
		// the constructor.
		return Base64.encodeToString(Arrays2.copyOf(sha.digest(keySpec),16), false);
	}

	public String getKeyInString(){
		// Encodes the raw key bytes with the same Base64 call that generateKey uses.
		return Base64.encodeToString(key.getEncoded(), false);
	}

	public String encryptString(String text) {
		String code = null;
		if (null == text || text.length()==0) {
			 return code;
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
			code = android.util.Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	public String decryptString(String code){
		String text = null;
		if (null == code || code.length()==0) {
			return text;
		}
		byte[] encryptedBytes = android.util.Base64.decode(code, 0);
		byte[] decryptedBytes;
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
			decryptedBytes = cipher.doFinal(encryptedBytes);
			text = new String(decryptedBytes, "UTF-8");
		} catch (Exception e) {
			// failures yield null
		}
		return text;
	}

}
