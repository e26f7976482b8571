// Stands in for the media library's listener-and-handler pair of an event dispatcher.
package k0;

import android.os.Handler;

public final class G_2 {
  public final Handler a;
  public final H_2 b;

  public G_2(Handler a, H_2 b) {
    this.a = a;
    this.b = b;
  }
}
