package com.gartatro.app.call;

import com.gartatro.app.telecom.GartatroConnection;

import kotlin.jvm.functions.Function1;

/**
 * Kind 0 needs state Live and target Function1; any other kind needs PendingOutgoing and
 * GartatroConnection, or the casts in invoke() fail.
 */
public final class CallSetupFunction implements Function1 {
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
   public final Object invoke(Object result) {
      switch(this.kind) {
      case 0:
         return CallCoordinator.answerResult(result, (CallCoordinator.Live)this.state, this.coordinator, (Function1)this.target);
      default:
         return CallCoordinator.dialResult(this.coordinator, (CallCoordinator.PendingOutgoing)this.state, result, (GartatroConnection)this.target);
      }
   }
}
