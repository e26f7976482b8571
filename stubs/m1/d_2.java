// Stands in for an androidx owner interface that the dialog library's base class implements.
package m1;

public interface d_2 {}
