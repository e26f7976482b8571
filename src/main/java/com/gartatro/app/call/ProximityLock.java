/*
 * Turns the screen off through a proximity wake lock while something is near the sensor during a
 * call. update() is the only public path that acquires: it takes the lock when active and near,
 * releases it otherwise, and does nothing on devices without that wake lock level. The lock object
 * is created once and reused, and release() may also be called directly.
 */
package com.gartatro.app.call;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public final class ProximityLock {
   @Deprecated
   public static final String TAG = "AcmeCall";
   @Deprecated
   public static final long MAX_MS = 7200000L;
   private static final Companion Companion = new Companion(null);
   private final PowerManager pm;
   private final boolean supported;
   private PowerManager.WakeLock wl;

   public ProximityLock(Context context) {
      this.pm = context.getApplicationContext().getSystemService(PowerManager.class);
      // Checked once here; when false, update() ignores every call, which also keeps acquire()
      // from touching a null pm.
      this.supported = this.pm != null && this.pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
   }

   private final void acquire() {
      if (!this.getHeld()) {
         try {
            PowerManager.WakeLock lock = this.wl;
            if (lock == null) {
               lock = this.pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "acme:proximity");
               // Not reference-counted, so a single release() frees it however many times acquire
               // ran.
               lock.setReferenceCounted(false);
               this.wl = lock;
            }

            lock.acquire(MAX_MS);
         } catch (Exception e) {
            Log.w(TAG, "proximity lock failed: " + e.getMessage());
         }

      }
   }

   public final boolean getHeld() {
      PowerManager.WakeLock lock = this.wl;
      return lock != null && lock.isHeld();
   }

   public final void update(boolean active, boolean near) {
      if (this.supported) {
         if (active && near) {
            this.acquire();
         } else {
            this.release();
         }
      }

   }

   public final void release() {
      PowerManager.WakeLock w = this.wl;
      if (w != null && w.isHeld()) {
         try {
            // The flag keeps the screen off until the nearby object moves away rather than turning
            // it on at once; any failure here is swallowed.
            w.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
         } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
         }
      }

   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
