package com.gartatro.app.call;

/**
 * Kind 0 supplies the onCreate$1 value and any other kind the onCreate$0 value, each computed on
 * every call to b().
 */
public final class IncomingCallSupplier implements d4.a_2 {
   public final int kind;
   public final IncomingCallActivity activity;

   public IncomingCallSupplier(IncomingCallActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object b() {
      switch(this.kind) {
      case 0:
         return IncomingCallActivity.lambda$onCreate$1(this.activity);
      default:
         return IncomingCallActivity.lambda$onCreate$0(this.activity);
      }
   }
}
