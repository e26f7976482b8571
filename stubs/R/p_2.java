// Stands in for the media library's track format; q is its DRM init data (null when clear).
package R;

public final class p_2 {
  public final Object q;

  public p_2(Object q) {
    this.q = q;
  }
}
