/*
 * Event kinds paired with fixed integer codes 0 to 2, which a() returns.
 */
package c3;

public enum a_2 implements R2.c_2 {
   UNKNOWN_EVENT(0),
   MESSAGE_DELIVERED(1),
   MESSAGE_OPEN(2);

   public final int l;

   private a_2(int l) {
      this.l = l;
   }

   @Override
   public final int a() {
      return this.l;
   }
}
