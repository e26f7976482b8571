/*
 * Runnable that hands one SipEvent to the coordinator's onSipEvent later; both kind branches make
 * the same call, so kind does not change the outcome.
 */
package com.gartatro.app.call;

import com.gartatro.app.sip.SipEvent;

public final class SipEventTask implements Runnable {
   public final int kind;
   public final CallCoordinator coordinator;
   public final SipEvent event;

   public SipEventTask(CallCoordinator coordinator, SipEvent event, int kind) {
      this.kind = kind;
      this.coordinator = coordinator;
      this.event = event;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         this.coordinator.onSipEvent(this.event);
         break;
      default:
         this.coordinator.onSipEvent(this.event);
      }

   }
}
