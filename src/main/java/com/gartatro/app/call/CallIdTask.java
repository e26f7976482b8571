package com.gartatro.app.call;

/**
 * Kinds 0 to 2 pick refusal or incoming-UI steps; any other value, including the 3 set by the
 * two-argument constructor, silences non-ringing calls.
 */
public final class CallIdTask implements Runnable {
   public final int kind;
   public final String callId;
   public final CallCoordinator coordinator;

   public CallIdTask(CallCoordinator coordinator, String callId) {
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
      switch(this.kind) {
      case 0:
         CallCoordinator.lambda$telecomRefused$18(this.coordinator, this.callId);
         break;
      case 1:
         CallCoordinator.lambda$outgoingRefused$16(this.coordinator, this.callId);
         break;
      case 2:
         CallCoordinator.lambda$showIncomingUi$10(this.coordinator, this.callId);
         break;
      default:
         CallCoordinator.lambda$silenceNotRinging$9(this.coordinator, this.callId);
      }

   }
}
