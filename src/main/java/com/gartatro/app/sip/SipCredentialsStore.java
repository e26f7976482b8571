/*
 * Keeps three secrets (the credentials JSON, the line refresh JSON and a refresh token) in a
 * private preferences file, each sealed with AES-GCM under one Keystore key created on first use.
 * put encrypts and get decrypts, and the public synchronized methods reach the preferences only
 * through them or direct removals, so calls on one instance run one at a time. A value that can
 * never decrypt is removed, while any other read failure yields null and keeps it. Saving a null
 * or empty line token or refresh token removes that entry instead of encrypting it.
 */
package com.gartatro.app.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores SIP secrets in shared preferences, encrypted with AES-GCM under an
 *  Android Keystore key. Each value is stored as Base64 of IV followed by the
 *  ciphertext. */
public final class SipCredentialsStore {
    @Deprecated
    public static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * get splits stored bytes at this offset, so it must equal the length of the IV that put reads
     * from the cipher.
     */
    @Deprecated
    public static final int IV_BYTES = 12;
    /**
     * Alias of the single Keystore key that key() loads or creates; every stored entry can only be
     * read with it.
     */
    @Deprecated
    public static final String KEY_ALIAS = "gartatro_sip_v1";
    @Deprecated
    public static final String KEY_CREDS = "creds";
    @Deprecated
    public static final String KEY_LINE = "line";
    @Deprecated
    public static final String KEY_REFRESH = "refresh";
    @Deprecated
    public static final String PREFS = "gartatro_sip_secure";
    @Deprecated
    public static final String TAG = "GartatroSip";
    /**
     * Tag length in bits, so each ciphertext is 16 bytes longer than its plaintext.
     */
    @Deprecated
    public static final int TAG_BITS = 128;
    @Deprecated
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final Companion Companion = new Companion(null);
    private final SharedPreferences prefs;

    public SipCredentialsStore(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // Uses the application context, so the store does not keep an Activity alive.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private final String get(String key) {
        String stored = this.prefs.getString(key, null);
        // A missing entry returns null without touching the Keystore.
        if (stored == null) {
            return null;
        }
        try {
            // Decoded with NO_WRAP, as put encodes it. The first 12 bytes are the IV, and the rest
            // is the ciphertext plus the 128-bit tag.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            // Example: a 5-byte secret is stored as 12 IV bytes plus 5 plus 16 tag bytes, which is
            // 33 bytes, so doFinal reads 21 bytes starting at offset 12.
            byte[] plain = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            return new String(plain, kotlin.text.Charsets.UTF_8);
        } catch (Exception e) {
            // A bad tag, an invalidated or unrecoverable key, or undecodable Base64 cannot succeed
            // on retry, so the entry is dropped. A stored value shorter than 12 bytes also lands
            // here through IllegalArgumentException from GCMParameterSpec.
            if (isPermanent(e)) {
                Log.w(TAG, "stored SIP secret unreadable; cleared (" + e.getClass().getSimpleName() + ")");
                this.prefs.edit().remove(key).apply();
                return null;
            }
            Log.w(TAG, "stored SIP secret not readable now (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    private final boolean isPermanent(Exception e) {
        return (e instanceof AEADBadTagException) || (e instanceof KeyPermanentlyInvalidatedException) || (e instanceof UnrecoverableKeyException) || (e instanceof IllegalArgumentException);
    }

    /**
     * Returns the key under KEY_ALIAS. When nothing usable is there, including a non-secret entry
     * under that alias, it generates a new key with the same alias.
     */
    private final SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        Key key = keyStore.getKey(KEY_ALIAS, null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
        // The key is AES-256 for GCM with no padding.
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return keyGenerator.generateKey();
    }

    private final void put(String key, String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is supplied, so the cipher picks a fresh one, which is read back and stored.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] bytes = value.getBytes(kotlin.text.Charsets.UTF_8);
            byte[] sealed = cipher.doFinal(bytes);
            // Layout is the IV followed by the ciphertext with its tag, the split that get undoes.
            byte[] data = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, data, iv.length, sealed.length);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the value for the next get.
            this.prefs.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (Throwable th) {
            // Any failure, including checked Keystore exceptions, reaches the caller of save
            // unchanged. Unlike get, put never swallows errors.
            throw sneakyThrow(th);
        }
    }

    /**
     * Removes every entry in this preferences file but leaves the Keystore key, so later saves
     * reuse it.
     */
    public final synchronized void clear() {
        this.prefs.edit().clear().apply();
    }

    public final synchronized SipCredentials load() {
        String json = get(KEY_CREDS);
        Object obj = null;
        if (json != null) {
            Object result;
            try {
                result = SipCredentials.Companion.fromJson(json);
            } catch (Throwable th) {
                result = kotlin.ResultKt.createFailure(th);
            }
            // A parse failure counts as no credentials: load returns null and the stored value
            // stays.
            obj = result instanceof kotlin.Result.Failure ? null : result;
        }
        return (SipCredentials) obj;
    }

    public final synchronized LineRefresh loadLine() {
        String json = get(KEY_LINE);
        Object obj = null;
        if (json != null) {
            Object result;
            try {
                result = LineRefresh.Companion.fromJson(json);
            } catch (Throwable th) {
                result = kotlin.ResultKt.createFailure(th);
            }
            // As in load, JSON that fails to parse yields null without removing the entry.
            obj = result instanceof kotlin.Result.Failure ? null : result;
        }
        return (LineRefresh) obj;
    }

    public final synchronized String refreshToken() {
        return get(KEY_REFRESH);
    }

    public final synchronized void save(SipCredentials credentials) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(credentials, "credentials");
        put(KEY_CREDS, credentials.toJson());
    }

    public final synchronized void saveLine(LineRefresh line) {
        // A line with an empty token counts as no line, so its entry is removed rather than
        // encrypted.
        if (line == null || line.getToken().length() == 0) {
            this.prefs.edit().remove(KEY_LINE).apply();
        } else {
            put(KEY_LINE, line.toJson());
        }
    }

    public final synchronized void saveRefreshToken(String token) {
        // An empty token removes the stored one, so a later refreshToken call returns null.
        if (token == null || token.length() == 0) {
            this.prefs.edit().remove(KEY_REFRESH).apply();
        } else {
            put(KEY_REFRESH, token);
        }
    }

    /** Rethrows {@code thrown} unchanged without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable leaves unwrapped, and the declared
        // RuntimeException is never actually returned.
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
