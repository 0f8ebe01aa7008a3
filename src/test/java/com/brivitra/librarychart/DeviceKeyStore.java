/*
 * Fakes the device key store for tests by registering a security provider that keeps every
 * generated key in one static map from alias to an AES SecretKey or an RSA KeyPair. PairGenerator
 * and SecretGenerator take a KeyGenParameterSpec, have the JDK's SunRsaSign or SunJCE provider
 * make the key, and record it under the spec's alias. Store reads the same map, handing out
 * private keys wrapped in DevicePrivateKey and public keys inside a minimal certificate.
 * OaepCipher unwraps DevicePrivateKey and hands the work to a SunJCE OAEP cipher. install() must
 * run before the code under test asks for the store.
 */
package com.brivitra.librarychart;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * The device's key store ("AndroidKeyStore"), which Robolectric does not have: the keys and key
 * pairs the app asks for, made from its key specs and kept in memory for the run.
 */
final class DeviceKeyStore extends java.security.Provider
{
    /** Alias to a SecretKey or a KeyPair. */
    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    /**
     * The JCA creates each service from the class name given here by reflection, which is why
     * Store, PairGenerator, SecretGenerator and OaepCipher are public static classes with
     * no-argument constructors.
     */
    private DeviceKeyStore()
    {
        super("AndroidKeyStore", "1.0", "The device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", PairGenerator.class.getName());
        put("KeyGenerator.AES", SecretGenerator.class.getName());
        put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", OaepCipher.class.getName());
        // The SupportedKeyClasses attribute lets a Cipher that picks its provider at init time
        // choose this cipher when handed a DevicePrivateKey.
        put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding SupportedKeyClasses", DevicePrivateKey.class.getName());
    }

    /** A device with an empty key store. */
    static void install()
    {
        // Emptied before the provider check, so a second install in the same JVM keeps the
        // provider already registered but drops the keys of earlier tests.
        KEYS.clear();
        if (Security.getProvider("AndroidKeyStore") == null)
        {
            Security.addProvider(new DeviceKeyStore());
        }
    }

    public static final class Store extends KeyStoreSpi
    {
        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            // An unknown alias gives null; a pair alias gives its private key wrapped, so its
            // encoded form can't be read; a secret alias gives the SecretKey itself.
            Object key = KEYS.get(alias);
            return key instanceof KeyPair ? new DevicePrivateKey(((KeyPair) key).getPrivate()) : (Key) key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            Certificate certificate = engineGetCertificate(alias);
            // A chain of exactly one certificate for key pairs; secret keys and unknown aliases
            // have no chain.
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            Object key = KEYS.get(alias);
            return key instanceof KeyPair ? new PublicKeyCertificate(((KeyPair) key).getPublic()) : null;
        }

