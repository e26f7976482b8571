/*
 * Message kinds paired with fixed integer codes 0 to 3, which a() returns.
 */
package c3;

public enum b_2 implements R2.c_2 {
   UNKNOWN(0),
   DATA_MESSAGE(1),
   TOPIC(2),
   DISPLAY_NOTIFICATION(3);

   public final int l;

   private b_2(int l) {
      this.l = l;
   }

   @Override
   public final int a() {
      return this.l;
   }
}
