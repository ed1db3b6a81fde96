/*
 * Derives an AES key from an email address and fixed strings, then runs AES in CTR mode with one
 * fixed IV over image files, byte arrays and short strings. A caller passes the Base64 string from
 * generateKey to setKey before any other call. Each transform method reinitialises the one shared
 * cipher first, so no stream state carries over between calls. For images only a leading slice
 * passes through the cipher, so the output is the same size as the input.
 */
package encryption;

import android.util.Log;

import com.obbemex.photoLocker.ResultErrorException;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import library.Arrays2;
import library.Base64;

import org.apache.commons.io.IOUtils;

public class Encryption {

	private Cipher cipher;
	private SecretKey key;
	private IvParameterSpec ivspec;
	private final static String Salt = "SALT_PLACEHOLDER";
	private final static String password = "PASSWORD_PLACEHOLDER";
	private final static String iv = "fedcba9876543210";
	/**
	 * Length of the leading slice that goes through the cipher. For a 5000-byte input, bytes 0 to
	 * 2047 are transformed and bytes 2048 to 4999 are copied as they are.
	 */
	private final static int BYTES_TO_ENCRYPT = 2048;
	private final static String ENCRYPT_MODE = "AES/CTR/NoPadding";

	public Encryption() throws NoSuchAlgorithmException, NoSuchPaddingException  {
		cipher = Cipher.getInstance(ENCRYPT_MODE);
		Log.d("ENC", cipher.getProvider().getName());
		// The IV is the default-charset bytes of a 16-character string, which gives the 16-byte
		// block AES needs.
		ivspec = new IvParameterSpec(iv.getBytes());
	}

	public void setKey(String key) {
		// Expects the Base64 string from generateKey; decoding it gives 16 raw bytes, an AES-128
		// key.
		this.key = new SecretKeySpec(Base64.decode(key), ENCRYPT_MODE);
	}

