/*
 * Static helpers that turn on show-when-locked and turn-screen-on for an IncomingCallActivity,
 * each an API 27+ Activity method.
 */
package com.gartatro.app.call;

public abstract class IncomingCallWindowFlags {
   public static void enableShowWhenLocked(IncomingCallActivity activity) {
      activity.setShowWhenLocked(true);
   }

   public static void enableTurnScreenOn(IncomingCallActivity activity) {
      activity.setTurnScreenOn(true);
   }
}
