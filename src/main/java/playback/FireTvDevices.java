package playback;

import U.w_2;

import X.a_2;

/**
 * The flag is evaluated once, when the class initializes; all comparisons are exact and
 * case-sensitive.
 */
public abstract class FireTvDevices implements a_2 {

  /** True on Amazon devices of model AFTM or AFTB. */
  public static final boolean isFireTvStick =
      "Amazon".equals(w_2.c)
          && ("AFTM".equals(w_2.d) || "AFTB".equals(w_2.d));
}
