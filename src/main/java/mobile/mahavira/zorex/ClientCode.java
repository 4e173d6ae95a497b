/*
 * Method-free field holder; its strings default to empty and its integers to zero.
 */
package mobile.mahavira.zorex;

public class ClientCode {
  String title = "";
  String command = "";
  int kindex = 0;
  int client_code = 0;
  int client_kind = 0;
}
