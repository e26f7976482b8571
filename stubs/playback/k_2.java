// Stands in for the media library's unsupported-DRM-scheme error.
package playback;

public final class k_2 extends Exception {
  public k_2() {}
}
