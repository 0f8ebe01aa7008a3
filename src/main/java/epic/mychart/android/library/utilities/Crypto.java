package epic.mychart.android.library.utilities;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    public static final byte[] iv = new byte[16];
    public static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

    /***
     * Encrypt a string using AES with a supplied key
     * @param plaintext The string to be encrypted
     * @param key The key to be used during encryption
     * @return The AES encrypted data, or null if encryption failed
     */
    @SuppressLint("TrulyRandom")
    public static String encrypt(String plaintext, SecretKey key) {
        if (StringUtil.isNullOrEmpty(plaintext)) {
            return "";
        }

        String ciphertext = null;

        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] ivbytes = cipher.doFinal(plaintext.getBytes(Constants.UTF_8_NAME));
            ciphertext = GenericUtil.encodeToString(ivbytes, ivbytes.length);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ciphertext;
    }

    /**
     * Encrypt a string using AES
     * @param plaintext The string to be encrypted
     * @param key The key to be used during encryption.  This is assumed to be in unhashed form
     * @return The AES encrypted data
     */
    public static String encrypt(String plaintext, byte[] key) {
        if (StringUtil.isNullOrEmpty(plaintext)) {
            return "";
        }
        String salted = "";

        try {
            salted = encrypt(plaintext, new SecretKeySpec(getKeyBytes(key), "AES"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return salted;
    }

    /**
     * Decrypts a string using AES and the given key
     * @param salted  The string to be decrypted
     * @param key The key to be used during encryption
     * @return The decrypted data
     */
    public static String decrypt(String salted, SecretKey key) {
        if (StringUtil.isNullOrEmpty(salted)) {
            return "";
        }

        String saltedbytes = null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] rawplain = cipher.doFinal(GenericUtil.decodeBase64String(salted));
            saltedbytes = new String(rawplain, Constants.UTF_8_NAME);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return saltedbytes;
    }

    /**
     * Handles three steps of decryption.
     * 1) decode the Base64 string to a byte array, 2) decrypt byte array with SCRAMBLE_KEY
     * 3) convert byte array to String.
     * @param encode Base64 string of the encoded text
     * @return String decoded text
     */
    public static String decrypt(String encode) {
        String original = "";

        if (StringUtil.isNullOrEmpty(encode)) {
            return "";
        }

        try {
            original = decrypt(encode, new SecretKeySpec(getKeyBytes(Secrets.SCRAMBLE_KEY), "AES"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return original;
    }

    private static byte[] getKeyBytes(byte[] key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = new byte[16];
        byte[] b1 = new byte[64];
        byte[] b2 = new byte[64];
        byte[] temp = ComputeHash(key);

        for (int i = 0; i < 64; i++) {
            b1[i] = 0x36;
            b2[i] = 0x5c;
            if (i < temp.length) {
                b1[i] ^= temp[i];
                b2[i] ^= temp[i];
            }
        }

        b1 = ComputeHash(b1);
        b2 = ComputeHash(b2);
        temp = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, temp, 0, b1.length);
        System.arraycopy(temp, 0, temp, b1.length, b2.length);
        System.arraycopy(temp, 0, keyBytes, 0, Math.min(temp.length, keyBytes.length));
        return keyBytes;
    }

    /**
     * A method that gets the SHA-1 digest of a byte array
     */
    public static byte[] ComputeHash(byte[] x) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest d;
        d = MessageDigest.getInstance("SHA-1");
        d.update(x, 0, x.length);
        return d.digest();
    }

}
