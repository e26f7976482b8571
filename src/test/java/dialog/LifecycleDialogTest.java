/*
 * A bare LifecycleDialog subclass built on the application context, not an activity, can be shown
 * and dismissed. The main looper is idled after each call so posted work has run before isShowing
 * is read.
 */
package dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LifecycleDialogTest {
  /**
   * Adds nothing, so the test exercises only what the base class does.
   */
  static class TinyDialog extends LifecycleDialog {
    TinyDialog(Context context) {
      super(context);
    }
  }

  @Test
  public void aSubclassMadeWithTheAppContextShowsAndIsDismissed() {
    TinyDialog dialog = new TinyDialog(RuntimeEnvironment.getApplication());
    dialog.show();
    ShadowLooper.idleMainLooper();
    assertTrue(dialog.isShowing());
    dialog.dismiss();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
  }
}
