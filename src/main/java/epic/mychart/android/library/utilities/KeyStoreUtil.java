package epic.mychart.android.library.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

/**
 * A class containing helper functions for adding and removing keys from the AndroidKeyStore.
 */
public class KeyStoreUtil {

    /**
     * Provider name of the platform keystore. It is used both as the KeyStore type and as the
     * generator provider.
     */
    private static final String KEYSTORE_TYPE = "AndroidKeyStore";

    private static KeyStore _keyStore;
    private static KeyGenerator _keyGenerator;
    private static KeyPairGenerator _keyPairGenerator;

    /**
     * Creates an instance of the AndroidKeyStore.
     * @return An instance of the AndroidKeyStore
     */
    public static KeyStore getKeyStore() {
       // The cached instance is returned unloaded. Every method here calls load(null) before
       // querying it.
       if (_keyStore != null) {
           return _keyStore;
       }
       try {
           _keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
       } catch (KeyStoreException keyStoreException) {
           // Checked keystore failures become unchecked RuntimeExceptions throughout this class.
           throw new RuntimeException("Failed to get instance of KeyStore", keyStoreException);
       }
       return _keyStore;
    }

    /**
     * Creates an instance of the KeyGenerator for ANDROID_KEY_STORE
     * @return The key generator
     */
    private static KeyGenerator getKeyGenerator() {
        if (_keyGenerator != null) {
            return _keyGenerator;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                _keyGenerator = KeyGenerator.getInstance("AES", KEYSTORE_TYPE);
            } else {
                _keyGenerator = KeyGenerator.getInstance("AES", KEYSTORE_TYPE);
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException exception) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", exception);
        }
        return _keyGenerator;
    }

    /**
     * Creates an instance of the KeyPairGenerator for ANDROID_KEY_STORE
     * @return The keypair generator
     */
    private static KeyPairGenerator getKeyPairGenerator() {
        if (_keyPairGenerator != null) {
            return _keyPairGenerator;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                _keyPairGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE_TYPE);
            } else {
                _keyPairGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE_TYPE);
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException exception) {
            throw new RuntimeException("Failed to get an instance of KeyPairGenerator", exception);
        }
        return _keyPairGenerator;
    }

    /**
     * Creates a secret key in the android keystore.
     *
     * @param keyAlias             the alias of the key to create
     * @param useUserAuthRequired  If false, will not require user authentication to use the key
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void createKey(String keyAlias, boolean useUserAuthRequired) {
        try {
            _keyStore = getKeyStore();
            // AndroidKeyStore must be loaded before any alias query. Loading again is harmless.
            _keyStore.load(null);

            // Idempotent: an existing alias returns at once, even if it was created with different
            // authentication settings.
            if (_keyStore.containsAlias(keyAlias)) {
                return;
            }

            _keyGenerator = getKeyGenerator();

            // We have to branch for the API version in order to use the builder functions in the correct SDK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // AES key usable only with CBC and PKCS7 padding, and only for encrypt and
                // decrypt. Ciphers using it must match these settings.
                KeyGenParameterSpec.Builder builder = (new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                if (useUserAuthRequired) {
                    builder.setUserAuthenticationRequired(true);
                }

                // From API 24 the key is invalidated by new biometric enrollment exactly when user
                // authentication is required.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(useUserAuthRequired);
                }

                _keyGenerator.init(builder.build());

                // Below API 23 this method creates no key and raises no error.
                _keyGenerator.generateKey();
            }

        } catch (IOException | CertificateException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | KeyStoreException e) {
            throw new RuntimeException("Failed to create key " + keyAlias, e);
        }
    }

    /**
     * Creates a keypair in the android keystore.
     *
     * @param keyAlias       The name of the keypair we are looking for
     * @param invalidateByBiometricEnrollment  This key will be invalidated when the user enrolls a fingerprint.
     * @param context        The context
     */
    public static void createKeyPair(String keyAlias, boolean invalidateByBiometricEnrollment, Context context) {
        try {
            _keyStore = getKeyStore();
            _keyStore.load(null);

            // Idempotent like createKey: an existing pair is kept unchanged.
            if (_keyStore.containsAlias(keyAlias)) {
                return;
            }

            _keyPairGenerator = getKeyPairGenerator();

            // We have to branch for the API version in order to use the builder functions in the correct SDK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // RSA 2048 with OAEP and SHA-256 or SHA-512 digests. ECB is the mode name used for
                // single-block RSA.
                KeyGenParameterSpec.Builder builder = (new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)).setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setKeySize(2048);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(invalidateByBiometricEnrollment);
                }

                _keyPairGenerator.initialize(builder.build());

                _keyPairGenerator.generateKeyPair();

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {

                Calendar keyStartDate = Calendar.getInstance();
                Date start = keyStartDate.getTime();
                Calendar keyValidationDate = Calendar.getInstance();
                keyValidationDate.add(Calendar.YEAR, 100);
                Date end = keyValidationDate.getTime();

                KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setKeySize(2048)
                        .setSubject(new X500Principal("CN=" + keyAlias))
                        .setSerialNumber(BigInteger.valueOf(Math.abs(keyAlias.hashCode())))
                        .setStartDate(start)
                        .setEndDate(end)
                        .build();

                _keyPairGenerator.initialize(keyPairGeneratorSpec);

                _keyPairGenerator.generateKeyPair();
            }
        } catch (IOException | CertificateException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | KeyStoreException e) {
            throw new RuntimeException("Failed to create keypair " + keyAlias, e);
        }
    }

    /**
     * Removes an entry from the AndroidKeyStore
     * @param entryName The name of the key, or keypair, to remove.
     * @throws RuntimeException When the entry is not possible to be removed.
     */
    public static void removeKey(String entryName) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            keyStore.load(null);

            keyStore.deleteEntry(entryName);

        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException |
                IOException e) {
            throw new RuntimeException("Failed to remove key " + entryName, e);
        }
    }

    /**
     * Creates the cipher used to encrypt/decrypt with RSA.
     * @return The cipher
     * @throws NoSuchPaddingException   If the padding is not available
     * @throws NoSuchAlgorithmException If the algorithm is not available
     */
    private static Cipher getCipherForKeyPair() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // Must match how the pair was generated: OAEP for pairs made on API 23 and later, PKCS1
        // below that. Both encrypt and decrypt obtain their cipher here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        }
        return Cipher.getInstance("RSA/ECB/PKCS1Padding");
    }

    /**
     * Attempts to encrypt bytes with a keypair from the AndroidKeyStore
     * @param keyAlias      The name of the keypair
     * @param encryptBytes  The bytes to be encrypted
     * @return              The encrypted bytes
     */
    public static byte[] encryptWithKeyPair(String keyAlias, byte[] encryptBytes) {
        try {
            Cipher cipher = getCipherForKeyPair();
            // One RSA block limits the input: with a 2048-bit key and OAEP SHA-256 at most 256 -
            // 2*32 - 2 = 190 bytes, or 245 bytes with PKCS1. Larger input fails in doFinal.
            PublicKey publicKey = getPublicKey(keyAlias);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // These OAEP parameters define the ciphertext format, so decryption must use
                // matching ones.
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            }

            return cipher.doFinal(encryptBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
                | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            throw new RuntimeException("Unable to encrypt using " + keyAlias + " public key", e);
        }
    }

    /**
     * Attempts to decrypt bytes with a keypair from the AndroidKeyStore
     * @param keyAlias      The name of the keypair
     * @param decryptBytes  The bytes to be decrypted
     * @return              The decrypted bytes, or null if the keypair does not exist
     */
    public static byte[] decryptWithKeyPair(String keyAlias, byte[] decryptBytes) {
        try {
            Cipher cipher = getCipherForKeyPair();
            KeyStore keyStore = getKeyStore();
            keyStore.load(null);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);

            // A missing alias returns null rather than throwing.
            if (privateKeyEntry == null) {
                return null;
            }

            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            return cipher.doFinal(decryptBytes);
        }
        catch (UnrecoverableEntryException | BadPaddingException | NoSuchAlgorithmException |
            CertificateException | KeyStoreException | InvalidKeyException |
                NoSuchPaddingException | IOException | IllegalBlockSizeException e) {
            throw new RuntimeException("Unable to decrypt using " + keyAlias + " private key", e);
        }
    }

    /**
     * Gets the public key from the given keyAlias
     * @param keyAlias The alias for the public key we want to get
     * @return The public key
     */
    public static PublicKey getPublicKey(String keyAlias) {
        try {
            PublicKey publicKey;
            KeyStore keyStore = getKeyStore();

            keyStore.load(null);
            Certificate certificate = keyStore.getCertificate(keyAlias);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Rebuilds the key from the certificate's X.509 encoding through the default RSA
            // KeyFactory rather than using the keystore's own key object.
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(certificate.getPublicKey().getEncoded()));
            return publicKey;

        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeySpecException
                | KeyStoreException e) {
            throw new RuntimeException("Failed to access public key for " + keyAlias, e);
        }
    }
}
