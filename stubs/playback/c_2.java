// Stands in for the media library's DRM session error: a cause and an error code.
package playback;

import java.io.IOException;

public final class c_2 extends IOException {
  public final int errorCode;

  public c_2(Throwable cause, int errorCode) {
    super(cause);
    this.errorCode = errorCode;
  }
}
