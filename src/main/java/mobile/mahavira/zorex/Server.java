/*
 * Plain record of a server's serial, channel, name, cdate, kind and kindex.
 */
package mobile.mahavira.zorex;

public class Server {
  String serial = "";
  String channel = "";
  String name = "";
  String cdate = "";
  int kindex = 0;
  int kind = 0;
}
