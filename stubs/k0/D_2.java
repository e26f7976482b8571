// Stands in for the media library's media period id.
package k0;

public final class D_2 {}
