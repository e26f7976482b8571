// Stands in for the media library's task telling a listener of a load error.
package Y;

import java.io.IOException;
import k0.A_2;
import k0.H_2;
import k0.v_2;
import playback.MediaEventDispatcher;

public final class Z_2 implements Runnable {
  private final MediaEventDispatcher dispatcher;
  private final Object listener;
  private final v_2 loadEventInfo;
  private final A_2 mediaLoad;
  private final IOException error;
  private final boolean wasCanceled;

  public Z_2(MediaEventDispatcher dispatcher, Object listener, v_2 loadEventInfo, A_2 mediaLoad,
      IOException error, boolean wasCanceled, int kind) {
    this.dispatcher = dispatcher;
    this.listener = listener;
    this.loadEventInfo = loadEventInfo;
    this.mediaLoad = mediaLoad;
    this.error = error;
    this.wasCanceled = wasCanceled;
  }

  @Override
  public void run() {
    ((H_2) listener).onLoadError(dispatcher.windowIndex, dispatcher.mediaPeriodId, loadEventInfo,
        mediaLoad, error, wasCanceled);
  }
}
