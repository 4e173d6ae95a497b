/*
 * Field holder without methods; text fields start empty and integer fields at zero.
 */
package mobile.mahavira.zorex;

public class ClientKind {
  String title = "";
  String unit = "";
  int kindex = 0;
  int min = 0;
  int max = 0;
  int priod = 0;
  int sensor = 0;
}
