// Stands in for the media library's player id.
package Z;

public final class l_2 {}
