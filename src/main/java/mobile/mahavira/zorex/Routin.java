/*
 * Plain record of a routine: its dates, week, command, timing in seconds, next_execute_date and
 * the indexes that link it to other records.
 */
package mobile.mahavira.zorex;

public class Routin {
  String week = "";
  String cdate = "";
  String execute_date = "";
  int kindex = 0;
  int program_index = 0;
  int client_index = 0;
  int last_routin_index = 0;
  int command = 0;
  int seconds = 0;
  int program_status = 0;
  int server_index = 0;
  int execute_program_index = 0;
  double next_execute_date = 0;
}
