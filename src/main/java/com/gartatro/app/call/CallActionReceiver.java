/*
 * Handles decline and hang-up broadcasts: it reads the callId extra, installs the call coordinator
 * from the receiving context and forwards the action to it.
 */
package com.gartatro.app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CallActionReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      String callId = intent.getStringExtra("callId");
      // Without a callId extra nothing happens, not even the coordinator install.
      if (callId != null) {
         // Installed before the action is checked, so a null or unknown action still installs the
         // coordinator.
         CallCoordinator coordinator = CallCoordinator.Companion.install(context);
         String action = intent.getAction();
         if (action != null) {
            // The hash picks a branch and equals() confirms it, so a different action with a
            // colliding hash is ignored; DECLINE breaks out to the decline call below, while
            // HANGUP returns right after hangup.
            switch (action.hashCode()) {
               case -315222912:
                  if (!action.equals("com.gartatro.app.action.DECLINE")) {
                     return;
                  }
                  break;
               case 378071971:
                  if (action.equals("com.gartatro.app.action.HANGUP")) {
                     coordinator.hangup(callId);
                     return;
                  }
                  return;
               default:
                  return;
            }

            coordinator.decline(callId);
         }
      }

   }
}
