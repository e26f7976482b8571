// Stands in for the media library's media source event listener.
package k0;

import java.io.IOException;

public interface H_2 {
  default void onLoadStarted(int windowIndex, D_2 mediaPeriodId, v_2 loadEventInfo, A_2 mediaLoadData) {}

  default void onLoadCompleted(int windowIndex, D_2 mediaPeriodId, v_2 loadEventInfo, A_2 mediaLoadData) {}

  default void onLoadCanceled(int windowIndex, D_2 mediaPeriodId, v_2 loadEventInfo, A_2 mediaLoadData) {}

  default void onLoadError(int windowIndex, D_2 mediaPeriodId, v_2 loadEventInfo, A_2 mediaLoadData,
      IOException error, boolean wasCanceled) {}

  default void onUpstreamDiscarded(int windowIndex, D_2 mediaPeriodId, A_2 mediaLoadData) {}

  default void onDownstreamFormatChanged(int windowIndex, D_2 mediaPeriodId, A_2 mediaLoadData) {}
}
