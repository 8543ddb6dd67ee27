// Stand-in for Android's device key store, which Android installs in every app process and
// Robolectric lacks: a JCA provider named "AndroidKeyStore" whose KeyStore keeps secret keys
// in memory by alias and whose AES KeyGenerator stores each key under its spec's alias.
// The cipher work stays with the JDK.
package eu.TelbeNor.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider
{
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn()
    {
        super(NAME, "1.0", "in-memory stand-in for the Android key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs the provider, in place of one an earlier class loader installed. */
    public static void install()
    {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi
    {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
        {
            SecretKey key = keys.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            return keys.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            keys.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException("encoded keys are not kept");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            throw new UnsupportedOperationException("certificates are not kept");
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            // Always null here, whereas Android's key store returns the stored chain for a
            // key-pair alias.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            // Null here, whereas Android's key store gives the date the entry was created.
            return null;
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize()
        {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
            throw new UnsupportedOperationException("the keys stay in memory");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi
    {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random)
        {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random)
        {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        /**
         * Returns a plain JDK key whose getEncoded exposes the key bytes, whereas Android key
         * store keys return null there. The spec's purposes, block modes, paddings and
         * randomized-encryption rule are also never enforced when a Cipher uses this key.
         */
        @Override
        protected SecretKey engineGenerateKey()
        {
            try
            {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                jdk.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = jdk.generateKey();
                keys.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
