// Stands in for an androidx owner interface that the dialog library's base class implements.
package dialog;

public interface b_2 {}
