/*
 * Runnable for one later coordinator step: kind 0 runs a pending outgoing call, kind 1 sets the
 * audio route, and any other kind checks an incoming call.
 */
package com.gartatro.app.call;

import com.gartatro.app.sip.AudioRouteType;
import com.gartatro.app.sip.CallDetails;

// Deferred coordinator work; kind selects which step runs.
public final class CallCoordinatorTask implements Runnable {
   public final int kind;
   public final CallCoordinator coordinator;
   public final Object payload;

   /**
    * The caller picks kind here, so the payload must be a PendingOutgoing for 0, an AudioRouteType
    * for 1 and a CallDetails otherwise, or run() fails on the cast.
    */
   public CallCoordinatorTask(CallCoordinator coordinator, Object payload, int kind) {
      this.kind = kind;
      this.coordinator = coordinator;
      this.payload = payload;
   }

   public CallCoordinatorTask(AudioRouteType route, CallCoordinator coordinator) {
      this.kind = 1;
      this.payload = route;
      this.coordinator = coordinator;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         CallCoordinator.runPendingOutgoing(this.coordinator, (CallCoordinator.PendingOutgoing)this.payload);
         break;
      case 1:
         this.coordinator.setAudioRoute((AudioRouteType)this.payload);
         break;
      default:
         CallCoordinator.checkIncoming(this.coordinator, (CallDetails)this.payload);
      }

   }
}
