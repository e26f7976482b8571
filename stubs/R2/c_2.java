// Stands in for the messaging library's enum-with-wire-number interface.
package R2;

public interface c_2 {
  int a();
}
