/*
 * Hosts the Flutter UI and wires it to native call, standby and push code. configureFlutterEngine
 * attaches three plugins and an app-info channel to the engine's messenger, and
 * cleanUpFlutterEngine detaches them. onCreate and onNewIntent pass launch intents through
 * applyCallIntent, which forwards deep links and lets the window show over the lock screen while a
 * call is live. A single call-ended listener, added in onCreate and removed in onDestroy, clears
 * that lock-screen state once no live call remains.
 */
package com.gartatro.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.gartatro.app.call.CallCoordinator;
import com.gartatro.app.call.CallNotification;
import com.gartatro.app.push.PushPlugin;
import com.gartatro.app.push.PushSupport;
import com.gartatro.app.security.AppInfoChannel;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MainActivity extends FlutterActivity {
   private TelephonyPlugin telephony;
   private StandbyPlugin standby;
   private PushPlugin push;
   /**
    * Built on the first getValue(), so the coordinator is installed only when onCreate or a
    * listener first asks for it.
    */
   private final Lazy<CallCoordinator> coordinator = LazyKt.lazy(() -> createCoordinator(this));
   /**
    * Kept in one field so onDestroy removes the same function object that onCreate added; a fresh
    * lambda would not match in remove().
    */
   private final Function1<String, Unit> onCallEnded = callId -> handleCallEnded(this, callId);

   // Entry point for the lazy coordinator initializer.
   public static CallCoordinator createCoordinator(MainActivity activity) {
      return installCoordinator(activity);
   }

   private static final CallCoordinator installCoordinator(MainActivity activity) {
      return CallCoordinator.Companion.install(activity);
   }

   // Entry point for the call-ended listener.
   public static Unit handleCallEnded(MainActivity activity, String callId) {
      return releaseOverLock(activity, callId);
   }

   private final CallCoordinator getCoordinator() {
      return this.coordinator.getValue();
   }

   private static final Unit releaseOverLock(MainActivity activity, String callId) {
      // Another call may still be live when one ends; only when none is left does the window stop
      // showing over the lock screen.
      if (!activity.getCoordinator().hasLiveCall()) {
         activity.showOverLock(false);
      }

      return Unit.INSTANCE;
   }

   @Override
   public void configureFlutterEngine(FlutterEngine flutterEngine) {
      super.configureFlutterEngine(flutterEngine);
      BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
      AppInfoChannel.INSTANCE.register(messenger, this);
      // Plugin references are kept so cleanUpFlutterEngine can detach them and
      // onRequestPermissionsResult can consult telephony.
      this.telephony = TelephonyPlugin.Companion.attach(this, messenger);
      this.standby = StandbyPlugin.Companion.attach(this, messenger);
      this.push = PushPlugin.Companion.attach(this, messenger);
   }

   @Override
   public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
      // Each plugin is detached and its field cleared, so a later permission result falls through
      // to super instead of reaching a detached plugin.
      TelephonyPlugin telephony = this.telephony;
      if (telephony != null) {
         telephony.detach();
      }

      this.telephony = null;
      StandbyPlugin standby = this.standby;
      if (standby != null) {
         standby.detach();
      }

      this.standby = null;
      PushPlugin push = this.push;
      if (push != null) {
         push.detach();
      }

      this.push = null;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Reading the coordinator here installs it before the launch intent is checked against live
      // calls.
      this.getCoordinator().getEndListeners().add(this.onCallEnded);
      this.applyCallIntent(this.getIntent());
   }

   @Override
   public void onDestroy() {
      this.getCoordinator().getEndListeners().remove(this.onCallEnded);
      super.onDestroy();
   }

   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.applyCallIntent(intent);
   }

   private final void applyCallIntent(Intent intent) {
      if (intent != null) {
         String link = intent.getStringExtra("com.gartatro.app.extra.DEEP_LINK");
         if (link != null) {
            // The extra is removed before the link is offered, so a later pass over the same
            // Intent object does not offer the link again.
            intent.removeExtra("com.gartatro.app.extra.DEEP_LINK");
            PushSupport.INSTANCE.offerLink(link);
         }
      }

      // Showing over the lock screen needs both an intent that isTrustedFromCall accepts and a
      // live call; a null intent still reaches this check unchanged.
      if (CallNotification.INSTANCE.isTrustedFromCall(intent) && this.getCoordinator().hasLiveCall()) {
         this.showOverLock(true);
      }

   }

   private final void showOverLock(boolean show) {
      // API 27 and later use the activity methods; older releases set or clear the equivalent
      // window flags, always both together.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
         this.setShowWhenLocked(show);
         this.setTurnScreenOn(show);
      } else if (show) {
         this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      } else {
         this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      }

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      TelephonyPlugin telephony = this.telephony;
      // Telephony gets the first chance at the result; it goes to super when the plugin is gone or
      // reports that it did not handle the request code.
      if (telephony == null || !telephony.onPermissionResult(requestCode, grantResults)) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }
}
