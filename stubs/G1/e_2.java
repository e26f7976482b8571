// Stands in for the media library's task telling a listener of media data (kind 6: downstream format changed).
package G1;

import k0.A_2;
import k0.H_2;
import playback.MediaEventDispatcher;

public final class e_2 implements Runnable {
  private final MediaEventDispatcher dispatcher;
  private final Object listener;
  private final A_2 mediaLoad;

  public e_2(MediaEventDispatcher dispatcher, Object listener, A_2 mediaLoad, int kind) {
    this.dispatcher = dispatcher;
    this.listener = listener;
    this.mediaLoad = mediaLoad;
  }

  @Override
  public void run() {
    ((H_2) listener).onDownstreamFormatChanged(dispatcher.windowIndex, dispatcher.mediaPeriodId, mediaLoad);
  }
}
