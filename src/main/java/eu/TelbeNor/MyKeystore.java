/*
 * Provides process-wide AES-GCM encryption with a key kept in the Android keystore under the alias
 * "pwd", creating that key on first use. getInstance builds the singleton, whose init loads or
 * generates the key. Encrypt stores the IV it used so that GetIv can return it for a later
 * Decrypt. All failures are logged and come back as null.
 */
package eu.TelbeNor;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class MyKeystore
{
    private static final String aliasPwd = "pwd";
    private KeyStore keyStore = null;
    private SecretKey pwdKey = null;

    /**
     * Holds the IV of the latest Encrypt call only; each new encryption overwrites it.
     */
    private byte[] iv;

    private  static MyKeystore instance = null;

    private MyKeystore()
    {
        init();
    }

    /**
     * Synchronized, so concurrent first calls create and initialise just one instance.
     */
    public synchronized static MyKeystore getInstance()
    {
        if(instance == null)
            instance = new MyKeystore();

        return instance;
    }

    private void init()
    {
        try
        {
            if (keyStore == null)
            {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                Log.d("MyKeystore", "KEYSTORE INIT");
            }

            // A missing entry for the alias returns null, which triggers key generation.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(aliasPwd, null);
            if (secretKeyEntry == null)
            {
                generateSecKey();
                Log.d("MyKeystore", "SECRET KEY GENERATED");
            }
            else
            {
                pwdKey = secretKeyEntry.getSecretKey();
                Log.d("MyKeystore", "SECRET KEY FOUND");
            }

        } catch (Exception e)
        {
            // On failure pwdKey stays null, so Encrypt and Decrypt then return null.
            Log.d("MyKeystore init ERROR", e.getMessage());
        }
    }

    private void generateSecKey()
    {
        try
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // GCM with no padding; the key can only encrypt and decrypt and never leaves the
            // keystore.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(aliasPwd,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();
            keyGenerator.init(keyGenParameterSpec);
            pwdKey = keyGenerator.generateKey();

        } catch (Exception e)
        {
            Log.d("MyKeystore generateSecKey ERROR", e.getMessage());
        }
    }

    public byte[] Encrypt(byte[] decryptedData)
    {
        if (pwdKey != null)
        {
            try
            {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, pwdKey);
                // The cipher picks a fresh IV during init, and it must be read before the next
                // call replaces it.
                iv = cipher.getIV();

                // GCM appends its 16-byte authentication tag, so 10 bytes of input produce 26
                // bytes of output.
                return cipher.doFinal(decryptedData);

            } catch (Exception e)
            {
                Log.d("MyKeystore Encrypt ERROR", e.getMessage());
            }
        }
        return null;
    }
    public byte[] Decrypt(byte[] encryptedData, byte[] iv)
    {
        if (pwdKey != null)
        {
            try
            {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

                // A 128-bit tag length matches the tag that Encrypt appends; a wrong IV or changed
                // data fails the tag check.
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, pwdKey, spec);

                return cipher.doFinal(encryptedData);
            } catch (Exception ex)
            {
                // Any failure, including a failed tag check, is logged and yields null.
                Log.d("MyKeystore Decrypt ERROR", "Msg:" +  ex);
            }
        }
        return null;
    }

    public byte[] GetIv()
    {
        return iv;
    }
}
