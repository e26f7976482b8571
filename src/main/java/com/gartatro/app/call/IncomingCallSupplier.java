package com.gartatro.app.call;

/**
 * Kind 0 supplies the decline result and any other kind the answer result, each computed on every
 * call to invoke().
 */
public final class IncomingCallSupplier implements kotlin.jvm.functions.Function0 {
   public final int kind;
   public final IncomingCallActivity activity;

   public IncomingCallSupplier(IncomingCallActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
      case 0:
         return IncomingCallActivity.decline(this.activity);
      default:
         return IncomingCallActivity.answer(this.activity);
      }
   }
}
