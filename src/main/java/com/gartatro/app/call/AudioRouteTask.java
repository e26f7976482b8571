package com.gartatro.app.call;

import com.gartatro.app.sip.AudioRouteType;

import d4.l_2;

/**
 * Kind 0 expects an l_2 payload to place an outgoing call; kind 1 expects an AudioRouteType for
 * system routing.
 */
public final class AudioRouteTask implements Runnable {
   public final int kind;
   public final CallCoordinator coordinator;
   public final String callId;
   public final Object payload;

   public AudioRouteTask(CallCoordinator coordinator, String callId, AudioRouteType payload) {
      this.kind = 1;
      this.coordinator = coordinator;
      this.callId = callId;
      this.payload = payload;
   }

   public AudioRouteTask(String callId, l_2 placeCall, CallCoordinator coordinator) {
      this.kind = 0;
      this.callId = callId;
      this.payload = placeCall;
      this.coordinator = coordinator;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         CallCoordinator.runPlaceOutgoing(this.callId, (l_2)this.payload, this.coordinator);
         break;
      default:
         CallCoordinator.runSystemRoute(this.coordinator, this.callId, (AudioRouteType)this.payload);
      }

   }
}
