/*
 * Runnable that carries one deferred coordinator call, chosen by which constructor built it:
 * placing an outgoing call with a callback, or applying a system audio route to a call.
 */
package com.gartatro.app.call;

import com.gartatro.app.sip.AudioRouteType;

import kotlin.jvm.functions.Function1;

/**
 * Kind 0 expects a Function1 payload to place an outgoing call; kind 1 expects an AudioRouteType for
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

   public AudioRouteTask(String callId, Function1 placeCall, CallCoordinator coordinator) {
      this.kind = 0;
      this.callId = callId;
      this.payload = placeCall;
      this.coordinator = coordinator;
   }

   @Override
   public final void run() {
      // The constructors only ever set 0 or 1; any non-zero kind takes the route branch and casts
      // the payload to AudioRouteType.
      switch(this.kind) {
      case 0:
         this.coordinator.placeOutgoing(this.callId, (Function1)this.payload);
         break;
      default:
         this.coordinator.onSystemRoute(this.callId, (AudioRouteType)this.payload);
      }

   }
}
