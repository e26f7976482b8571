/*
 * Contract for a source of DRM sessions: a player is set with its looper, sessions are acquired
 * per format, and prepare and release default to doing nothing.
 */
package playback;

import R.p_2;

import Z.l_2;

import android.os.Looper;

public interface DrmSessionManagerProvider {

  /**
   * A shared UnsupportedDrmProvider instance.
   */
  UnsupportedDrmProvider NO_DRM = new UnsupportedDrmProvider();

  void setPlayer(Looper playbackLooper, l_2 playerId);

  default void prepare() {}

  default void release() {}

  c2.e_2 acquireSession(
      MediaEventDispatcher eventDispatcher,
      p_2 format);

  int getCryptoType(p_2 format);
}
