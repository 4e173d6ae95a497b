/*
 * Mutable field holder with no methods: every string starts empty and every number at zero, and
 * code in the package sets the fields directly.
 */
package mobile.mahavira.zorex;

public class Client {
  String serial = "";
  String channel = "";
  String name = "";
  String cdate = "";
  int kindex = 0;
  int max_value = 0;
  int server_index = 0;
  int kind = 0;
  int value = 0;
  int state = 0;
  int sensor = 0;
  int connection_count = 0;
  int button_index = 0;
  int button_index_dbl = 0;
  int button_index_press = 0;
  double state_cdate = 0;
}
