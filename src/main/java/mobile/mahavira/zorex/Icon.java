/*
 * Pairs a name string with an integer, defaulting to empty and zero.
 */
package mobile.mahavira.zorex;

public class Icon {
  String name = "";
  int kindex = 0;
}
