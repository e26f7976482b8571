// Stands in for the media library's load event info.
package k0;

public final class v_2 {}
