/*
 * Platform kinds with fixed integer codes 0 to 3, returned by a().
 */
package c3;

public enum c_2 implements R2.c_2 {
   UNKNOWN_OS(0),
   ANDROID(1),
   IOS(2),
   WEB(3);

   public final int l;

   private c_2(int l) {
      this.l = l;
   }

   @Override
   public final int a() {
      return this.l;
   }
}
