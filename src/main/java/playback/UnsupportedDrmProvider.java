/*
 * Provider that keeps no state; its answers depend only on whether the format's q field is null.
 */
package playback;

import R.p_2;

import Z.l_2;

import android.os.Looper;

import playback.c_2;
import playback.k_2;

public final class UnsupportedDrmProvider implements DrmSessionManagerProvider {
  @Override
  public final void setPlayer(Looper playbackLooper, l_2 playerId) {}

  @Override
  public final c2.e_2 acquireSession(MediaEventDispatcher eventDispatcher, p_2 format) {
    // No q gives a null session; otherwise a new c2.e_2 is returned.
    if (format.q == null) {
      return null;
    } else {
      return new c2.e_2(
              new c_2(new k_2(), 6001));
    }
  }

  @Override
  public final int getCryptoType(p_2 format) {
    // 1 when q is set, 0 otherwise, matching acquireSession's split.
    return format.q != null ? 1 : 0;
  }
}
