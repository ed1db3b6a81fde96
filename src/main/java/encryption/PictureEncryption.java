/*
 * Encrypts pictures into an album folder and decrypts them back out, all through one shared
 * Encryption object keyed at construction from Common.getKey. processPicture writes the encrypted
 * copy as the name plus ".pl", stores an encrypted thumbnail under the album's ".thumbs" folder
 * with the same name, and deletes the source. decryptPicture reverses that and removes both
 * encrypted files. Screen size and grid column counts are read once in the constructor and used
 * only for thumbnail sizing. The byte-array methods return content in memory for display without
 * writing a plain file.
 */
package encryption;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.obbemex.photoLocker.Common;
import com.obbemex.photoLocker.R;
import com.obbemex.photoLocker.ResultErrorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import library.FileUtils;
import library.PictureUtils;

import org.apache.commons.io.IOUtils;

public class PictureEncryption {

    /**
     * Created and keyed in the constructor; every encrypt, decrypt and byte method goes through
     * this one object.
     */
    private Encryption encryption;
    /**
     * Screen size and the landscape and portrait grid column counts, handed to
     * PictureUtils.convertThumbnails in createThumbnails.
     */
    private int width;
    private int height;
    private int landCol, potCol;

    public PictureEncryption(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        landCol = context.getResources().getInteger(R.integer.grid_col_num_land);
        potCol = context.getResources().getInteger(R.integer.grid_col_num_potrait);

        try {
            encryption = new Encryption();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        try {
            encryption.setKey(Common.getKey(context));
        } catch (ResultErrorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole array through encryption in memory, so large input can raise
     * OutOfMemoryError; a failure is printed and reaches the caller as a new ResultErrorException.
     */
    public byte[] getEncryptedBytes(byte[] bytes) throws OutOfMemoryError, ResultErrorException {
        try {
            return encryption.getEncryptedBytesFromByte(bytes);
        } catch (ResultErrorException e) {
            e.printStackTrace();
            throw new ResultErrorException();
        }
    }

    /**
     * Reads the whole source into memory and shrinks it with PictureUtils.convertThumbnails using
     * the stored screen size and column counts. It then encrypts the result and writes it to dst.
     * Returns false when reading or converting throws one of the caught exceptions.
     */
    private boolean createThumbnails(File src, String dst) {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(src, "r");
            // The buffer is sized from the file length, so the file must fit in an int-sized
            // array.
            byte[] b = new byte[(int) f.length()];

            f.read(b);
            f.close();

            byte[] tempBytes = PictureUtils.convertThumbnails(b, width, height, landCol, potCol);
            try {
                tempBytes = encryption.getEncryptedBytesFromByte(tempBytes);
                FileUtils.writeToFile(dst, tempBytes);

            } catch (ResultErrorException e) {
                e.printStackTrace();
            }
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            // Covers the paths where an exception is thrown before the explicit close above.
            IOUtils.closeQuietly(f);
        }
        return false;
    }

    /**
     * Same call as decrypt except for the cipher mode. Any exception becomes a
     * false return.
     */
    private boolean encrypt(String pathSrc, String pathDst) {

        boolean isSuccess = true;
        try {
            encryption.crypt(pathSrc, pathDst, Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }


    /**
     * Returns false instead of throwing when crypt fails in decrypt mode.
     */
    private boolean decrypt(String pathSrc, String pathDst) {

        boolean isSuccess = true;
        try {
            encryption.crypt(pathSrc, pathDst, Cipher.DECRYPT_MODE);
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Decrypts pathSrc into pathAlbum under the same file name, then renames the output to a
     * unique name built from FileUtils.getFileNameWithoutExt and returns that path. The encrypted
     * source is left in place. For pathAlbum "/sdcard/Pictures" and a source named "cat.jpg.pl",
     * the decrypted file is first written as "/sdcard/Pictures/cat.jpg.pl". If decryption succeeds
     * but no output file exists, the source path is returned.
     */
    public String decryptPictureToFolder(String pathAlbum, String pathSrc) throws ResultErrorException {
        File f = new File(pathSrc);
        if (!f.exists()) throw new ResultErrorException();

        String fileName = f.getName();
        String src = f.getAbsolutePath();
        String dst = pathAlbum + "/" + fileName;

        if (decrypt(src, dst)) {

            File outFile = new File(dst);
            if (outFile.exists()) {
                String newFilePath = outFile.getParent() + "/" + FileUtils.getFileNameWithoutExt(outFile.getName());
                newFilePath = FileUtils.getUniqueFileName(newFilePath);
                outFile.renameTo(new File(newFilePath));
                return newFilePath;
            }

        } else {
            // A failed decrypt surfaces as an exception here, whereas decryptPicture returns
            // false.
            throw new ResultErrorException();
        }
        return src;
    }

    /**
     * Same decrypt-and-rename as decryptPictureToFolder, but on success the encrypted source and
     * its thumbnail are deleted and only a boolean is returned; on failure both stay.
     */
    public boolean decryptPicture(String pathAlbum, String pathSrc) {
        File f = new File(pathSrc);
        String fileName = f.getName();
        String src = f.getAbsolutePath();
        String dst = pathAlbum + "/" + fileName;
        // Matches the layout processPicture creates: the thumbnail sits in ".thumbs" beside the
        // encrypted file under the same name.
        String dstThu = f.getParent() + "/.thumbs/" + fileName;
        if (decrypt(src, dst)) {
            f.delete();
            File fThum = new File(dstThu);
            if (fThum.exists()) fThum.delete();

            File outFile = new File(dst);
            if (outFile.exists()) {
                String newFilePath = outFile.getParent() + "/" + FileUtils.getFileNameWithoutExt(outFile.getName());
                newFilePath = FileUtils.getUniqueFileName(newFilePath);
                outFile.renameTo(new File(newFilePath));
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the whole file and returns the bytes that encryption produces from it, writing nothing
     * to disk.
     */
    public byte[] getDecryptedBitmapBytes(String path) throws Exception {
        byte[] bytes = PictureUtils.getBytesFromFile(new File(path));
        return encryption.getEncryptedBytesFromByte(bytes);
    }

    public Bitmap getDecryptedBitmap(String path) throws Exception {
        byte[] bytes = PictureUtils.getBytesFromFile(new File(path));
        byte[] decBytes = encryption.getEncryptedBytesFromByte(bytes);
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(decBytes, 0, decBytes.length);
    }

    /**
     * Encrypts pathSrc into pathAlbum, adds its encrypted thumbnail, then deletes the source.
     * Returns false and keeps the source if encryption fails or anything throws.
     */
    public boolean processPicture(String pathAlbum, String pathSrc) {

        File f = new File(pathSrc);
        String fileName = f.getName();
        String src = f.getAbsolutePath();
        String dst, dstThu;
        try {
            // The unique name is used for both the picture and its thumbnail. For example, a
            // source "cat.jpg" gives "<album>/cat.jpg.pl" and "<album>/.thumbs/cat.jpg.pl" when
            // the helper leaves the name unchanged.
            fileName = FileUtils.getUniqueFileName(pathAlbum, fileName, ".pl");
            dst = pathAlbum + "/" + fileName + ".pl";
            dstThu = pathAlbum + "/.thumbs/" + fileName + ".pl";
            if (encrypt(src, dst)) {
                // The thumbnail result is not checked; the source is deleted once the main
                // encrypted copy exists.
                createThumbnails(f, dstThu);
                f.delete();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the MediaStore image row whose _ID equals id and returns the number of rows the
     * resolver reports deleted.
     */
    public int removeFileFromStorageAndDatabase(ContentResolver cr, String id) {
        // a null id matches no row
        if (id == null) return 0;
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The id is bound to the "?" placeholder through the selection arguments rather than
        // concatenated into the clause.
        String where = MediaStore.Images.Media._ID + " = ?";
        return cr.delete(imagesUri, where, new String[]{id});
    }
}
