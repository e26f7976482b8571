/*
 * Runnable that applies one call-id action to the coordinator: telecom refusal, outgoing refusal,
 * showing the incoming UI, or silencing.
 */
package com.gartatro.app.call;

public final class CallIdTask implements Runnable {
   public final int kind;
   public final String callId;
   public final CallCoordinator coordinator;

   public CallIdTask(CallCoordinator coordinator, String callId) {
      // The two-argument form uses kind 3, which run() routes to silence through its default
      // branch.
      this.kind = 3;
      this.callId = callId;
      this.coordinator = coordinator;
   }

   public CallIdTask(CallCoordinator coordinator, String callId, int kind) {
      this.kind = kind;
      this.coordinator = coordinator;
      this.callId = callId;
   }

   @Override
   public final void run() {
      // Any kind outside 0 to 2 also silences the call.
      switch(this.kind) {
      case 0:
         this.coordinator.telecomRefused(this.callId);
         break;
      case 1:
         this.coordinator.onOutgoingRefused(this.callId);
         break;
      case 2:
         this.coordinator.showIncomingUi(this.callId);
         break;
      default:
         this.coordinator.silence(this.callId);
      }

   }
}
