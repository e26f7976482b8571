// Stands in for the media library's task telling a listener of a load: kind 0 canceled, 1 started, 2 completed.
package k0;

import playback.MediaEventDispatcher;

public final class F_2 implements Runnable {
  private final MediaEventDispatcher dispatcher;
  private final H_2 listener;
  private final v_2 loadEventInfo;
  private final A_2 mediaLoad;
  private final int kind;

  public F_2(MediaEventDispatcher dispatcher, H_2 listener, v_2 loadEventInfo, A_2 mediaLoad, int kind) {
    this.dispatcher = dispatcher;
    this.listener = listener;
    this.loadEventInfo = loadEventInfo;
    this.mediaLoad = mediaLoad;
    this.kind = kind;
  }

  @Override
  public void run() {
    int window = dispatcher.windowIndex;
    D_2 period = dispatcher.mediaPeriodId;
    if (kind == 0) {
      listener.onLoadCanceled(window, period, loadEventInfo, mediaLoad);
    } else if (kind == 1) {
      listener.onLoadStarted(window, period, loadEventInfo, mediaLoad);
    } else {
      listener.onLoadCompleted(window, period, loadEventInfo, mediaLoad);
    }
  }
}
