/*
 * Encrypts and decrypts byte buffers with AES-GCM, keyed from the SHA-1 digest of a text key, and
 * keeps the switches and keys in step with the default shared preferences. start loads every
 * stored value through onSharedPreferenceChanged and registers for later changes. The voice,
 * message and key setters write back to preferences, and the voice and message setters return
 * early when the value is unchanged. The encryption and decryption keys each get their own digest
 * and cipher object, and encrypt and decrypt lock on this instance while they reinitialise and run
 * that cipher. Changes in the effective voice state are reported to the observer.
 */
package com.norvivex.flex.service.managers.e2e;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvivex.flex.Settings;

import java.security.MessageDigest;
import java.util.Arrays;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

public class EncryptionManagerImpl implements EncryptionManager, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Length in bytes of the GCM authentication tag appended to each ciphertext; it matches the
     * 96-bit tag size passed to AEADParameters.
     */
    public static final int TAG_SIZE = 12;

    public final IEncryptionObserver mObserver;
    public SharedPreferences preferences;

    public boolean mEncryption;
    public String encryptionKey;
    public String decryptionKey;
    public boolean mVoiceEncryption;
    public boolean mMessageEncryption;

    /**
     * When true, isVoiceEncryptionEnabled reports false whatever the other switches say;
     * setInEmergencyChannel changes it without notifying the observer.
     */
    public boolean mInEmergencyChannel;
    public GCMBlockCipher mEncryptCipher;
    public GCMBlockCipher mDecryptCipher;
    /**
     * SHA-1 digests (20 bytes) of the text keys; the first 16 bytes become the AES key and bytes 4
     * to 18 the nonce.
     */
    public byte[] encryptionKeyDigest;
    public byte[] decryptionKeyDigest;

    public EncryptionManagerImpl(IEncryptionObserver observer) {
        mObserver = observer;
    }

    public void setInEmergencyChannel(boolean inEmergencyChannel) {
        mInEmergencyChannel = inEmergencyChannel;
    }

    @Override
    public void setEncryption(boolean encEnabled) {
        mEncryption = encEnabled;
    }

    @Override
    public boolean isEncryptionEnabled() {
        // Needs encryptionKey to have been set first, by start or setEncryptionKey; an empty key
        // counts as off even when mEncryption is true.
        return (mEncryption && !encryptionKey.isEmpty());
    }

    public void setVoiceEncryption(boolean enabled) {
        // Returning on an unchanged value skips the preferences write and the listener callback
        // that would call this method again.
        if (enabled == mVoiceEncryption)
            return;
        // Captures the effective state, which also depends on the master switch, the emergency
        // flag and the key, so the observer hears only when that combined state flips; with
        // mEncryption false, for example, toggling mVoiceEncryption never notifies.
        boolean lastEnabled = isVoiceEncryptionEnabled();
        mVoiceEncryption = enabled;

        // Requires start to have set preferences.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Settings.Companion.getPREF_ENC_PTT(), mVoiceEncryption);
        editor.apply();

        // Since the new effective state differs from lastEnabled here, !lastEnabled is that new
        // state.
        if (isVoiceEncryptionEnabled() != lastEnabled)
            mObserver.onVoiceEncryptionChanged(!lastEnabled);
    }

    public boolean isVoiceEncryptionEnabled() {
        return (mEncryption && mVoiceEncryption
                && !mInEmergencyChannel
                && !encryptionKey.isEmpty());
    }

    @Override
    public void setMessageEncryption(boolean enabled) {
        // As in setVoiceEncryption, an unchanged value skips the write; no observer is told about
        // message encryption changes.
        if (enabled == mMessageEncryption)
            return;

        mMessageEncryption = enabled;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Settings.Companion.getPREF_ENC_MSG(), mMessageEncryption);
        editor.apply();
    }

    @Override
    public boolean isMessageEncryptionEnabled() {
        return (mEncryption && mMessageEncryption && !encryptionKey.isEmpty());
    }

    @Override
    public void setDecryptionKey(String decryptionKey) {
        this.decryptionKey = decryptionKey;
        try {
            // SHA-1 always yields 20 bytes, enough for the 16-byte key and the nonce slice that
            // ends at byte 18.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.reset();
            messageDigest.update(this.decryptionKey.getBytes("UTF-8"));
            decryptionKeyDigest = messageDigest.digest();
        } catch (Exception e) {
            // If hashing or encoding fails, the digest becomes a new 20-byte array, which keeps
            // the lengths that decrypt slices from.
            decryptionKeyDigest = new byte[20];
        }
        // preferences is null before start, so a key set earlier is kept in memory only.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("dec_word", this.decryptionKey);
            editor.apply();
        }
        // A new cipher object for each key; decrypt initialises it with the key and nonce on every
        // call.
        mDecryptCipher = new GCMBlockCipher(new AESFastEngine());
    }

    @Override
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.reset();
            messageDigest.update(this.encryptionKey.getBytes("UTF-8"));
            encryptionKeyDigest = messageDigest.digest();
        } catch (Exception e) {
            encryptionKeyDigest = new byte[20];
        }
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("enc_word", this.encryptionKey);
            editor.apply();
        }
        mEncryptCipher = new GCMBlockCipher(new AESFastEngine());
    }

    @Override
    public String getEncryptionKey() {
        return encryptionKey;
    }

    @Override
    public String getDecryptionKey() {
        return decryptionKey;
    }

    public void toggleVoiceEncryption() {
        setVoiceEncryption(!mVoiceEncryption);
    }

    @Override
    public byte[] encrypt(byte[] buffer, int size) {
        // The lock covers init, processing and doFinal together, because the shared cipher object
        // holds state between those calls.
        synchronized (this) {
            GCMBlockCipher cipher = mEncryptCipher;
            byte[] digest = encryptionKeyDigest;

            // GCM ciphertext is as long as the plaintext, plus the 12-byte tag, so 100 input bytes
            // give a 112-byte result.
            byte[] output = new byte[size + TAG_SIZE];

            try {
                KeyParameter key = new KeyParameter(Arrays.copyOf(digest, 16));
                AEADParameters parameters = new AEADParameters(key, 96, Arrays.copyOfRange(digest, 4, 19));
                cipher.init(true, parameters);
                // processBytes may hold back part of the data; doFinal writes that remainder and
                // then the tag, starting at offset length.
                int length = cipher.processBytes(buffer, 0, size, output, 0);
                cipher.doFinal(output, length);
            } catch (InvalidCipherTextException ice) {
                ice.printStackTrace();
            }
            return output;
        }
    }

    @Override
    public byte[] decrypt(byte[] buffer, int size) {
        synchronized (this) {
            GCMBlockCipher cipher = mDecryptCipher;
            byte[] digest = decryptionKeyDigest;

            // Input shorter than a tag cannot contain one, so an empty array is returned, the same
            // result as a failed tag check.
            if (size < TAG_SIZE)
                return new byte[0];

            // Sized to the whole buffer, which covers the size minus 12 plaintext bytes that GCM
            // decryption writes.
            byte[] output = new byte[buffer.length];
            try {
                KeyParameter key = new KeyParameter(Arrays.copyOf(digest, 16));
                AEADParameters parameters = new AEADParameters(key, 96, Arrays.copyOfRange(digest, 4, 19));
                cipher.init(false, parameters);
                int length = cipher.processBytes(buffer, 0, size, output, 0);
                cipher.doFinal(output, length);
            } catch (InvalidCipherTextException ice) {
                return new byte[0];
            }
            // Drops the room reserved for the tag: a size of 112 gives 100 plaintext bytes.
            return Arrays.copyOf(output, size - TAG_SIZE);
        }
    }

    public void stop() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void start(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Passing one of the watched keys makes the listener load all four stored values once at
        // startup.
        onSharedPreferenceChanged(preferences, "dec_word");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any one of the four watched keys reloads all of them; missing entries read as an empty
        // key or false.
        if ("dec_word".equals(key) || "enc_word".equals(key)
                || Settings.Companion.getPREF_ENC_MSG().equals(key)
                || Settings.Companion.getPREF_ENC_PTT().equals(key)) {
            // Keys are set before the switches, so the isVoiceEncryptionEnabled calls inside
            // setVoiceEncryption read a loaded key.
            setDecryptionKey(sharedPreferences.getString("dec_word", ""));
            setEncryptionKey(sharedPreferences.getString("enc_word", ""));
            setVoiceEncryption(sharedPreferences.getBoolean(Settings.Companion.getPREF_ENC_PTT(), false));
            setMessageEncryption(sharedPreferences.getBoolean(Settings.Companion.getPREF_ENC_MSG(), false));
        }
    }
}
