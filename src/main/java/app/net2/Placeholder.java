/*
 * Declares an empty public class with only a no-argument constructor.
 */
package app.net2;

public class Placeholder {
  public Placeholder() {
  }
}
