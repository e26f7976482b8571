/*
 * Runnable that delivers a call-setup Result to the coordinator. The first constructor fixes kind
 * 0 for an answered live call with its callback, and the second fixes kind 1 for a dialled pending
 * outgoing call with its connection. It takes the same arguments as CallSetupFunction, with the
 * result already captured.
 */
package com.gartatro.app.call;

import com.gartatro.app.telecom.GartatroConnection;

import kotlin.Result;
import kotlin.jvm.functions.Function1;

public final class CallSetupTask implements Runnable {
   public final int kind;
   public final Result result;
   public final Object state;
   public final CallCoordinator coordinator;
   public final Object target;

   public CallSetupTask(Result result, CallCoordinator.Live state, CallCoordinator coordinator, Function1 target) {
      this.kind = 0;
      this.result = result;
      this.state = state;
      this.coordinator = coordinator;
      this.target = target;
   }

   public CallSetupTask(CallCoordinator coordinator, CallCoordinator.PendingOutgoing state, Result result, GartatroConnection target) {
      this.kind = 1;
      this.coordinator = coordinator;
      this.state = state;
      this.result = result;
      this.target = target;
   }

   @Override
   public final void run() {
      // Kind is set only by the two constructors, so state and target always match the casts in
      // each branch.
      switch(this.kind) {
      case 0:
         CallCoordinator.answeredTask(this.result, (CallCoordinator.Live)this.state, this.coordinator, (Function1)this.target);
         break;
      default:
         CallCoordinator.dialledTask(this.coordinator, (CallCoordinator.PendingOutgoing)this.state, this.result, (GartatroConnection)this.target);
      }

   }
}
