// Stands in for the media library's task telling a listener of a period's data (kind 1: upstream discarded).
package G1;

import k0.A_2;
import k0.D_2;
import k0.H_2;
import playback.MediaEventDispatcher;

public final class k_2 implements Runnable {
  private final MediaEventDispatcher dispatcher;
  private final Object listener;
  private final D_2 mediaPeriodId;
  private final A_2 mediaLoad;

  public k_2(MediaEventDispatcher dispatcher, Object listener, D_2 mediaPeriodId, A_2 mediaLoad, int kind) {
    this.dispatcher = dispatcher;
    this.listener = listener;
    this.mediaPeriodId = mediaPeriodId;
    this.mediaLoad = mediaLoad;
  }

  @Override
  public void run() {
    ((H_2) listener).onUpstreamDiscarded(dispatcher.windowIndex, mediaPeriodId, mediaLoad);
  }
}