        /** Entries need no password, as on the device. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
        {
            // PrivateKeyEntry requires the first certificate's public key algorithm to match the
            // private key's; both report "RSA" because DevicePrivateKey passes getAlgorithm
            // through.
            Object key = KEYS.get(alias);
            if (key instanceof KeyPair)
            {
                return new KeyStore.PrivateKeyEntry(new DevicePrivateKey(((KeyPair) key).getPrivate()), engineGetCertificateChain(alias));
            }
            // The protection parameter is ignored for both kinds of entry.
            return key == null ? null : new KeyStore.SecretKeyEntry((SecretKey) key);
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            // The date is the time of this call, not when the key was made.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            // Entries are added only by PairGenerator and SecretGenerator.
            throw new UnsupportedOperationException("Keys are made in the key store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException("Keys are made in the key store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            throw new UnsupportedOperationException("Keys are made in the key store");
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            // Removing an alias that isn't there does nothing.
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            // The ConcurrentHashMap's key set is weakly consistent, so enumerating it while keys
            // change does not throw.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize()
        {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            // Every entry is a key entry, so this is the same test as engineContainsAlias.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }

        /**
         * Nothing is written out; keys live only in KEYS until the next install().
         */
        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
        }

        /**
         * A no-op, so the KeyStore.load(null) call that must precede use succeeds without reading
         * anything.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }
    }

    public static final class PairGenerator extends KeyPairGeneratorSpi
    {
        /**
         * Set by initialize(spec, random), which must be called before generateKeyPair, as that
         * reads the size and alias from it.
         */
        private KeyGenParameterSpec _spec;

        @Override
        public void initialize(int keysize, SecureRandom random)
        {
            throw new UnsupportedOperationException("A KeyGenParameterSpec names the key");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("Not a KeyGenParameterSpec: " + params);
            }
            _spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair()
        {
            try
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // The spec's size when it has one; a spec without a size reports a non-positive
                // value, e.g. -1, which falls back to 2048 bits.
                generator.initialize(_spec.getKeySize() > 0 ? _spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                // Replaces any key already stored under the same alias.
                KEYS.put(_spec.getKeystoreAlias(), pair);
                return pair;
            }
            catch (java.security.GeneralSecurityException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class SecretGenerator extends KeyGeneratorSpi
    {
        private KeyGenParameterSpec _spec;

        @Override
        protected void engineInit(SecureRandom random)
        {
            throw new UnsupportedOperationException("A KeyGenParameterSpec names the key");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof KeyGenParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("Not a KeyGenParameterSpec: " + params);
            }
            _spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random)
        {
            throw new UnsupportedOperationException("A KeyGenParameterSpec names the key");
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            try
            {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                // Always 256 bits; the spec is used only for its alias.
                generator.init(256);
                SecretKey key = generator.generateKey();
                KEYS.put(_spec.getKeystoreAlias(), key);
                return key;
            }
            catch (java.security.GeneralSecurityException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A private key that stays in the key store: only the store's own cipher uses it, as on the
     * device. That cipher takes OAEP with SHA-256 to use MGF1 with SHA-1, as the device's does.
     */
    static final class DevicePrivateKey implements PrivateKey
    {
        /**
         * The real RSA private key; only OaepCipher reads it, by unwrapping.
         */
        private final PrivateKey _key;

        DevicePrivateKey(PrivateKey key)
        {
            _key = key;
        }

        @Override
        public String getAlgorithm()
        {
            return _key.getAlgorithm();
        }

        @Override
        public String getFormat()
        {
            // No format and no encoding, so the key material can't be exported through the Key
            // interface.
            return null;
        }

        @Override
        public byte[] getEncoded()
        {
            return null;
        }
    }

    public static final class OaepCipher extends CipherSpi
    {
        /**
         * A fresh SunJCE cipher is made on each engineInit, so the instance can be re-initialized
         * for another key or mode.
         */
        private Cipher _cipher;

        @Override
        protected void engineSetMode(String mode)
        {
        }

        @Override
        protected void engineSetPadding(String padding)
        {
        }

        @Override
        protected int engineGetBlockSize()
        {
            // Zero tells callers this is not a block cipher.
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen)
        {
            return _cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV()
        {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters()
        {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
        {
            try
            {
                // Passing a null spec makes the three-argument init use the default OAEP
                // parameters below.
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            }
            catch (InvalidAlgorithmParameterException e)
            {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
        {
            try
            {
                // OAEPPadding without named digests, so the OAEPParameterSpec passed to init
                // decides the hash and MGF1 settings.
                _cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
            }
            catch (java.security.GeneralSecurityException e)
            {
                throw new IllegalStateException(e);
            }
            // A DevicePrivateKey is unwrapped to the key SunJCE can use; public keys and other
            // keys pass through unchanged.
            Key real = key instanceof DevicePrivateKey ? ((DevicePrivateKey) key)._key : key;
            // A spec given by the caller replaces the default entirely, so encryption and
            // decryption must agree on the same parameters for the result to decrypt.
            _cipher.init(opmode, real, params != null ? params : new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        {
            // Only AlgorithmParameterSpec is accepted, so callers must pass an OAEPParameterSpec
            // or nothing.
            throw new UnsupportedOperationException("Parameters are given as a spec");
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
        {
            // All update and doFinal calls go straight to the inner cipher, which must already
            // exist from an engineInit call.
            return _cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
        {
            return _cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
        {
            return _cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
        {
            return _cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }

    /** Carries a key pair's public key, as the key store's self-signed certificate does. */
    private static final class PublicKeyCertificate extends Certificate
    {
        private final PublicKey _publicKey;

        PublicKeyCertificate(PublicKey publicKey)
        {
            // Reports the type "X.509" so it can sit in a PrivateKeyEntry chain, though it carries
            // only the public key.
            super("X.509");
            _publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded()
        {
            // The public key's own encoding, not an encoded certificate.
            return _publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key)
        {
        }

        @Override
        public void verify(PublicKey key, String sigProvider)
        {
        }

        @Override
        public String toString()
        {
            return "Certificate for " + _publicKey;
        }

        @Override
        public PublicKey getPublicKey()
        {
            return _publicKey;
        }
    }
}
