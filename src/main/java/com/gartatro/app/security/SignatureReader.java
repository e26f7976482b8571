/*
 * Computes the SHA-256 fingerprint of the app's first signing certificate as lowercase hex. sha256
 * reads the signers through signatures, takes the first one and hashes its bytes in digest. If
 * there is no signer or any step throws, sha256 returns null instead of an exception.
 */
package com.gartatro.app.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class SignatureReader {
    public static final SignatureReader INSTANCE;

    private SignatureReader() {
    }

    /**
     * Static bridge that lets the lambda in digest reach the private hexByte.
     */
    public static CharSequence formatHexByte(byte b) {
        return hexByte(b);
    }

    // Lowercase hex of the SHA-256 digest, without separators.
    private final String digest(byte[] bytes) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        // Uses no separator, prefix or postfix, and limit -1 means no truncation, so the "..." is
        // never used. A 32-byte hash gives 64 characters.
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", b -> formatHexByte(b));
    }

    private static final CharSequence hexByte(byte value) {
        // For a byte, %x prints the unsigned value: -1 gives "ff" and 10 gives "0a".
        return String.format("%02x", value);
    }

    private final List<Signature> signatures(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        Signature[] signers;
        // From Android P on, signers come from SigningInfo. Older versions use GET_SIGNATURES. A
        // null array becomes an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            signers = info != null ? info.getApkContentsSigners() : null;
            if (signers != null) {
                return ArraysKt.toList(signers);
            } else {
                return CollectionsKt.emptyList();
            }
        } else {
            signers = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (signers != null) {
                return ArraysKt.toList(signers);
            } else {
                return CollectionsKt.emptyList();
            }
        }
    }

    public final String sha256(Context context) {
        try {
            // Only the first signer is hashed. An empty list yields null.
            Signature signature = CollectionsKt.firstOrNull(this.signatures(context));
            if (signature != null) {
                return this.digest(signature.toByteArray());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    static {
        INSTANCE = new SignatureReader();
    }
}
