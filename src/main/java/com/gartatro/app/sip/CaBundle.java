package com.gartatro.app.sip;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/** Writes the system CA roots as a PEM bundle for the SIP TLS transport. A bundle
 *  younger than a week and newer than the OS build is reused. On failure the
 *  previous bundle's path is returned if one exists, otherwise null. */
public final class CaBundle {
    private static final long MAX_AGE_MS = 604800000L;
    private static final String TAG = "GartatroSip";

    public static final CaBundle INSTANCE = new CaBundle();

    private CaBundle() {
    }

    public final String ensure(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // The no-backup directory keeps the bundle out of device backups. It is rebuilt per device
        // from that device's own store.
        File file = new File(context.getNoBackupFilesDir(), "sip-cacerts.pem");
        // Reuse the bundle only while it is non-empty, under a week old, and written after the
        // current OS build time. A system update can change the roots, so it forces a rewrite.
        if (file.exists() && file.length() > 0 && System.currentTimeMillis() - file.lastModified() < MAX_AGE_MS && file.lastModified() > Build.TIME) {
            return file.getAbsolutePath();
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null);
            StringBuilder sb = new StringBuilder();
            int count = 0;
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only the preinstalled system roots are written. User-added CAs are skipped.
                if (alias.startsWith("system:")) {
                    Certificate certificate = keyStore.getCertificate(alias);
                    X509Certificate x509Certificate = certificate instanceof X509Certificate ? (X509Certificate) certificate : null;
                    if (x509Certificate != null) {
                        sb.append("-----BEGIN CERTIFICATE-----\n");
                        // Base64.DEFAULT wraps lines and ends with a newline.
                        // That newline lets the END marker start on its own line.
                        sb.append(Base64.encodeToString(x509Certificate.getEncoded(), Base64.DEFAULT));
                        sb.append("-----END CERTIFICATE-----\n");
                        count++;
                    }
                }
            }
            // Write to a sibling temp file and then rename it. A crash mid-write then cannot leave
            // a truncated bundle at the final path.
            File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
            FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
            try {
                fileOutputStream.write(sb.toString().getBytes(kotlin.text.Charsets.UTF_8));
            } catch (Throwable th) {
                kotlin.io.CloseableKt.closeFinally(fileOutputStream, th);
                throw th;
            }
            fileOutputStream.close();
            // The result of the rename is not checked. The path is returned even if the rename did
            // not happen.
            tmpFile.renameTo(file);
            Log.i(TAG, "CA bundle: " + count + " system roots");
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "CA bundle failed", e);
            // A stale bundle is still better than none, so an older file's path is returned when
            // one exists.
            return file.exists() ? file.getAbsolutePath() : null;
        }
    }
}
