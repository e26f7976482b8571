/*
 * Fans media-load events out to a list of listener entries. Each dispatch method packs its
 * arguments into an A_2 and passes it to the matching notify method. That method walks the
 * listeners and, for each entry, hands entry.a and a new task object built from this dispatcher,
 * entry.b and the event data to w_2.M. The constructor stores the list it is given, so entries
 * that other holders of that list add reach later dispatches.
 */
package playback;

import R.p_2;

import U.w_2;

import Y.Z_2;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import k0.A_2;
import k0.D_2;
import k0.F_2;
import k0.G_2;
import k0.H_2;
import k0.v_2;

public final class MediaEventDispatcher {

  /**
   * Raw list; every element is cast to G_2 during dispatch.
   */
  public final CopyOnWriteArrayList listeners;
  public final int windowIndex;
  /**
   * May be null; only dispatchUpstreamDiscarded requires it.
   */
  public final D_2 mediaPeriodId;

  public MediaEventDispatcher(
      CopyOnWriteArrayList listeners, int windowIndex, D_2 mediaPeriodId) {
    this.listeners = listeners;
    this.windowIndex = windowIndex;
    this.mediaPeriodId = mediaPeriodId;
  }

  public void dispatchMediaLoad(
      int dataType,
      p_2 trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long callbackElapsedRealtimeMs) {
    // Puts 1 in the first slot and dataType in the second, where the load dispatchers put dataType
    // and trackType; the end slot is a fixed constant rather than a converted time.
    final A_2 mediaLoad =
        new A_2(
            1,
            dataType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            w_2.T(callbackElapsedRealtimeMs),
            -9223372036854775807L);
    notifyListeners(mediaLoad);
  }

  public void notifyListeners(A_2 mediaLoad) {
    // A CopyOnWriteArrayList iterator reads a snapshot, so entries added or removed while events
    // go out don't change this pass.
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      G_2 entry = (G_2) iterator.next();
      Object listener = entry.b;
      w_2.M(
          entry.a,
          new G1.e_2(this, listener, mediaLoad, 6));
    }
  }

  public void dispatchLoadCompleted(
      v_2 loadEventInfo,
      int dataType,
      int trackType,
      p_2 trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long mediaStartTimeUs,
      long mediaEndTimeUs) {
    // Both media times go through w_2.T before packing, the same as in the started, error and
    // canceled dispatchers.
    notifyLoadCompleted(
        loadEventInfo,
        new A_2(
            dataType,
            trackType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            w_2.T(mediaStartTimeUs),
            w_2.T(mediaEndTimeUs)));
  }

  /**
   * The completed, started and canceled notifiers differ only in the final F_2 argument: 2 here, 1
   * for started, 0 for canceled. Each casts entry.b to H_2, so a listener of another type throws
   * ClassCastException.
   */
  public void notifyLoadCompleted(v_2 loadEventInfo, A_2 mediaLoad) {
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      G_2 entry = (G_2) iterator.next();
      H_2 listener = (H_2) entry.b;
      w_2.M(
          entry.a,
          new F_2(this, listener, loadEventInfo, mediaLoad, 2));
    }
  }

  public void dispatchLoadStarted(
      v_2 loadEventInfo,
      int dataType,
      int trackType,
      p_2 trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long mediaStartTimeUs,
      long mediaEndTimeUs) {
    notifyLoadStarted(
        loadEventInfo,
        new A_2(
            dataType,
            trackType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            w_2.T(mediaStartTimeUs),
            w_2.T(mediaEndTimeUs)));
  }

  /**
   * Same loop as notifyLoadCompleted, tagged 1.
   */
  public void notifyLoadStarted(v_2 loadEventInfo, A_2 mediaLoad) {
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      G_2 entry = (G_2) iterator.next();
      H_2 listener = (H_2) entry.b;
      w_2.M(
          entry.a,
          new F_2(this, listener, loadEventInfo, mediaLoad, 1));
    }
  }

  public void dispatchLoadError(
      v_2 loadEventInfo,
      int dataType,
      int trackType,
      p_2 trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long mediaStartTimeUs,
      long mediaEndTimeUs,
      IOException error,
      boolean wasCanceled) {
    notifyLoadError(
        loadEventInfo,
        new A_2(
            dataType,
            trackType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            w_2.T(mediaStartTimeUs),
            w_2.T(mediaEndTimeUs)),
        error,
        wasCanceled);
  }

  /**
   * Used when track details are absent: trackType -1, null format and data, reason 0, and the same
   * constant for both media times.
   */
  public void dispatchLoadErrorUnknown(
      v_2 loadEventInfo,
      int dataType,
      IOException error,
      boolean wasCanceled) {
    dispatchLoadError(
        loadEventInfo,
        dataType,
        /* trackType= */ -1,
        /* trackFormat= */ null,
        /* trackSelectionReason= */ 0,
        /* trackSelectionData= */ null,
        /* mediaStartTimeUs= */ -9223372036854775807L,
        /* mediaEndTimeUs= */ -9223372036854775807L,
        error,
        wasCanceled);
  }

  /**
   * The error and wasCanceled flag reach each task unchanged; the listener is not cast here.
   */
  public void notifyLoadError(
      v_2 loadEventInfo,
      A_2 mediaLoad,
      IOException error,
      boolean wasCanceled) {
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      G_2 entry = (G_2) iterator.next();
      Object listener = entry.b;
      w_2.M(
          entry.a,
          new Z_2(
              this,
              listener,
              loadEventInfo,
              mediaLoad,
              error,
              wasCanceled,
              1));
    }
  }

  public void dispatchLoadCanceled(
      v_2 loadEventInfo,
      int dataType,
      int trackType,
      p_2 trackFormat,
      int trackSelectionReason,
      Object trackSelectionData,
      long mediaStartTimeUs,
      long mediaEndTimeUs) {
    notifyLoadCanceled(
        loadEventInfo,
        new A_2(
            dataType,
            trackType,
            trackFormat,
            trackSelectionReason,
            trackSelectionData,
            w_2.T(mediaStartTimeUs),
            w_2.T(mediaEndTimeUs)));
  }

  /**
   * Same loop as notifyLoadCompleted, tagged 0.
   */
  public void notifyLoadCanceled(v_2 loadEventInfo, A_2 mediaLoad) {
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      G_2 entry = (G_2) iterator.next();
      H_2 listener = (H_2) entry.b;
      w_2.M(
          entry.a,
          new F_2(this, listener, loadEventInfo, mediaLoad, 0));
    }
  }

  public void dispatchUpstreamDiscarded(A_2 mediaLoad) {
    // Read once before the loop, so every listener gets the same id; a null id throws
    // NullPointerException even when the list is empty.
    final D_2 mediaPeriodId = Objects.requireNonNull(this.mediaPeriodId);
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      final G_2 entry = (G_2) iterator.next();
      final Object listener = entry.b;
      w_2.M(
          entry.a,
          new G1.k_2(this, listener, mediaPeriodId, mediaLoad, 1));
    }
  }
}