	public static String generateKey(String userEmail) throws ResultErrorException {

		try {
			// Hashes the UTF-8 bytes of salt, email and password with SHA-1 (20 bytes) and keeps
			// the first 16, so the same email always yields the same key.
			byte keySpec[] = (Salt + userEmail + password).getBytes("UTF-8");
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			Log.d("ENC", sha.getProvider().getName());
			return Base64.encodeToString(Arrays2.copyOf(sha.digest(keySpec),16), false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Reached only when UTF-8 or SHA-1 is unavailable.
		throw new ResultErrorException();
	}

	/**
	 * Decrypts the source file and writes the result to a newly created file
	 * 
	 * @param src path of the file to crypt
	 * @param dest path of the new file, which must not exist yet
	 * @param cryptMode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws ResultErrorException
	 * @throws IOException
	 */
	public void crypt(String src, String dest, int cryptMode) throws InvalidAlgorithmParameterException, InvalidKeyException, ResultErrorException, IOException  {

		FileOutputStream out = null;
		try {
			
			cipher.init(cryptMode, key , ivspec);
			// Loads the whole source file and transforms its leading slice; that method
			// reinitialises the shared cipher itself.
			byte[] decreptedImageBytes = getCryptedBytesFromFile(src);
			File destFile = new File(dest);
			// createNewFile returns false when dest already exists, so an existing file is never
			// overwritten.
			if(!destFile.createNewFile()){
				throw new ResultErrorException("Unable to create a new file");
			}
			out = new FileOutputStream(destFile);
			out.write(decreptedImageBytes);
			out.flush();
			out.getFD().sync();
			out.close();
			// Clearing the reference after a successful close stops the finally block from closing
			// the stream again. After an exception, the finally block closes it quietly.
			out = null;

		} finally{
			IoUtils.closeSilently(out);
		}
	}

	/**
	 * Decrypts the file. Synchronized because all calls share one cipher.
	 * 
	 * @param src
	 *            the file path
	 * @return
	 * @throws OutOfMemoryError
	 * @throws ResultErrorException
	 */
	public synchronized byte[] getCryptedBytesFromFile(String src) throws OutOfMemoryError, ResultErrorException {

		RandomAccessFile inputFile = null;
		CipherInputStream cipherInStream = null;

		try {
			cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
			inputFile = new RandomAccessFile(src, "r");
			// The whole file is held in memory, so a very large file can raise the declared
			// OutOfMemoryError.
			byte[] imageBytes = new byte[(int) inputFile.length()];
			inputFile.read(imageBytes);
			inputFile.close();
			inputFile = null;
			// A 100-byte file gives byteToDecrypt 100 and byteLeftOver 0, so the tail copy is
			// skipped. An empty file gives an empty result.
			int byteToDecrypt = Math.min(imageBytes.length, BYTES_TO_ENCRYPT);
			int byteLeftOver = Math.max(imageBytes.length - byteToDecrypt, 0);
			byte[] bytesToEncrypt = new byte[byteToDecrypt];
			byte[] fullImageBytes = new byte[imageBytes.length];

			// Only the first BYTES_TO_ENCRYPT bytes go through the cipher;
			// the rest is copied unchanged
			System.arraycopy(imageBytes, 0, bytesToEncrypt, 0, byteToDecrypt);

			if (byteLeftOver > 0) {
				System.arraycopy(imageBytes, byteToDecrypt, fullImageBytes,
						byteToDecrypt, byteLeftOver);
			}

			cipherInStream = new CipherInputStream(new ByteArrayInputStream(
					bytesToEncrypt), cipher);

			int b;
			int i = 0;
			// CipherInputStream.read may return fewer bytes than requested. The loop keeps reading
			// at offset i until the slice is full or the stream ends.
			while (i < bytesToEncrypt.length && ((b = cipherInStream.read(bytesToEncrypt, i, bytesToEncrypt.length - i)) >= 0)) {
				i += b;
			}
			cipherInStream.close();
			cipherInStream = null;
			System.arraycopy(bytesToEncrypt, 0, fullImageBytes, 0,byteToDecrypt);
			return fullImageBytes;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			IOUtils.closeQuietly(inputFile);
			IOUtils.closeQuietly(cipherInStream);
		}
		// Reached after any caught key, IV or I/O failure; the finally block has already closed
		// whatever was open.
		throw new ResultErrorException();

	}

	public synchronized byte[] getEncryptedBytesFromByte(byte[] imageBytes) throws ResultErrorException {
		CipherInputStream cipherInStream = null;

		try {
			// This is the same slicing as getCryptedBytesFromFile in ENCRYPT_MODE. CTR XORs the
			// same keystream in either mode, so with the same key and IV the decrypt path restores
			// the original bytes.
			cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
			int byteToDecrypt = Math.min(imageBytes.length, BYTES_TO_ENCRYPT);
			int byteLeftOver = Math.max(imageBytes.length - byteToDecrypt, 0);
			byte[] bytesToEncrypt = new byte[byteToDecrypt];
			byte[] fullImageBytes = new byte[imageBytes.length];

			// Only the first BYTES_TO_ENCRYPT bytes go through the cipher;
			// the rest is copied unchanged
			System.arraycopy(imageBytes, 0, bytesToEncrypt, 0, byteToDecrypt);
			if (byteLeftOver > 0) {
				System.arraycopy(imageBytes, byteToDecrypt, fullImageBytes,byteToDecrypt, byteLeftOver);
			}
			cipherInStream = new CipherInputStream(new ByteArrayInputStream(bytesToEncrypt), cipher);
			int b;
			int i = 0;
			while (i < bytesToEncrypt.length && ((b = cipherInStream.read(bytesToEncrypt, i, bytesToEncrypt.length - i)) >= 0)) {
				i += b;
			}
			cipherInStream.close();
			cipherInStream = null;

			System.arraycopy(bytesToEncrypt, 0, fullImageBytes, 0,byteToDecrypt);
			return fullImageBytes;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			IOUtils.closeQuietly(cipherInStream);
		}

		throw new ResultErrorException();

	}

	/**
	 * Encrypt short text
	 * 
	 * @param text
	 *            - the text to be encrypted
	 * @return
	 * @throws ResultErrorException
	 */
	public String encryptString(String text) throws ResultErrorException {
		if (null == text || text.length()==0) {
			throw new ResultErrorException();
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
			// With NoPadding in CTR mode the ciphertext is as long as the UTF-8 input.
			// Base64.DEFAULT wraps long output and ends it with a newline.
			return android.util.Base64.encodeToString(cipher.doFinal(text
					.getBytes("UTF-8")), android.util.Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ResultErrorException();
		}
	}

	/**
	 * Decrypt short text
	 * 
	 * @param code
	 * @return
	 * @throws ResultErrorException
	 */
	public String decryptString(String code) throws ResultErrorException {
		if (null == code || code.length()==0) {
			throw new ResultErrorException();
		}
		// Decoding runs outside the try, so malformed Base64 surfaces as IllegalArgumentException
		// rather than ResultErrorException.
		byte[] encryptedBytes = android.util.Base64.decode(code, android.util.Base64.DEFAULT);
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
			return new String(cipher.doFinal(encryptedBytes), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ResultErrorException();
		}
	}

}
