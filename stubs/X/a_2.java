// Stands in for a marker interface of the media library.
package X;

public interface a_2 {}
