// Stands in for an androidx lifecycle owner interface (an Android archive, not on this classpath).
package androidx.lifecycle;

public interface j_2 {}
