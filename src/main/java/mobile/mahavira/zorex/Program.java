/*
 * Plain record of a program's name, execute_date, kindex and status.
 */
package mobile.mahavira.zorex;

public class Program {
  String execute_date = "";
  String name = "";
  int kindex = 0;
  int status = 0;
}
