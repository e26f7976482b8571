// Stands in for the media library's DRM session that is in the error state.
package c2;

import playback.c_2;

public final class e_2 {
  private final c_2 error;

  public e_2(c_2 error) {
    this.error = error;
  }

  public c_2 getError() {
    return error;
  }
}
