/*
 * Tests MediaEventDispatcher against listener entries, each pairing a Handler with an H_2
 * callback. The log records the name, whether the callback ran on the listener's own looper, the
 * window index, whether the period is the dispatcher's instance, and start and end times. A
 * listener on the caller's looper runs inline; one on another looper is posted and runs only when
 * that looper is idled. A missing period fails before any listener is reached.
 */
package playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import k0.A_2;
import k0.D_2;
import k0.G_2;
import k0.H_2;
import k0.v_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaEventDispatcherTest {
  /**
   * Compared by identity in the log, so "true" means the dispatcher's own period reached the
   * listener.
   */
  private final D_2 period = new D_2();
  private final List<String> log = new CopyOnWriteArrayList<>();

  private G_2 entry(String name, Looper looper) {
    return new G_2(new Handler(looper), new H_2() {
      @Override public void onLoadStarted(int w, D_2 p, v_2 info, A_2 d) {
        // Tells inline delivery on the caller's looper from delivery on the listener's handler
        // thread.
        String on = Looper.myLooper() == looper ? " own" : " other";
        log.add(name + on + " w" + w + (p == period) + " " + d.mediaStartTimeMs + " " + d.mediaEndTimeMs);
      }
      @Override public void onUpstreamDiscarded(int w, D_2 p, A_2 d) {
        log.add(name + " discarded");
      }
    });
  }

  @Test
  public void deliversToEachListenerOnItsOwnHandlerInMs() {
    HandlerThread bg = new HandlerThread("bg");
    bg.start();
    // Window index 3 and period are what the listeners must receive.
    MediaEventDispatcher dispatcher = new MediaEventDispatcher(new CopyOnWriteArrayList<>(
        List.of(entry("main", Looper.getMainLooper()), entry("bg", bg.getLooper()))), 3, period);

    // 5_000_000 µs must arrive as 5000 ms; the end time -9223372036854775807 must come through
    // unchanged.
    dispatcher.dispatchLoadStarted(new v_2(), 1, 2, null, 0, null, 5_000_000L, -9223372036854775807L);
    // The main-looper listener ran inside the call (its looper is paused, so a post would wait).
    assertEquals("main own w3true 5000 -9223372036854775807", log.get(0));
    // The bg listener was posted, so it runs only once its looper is idled.
    shadowOf(bg.getLooper()).idle();
    assertEquals("bg own w3true 5000 -9223372036854775807", log.get(1));
    bg.quitSafely();
  }

  @Test
  public void upstreamDiscardedWithoutPeriodThrowsBeforeAnyListener() {
    MediaEventDispatcher dispatcher = new MediaEventDispatcher(
        new CopyOnWriteArrayList<>(List.of(entry("main", Looper.getMainLooper()))), 0, null);
    A_2 data = new A_2(1, 2, null, 0, null, 0, 0);
    // With a null period the call throws a NullPointerException.
    assertThrows(NullPointerException.class, () -> dispatcher.dispatchUpstreamDiscarded(data));
    shadowOf(Looper.getMainLooper()).idle();
    // Even after idling, the log is empty, so no listener ran or was posted before the throw.
    assertTrue(log.isEmpty());
  }
}
