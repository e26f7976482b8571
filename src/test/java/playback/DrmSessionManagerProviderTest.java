/*
 * Tests NO_DRM. A format whose q holds DRM data gets a new session in an error state on every
 * acquireSession call, with error code 6001, a cause of type k_2 and crypto type 1. A format with
 * null q gets no session and crypto type 0.
 */
package playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static playback.DrmSessionManagerProvider.NO_DRM;

import R.p_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrmSessionManagerProviderTest {
  @Test
  public void formatWithDrmDataGetsANewErrorSessionEachCall() {
    // Any non-null q counts as DRM data; a one-byte array is enough.
    p_2 format = new p_2(new byte[] {1});
    c2.e_2 session = NO_DRM.acquireSession(null, format);
    assertEquals(6001, session.getError().errorCode);
    assertTrue(session.getError().getCause() instanceof k_2);
    // A second call with the same format returns a different session, so none is cached.
    assertNotSame(session, NO_DRM.acquireSession(null, format));
    assertEquals(1, NO_DRM.getCryptoType(format));
  }

  @Test
  public void formatWithoutDrmDataGetsNoSession() {
    p_2 format = new p_2(null);
    assertNull(NO_DRM.acquireSession(null, format));
    assertEquals(0, NO_DRM.getCryptoType(format));
  }
}
