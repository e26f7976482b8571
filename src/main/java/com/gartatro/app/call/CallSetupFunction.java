package com.gartatro.app.call;

import Q3.i_2;

import com.gartatro.app.telecom.GartatroConnection;

import d4.l_2;

/**
 * Kind 0 needs state Live and target l_2; any other kind needs PendingOutgoing and
 * GartatroConnection, or the casts in a() fail.
 */
public final class CallSetupFunction implements l_2 {
   public final int kind;
   public final CallCoordinator coordinator;
   public final Object state;
   public final Object target;

   public CallSetupFunction(CallCoordinator coordinator, Object state, Object target, int kind) {
      this.kind = kind;
      this.coordinator = coordinator;
      this.state = state;
      this.target = target;
   }

   @Override
   public final Object a(Object result) {
      switch(this.kind) {
      case 0:
         return CallCoordinator.lambda$answer$7((i_2)result, (CallCoordinator.Live)this.state, this.coordinator, (l_2)this.target);
      default:
         return CallCoordinator.lambda$placeOutgoingFallback$13(this.coordinator, (CallCoordinator.PendingOutgoing)this.state, (i_2)result, (GartatroConnection)this.target);
      }
   }
}
