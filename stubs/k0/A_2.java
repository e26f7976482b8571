// Stands in for the media library's media load data.
package k0;

import R.p_2;

public final class A_2 {
  public final int dataType;
  public final int trackType;
  public final p_2 trackFormat;
  public final int trackSelectionReason;
  public final Object trackSelectionData;
  public final long mediaStartTimeMs;
  public final long mediaEndTimeMs;

  public A_2(int dataType, int trackType, p_2 trackFormat, int trackSelectionReason,
      Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs) {
    this.dataType = dataType;
    this.trackType = trackType;
    this.trackFormat = trackFormat;
    this.trackSelectionReason = trackSelectionReason;
    this.trackSelectionData = trackSelectionData;
    this.mediaStartTimeMs = mediaStartTimeMs;
    this.mediaEndTimeMs = mediaEndTimeMs;
  }
}
