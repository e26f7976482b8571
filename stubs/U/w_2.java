// Stands in for the media library's util: device names, µs→ms, post-or-run on a handler.
package U;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class w_2 {
  public static final String c = Build.MANUFACTURER;
  public static final String d = Build.MODEL;

  private w_2() {}

  /** Microseconds to milliseconds; the unset time -9223372036854775807 is kept as is. */
  public static long T(long timeUs) {
    return timeUs == -9223372036854775807L ? timeUs : timeUs / 1000;
  }

  /** Runs r now when called on the handler's thread, else posts it to the handler. */
  public static boolean M(Handler handler, Runnable r) {
    if (handler.getLooper() == Looper.myLooper()) {
      r.run();
      return true;
    }
    return handler.post(r);
  }
}
