/*
 * Plain routine condition. client_value starts at -1, the other ints at 0.
 */
package mobile.mahavira.zorex;

public class RoutinCond {
  String cond = "";
  int kindex = 0;
  int routin_index = 0;
  int client_index = 0;
  int value = 0;
  int client_value = -1;
}
