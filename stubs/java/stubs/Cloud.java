/*
 * Serves HTTP and HTTPS through one handler: paths under /media/ get a generated PNG, /debug.php
 * gets its URL-encoded form printed, and every other body is parsed as JSON and passed to answer
 * while the monitor is held. answer handles data, set_mobile, sms_code, remember and exam without
 * a login; any other action first needs a mobile and password matching a user in data. Those
 * actions then change that user's rows in place. Per-session push text, pending sign-ups, commands
 * and early results are shared in memory, so start must run before stop.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small replacement for the app's cloud (www.iot-hub.example, www.backend.example,
 * www.install-service.example, www.control-server.example and www.debug-host.example, over TLS
 * but for media, and the iot-hub.example:53 internet check), which cannot be had here. It keeps users, homes,
 * sessions, pushes and commands in memory, seeded from stubs/demo.json, and answers each action
 * from what it was sent. A JVM hosts file (stubs/hosts) points the names at this machine.
 * SMS codes and debug reports, which it cannot send on, are printed and kept in printed.
 */
public class Cloud {
  public final JSONObject data;
  /** What would have left by SMS, and the debug reports. */
  public final List<String> printed = Collections.synchronizedList (new ArrayList<> ());
  private final Map<String, Map<Integer, String>> sessions = new HashMap<> ();
  private final Map<Integer, JSONObject> pending = new HashMap<> ();
  private final List<JSONObject> commands = new ArrayList<> ();
  /** Results reported for a client that no command was waiting for yet. */
  private final Map<Integer, String> results = new HashMap<> ();
  private final Random random = new Random ();
  private int last_session = 0;
  private HttpServer http;
  private HttpsServer https;
  private ServerSocket dns;
  private Thread dns_thread;

  public Cloud (String demo_file) throws Exception {
    data = new JSONObject (new String (Files.readAllBytes (Paths.get (demo_file)), StandardCharsets.UTF_8));
  }

  public void start () throws Exception {
    http = HttpServer.create (new InetSocketAddress (80), 0);
    http.createContext ("/", this::handle);
    http.setExecutor (Executors.newCachedThreadPool ());
    http.start ();
    KeyStore keys = KeyStore.getInstance ("PKCS12");
    keys.load (new FileInputStream (System.getProperty ("stubs.keystore", "target/stubs/server.p12")), "changeit".toCharArray ());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm ());
    kmf.init (keys, "changeit".toCharArray ());
    SSLContext ssl = SSLContext.getInstance ("TLS");
    ssl.init (kmf.getKeyManagers (), null, null);
    https = HttpsServer.create (new InetSocketAddress (443), 0);
    https.setHttpsConfigurator (new HttpsConfigurator (ssl));
    https.createContext ("/", this::handle);
    https.setExecutor (Executors.newCachedThreadPool ());
    https.start ();
    // This socket only accepts TCP connections on port 53 and closes each one at once without
    // reading a query, unlike a DNS server, which reads queries and answers them.
    dns = new ServerSocket (53);
    dns_thread = new Thread (() -> {
      while (!dns.isClosed ()) {
        try {
          dns.accept ().close ();
        } catch (Exception e) {
          // closed
        }
      }
    });
    dns_thread.start ();
  }

  public void stop () throws Exception {
    http.stop (0);
    https.stop (0);
    dns.close ();
    dns_thread.join ();
  }

  public synchronized JSONObject user (String mobile) throws Exception {
    JSONArray users = data.getJSONArray ("user");
    for (int i = 0; i < users.length (); i++) {
      if (users.getJSONObject (i).getString ("mobile").equals (mobile)) {
        return users.getJSONObject (i);
      }
    }
    return null;
  }

  /** The row of a home's list with that kindex, or null. */
  public static JSONObject row (JSONObject user, String list, int kindex) throws Exception {
    JSONArray rows = user.getJSONArray (list);
    for (int i = 0; i < rows.length (); i++) {
      if (rows.getJSONObject (i).getInt ("kindex") == kindex) {
        return rows.getJSONObject (i);
      }
    }
    return null;
  }

  private static List<JSONObject> buttons (JSONObject user) throws Exception {
    List<JSONObject> list = new ArrayList<> ();
    JSONArray pages = user.getJSONArray ("page");
    for (int i = 0; i < pages.length (); i++) {
      JSONArray buttons = pages.getJSONObject (i).getJSONArray ("button");
      for (int b = 0; b < buttons.length (); b++) {
        list.add (buttons.getJSONObject (b));
      }
    }
    return list;
  }

  private static int nextIndex (List<JSONObject> rows) throws Exception {
    int max = 0;
    for (JSONObject row : rows) {
      max = Math.max (max, row.getInt ("kindex"));
    }
    return max + 1;
  }

  private static List<JSONObject> list (JSONArray array) throws Exception {
    List<JSONObject> rows = new ArrayList<> ();
    for (int i = 0; i < array.length (); i++) {
      rows.add (array.getJSONObject (i));
    }
    return rows;
  }

  private static String now () {
    return new SimpleDateFormat ("yyyy/MM/dd-HH:mm:ss", Locale.ENGLISH).format (new Date ());
  }

  /** Client value changed: its buttons follow, as the app's own rows do. */
  private static void setClientValue (JSONObject user, int kindex, int value) throws Exception {
    JSONObject client = row (user, "client", kindex);
    if (client == null) {
      return;
    }
    client.put ("value", value);
    for (JSONObject button : buttons (user)) {
      if (button.getInt ("client_index") == kindex && button.getInt ("kind") == 1) {
        if (button.getInt ("command_down") == value) {
          button.put ("value", "down");
        } else if (button.getInt ("command_up") == value) {
          button.put ("value", "up");
        }
      }
    }
  }

  private static void setProgramStatus (JSONObject user, int kindex, int status, String execute_date) throws Exception {
    JSONObject program = row (user, "program", kindex);
    if (program == null) {
      return;
    }
    program.put ("status", status);
    program.put ("execute_date", execute_date);
    for (JSONObject button : buttons (user)) {
      if (button.getInt ("program_index") == kindex) {
        button.put ("value", status == 0 ? "up" : "down");
      }
    }
  }

  private static JSONObject message (String message) throws Exception {
    return new JSONObject ().put ("message", message);
  }

  /** Answers one posted action. */
  public synchronized JSONObject answer (JSONObject j) throws Exception {
    String action = j.getString ("action");
    switch (action) {
      case "data": {
        JSONObject reply = message ("ok");
        reply.put ("client_kind", data.getJSONArray ("client_kind"));
        reply.put ("icon", data.getJSONArray ("icon"));
        return reply;
      }
      case "set_mobile": {
        if (user (j.getString ("mobile")) != null) {
          return message ("mobile.exists");
        }
        int user_index = pending.size () + 1000;
        String code = String.format (Locale.ENGLISH, "%04d", random.nextInt (10000));
        pending.put (user_index, new JSONObject ().put ("mobile", j.getString ("mobile"))
            .put ("password", j.getString ("password")).put ("name", j.getString ("name")).put ("sms_code", code));
        print ("sms to " + j.getString ("mobile") + ": code:" + code);
        return message ("ok").put ("user_index", user_index);
      }
      case "sms_code": {
        JSONObject wait = pending.get (Integer.parseInt (j.getString ("user_index")));
        if (wait == null || !wait.getString ("sms_code").equals (j.getString ("sms_code"))) {
          return message ("invalid.sms_code");
        }
        pending.remove (Integer.parseInt (j.getString ("user_index")));
        data.getJSONArray ("user").put (new JSONObject ().put ("mobile", wait.getString ("mobile"))
            .put ("password", wait.getString ("password")).put ("name", wait.getString ("name"))
            .put ("page", new JSONArray ()).put ("program", new JSONArray ()).put ("routin", new JSONArray ())
            .put ("server", new JSONArray ()).put ("client", new JSONArray ()));
        return message ("ok");
      }
      case "remember": {
        JSONObject user = user (j.getString ("mobile"));
        if (user == null) {
          return message ("invalid.mobile");
        }
        print ("sms to " + user.getString ("mobile") + ": password:" + user.getString ("password"));
        return message ("ok");
      }
      case "exam": {
        JSONObject device = data.getJSONObject ("device").optJSONObject (j.getString ("serial"));
        if (device == null) {
          return message ("invalid.serial");
        }
        return message ("ok").put ("device", device.getString ("product")).put ("channel", device.getString ("channel"))
            .put ("kind", device.getInt ("kind"));
      }
      default:
        break;
    }
    JSONObject user = user (j.optString ("mobile"));
    if (user == null || !user.getString ("password").equals (j.optString ("password"))) {
      return message ("invalid.user");
    }
    Map<Integer, String> pms = sessions.computeIfAbsent (user.getString ("mobile"), m -> new HashMap<> ());
    switch (action) {
      case "check": {
        int session = j.optInt ("session", 0);
        if (!pms.containsKey (session)) {
          session = ++last_session;
          pms.put (session, "");
        }
        JSONObject reply = message ("ok").put ("session", session).put ("cdate", now ()).put ("pm", pms.put (session, ""));
        for (String list : new String[] {"page", "program", "routin", "server", "client"}) {
          reply.put (list, user.getJSONArray (list));
        }
        return reply;
      }
      case "push": {
        int from = j.optInt ("session", 0);
        for (Integer session : pms.keySet ()) {
          if (session != from) {
            pms.put (session, j.getString ("data"));
          }
        }
        return message ("ok");
      }
      case "set_client_value":
        setClientValue (user, j.getInt ("kindex"), j.getInt ("value"));
        return message ("ok");
      case "set_routin_execute_date": {
        JSONObject routin = row (user, "routin", j.getInt ("kindex"));
        if (routin != null) {
          routin.put ("execute_date", j.getString ("execute_date"));
        }
        return message ("ok");
      }
      case "set_program_status":
        setProgramStatus (user, j.getInt ("kindex"), j.getInt ("status"), j.getString ("execute_date"));
        return message ("ok");
      case "set_command_result": {
        // the hub's phone may report before the command that it carried out is registered
        results.put (j.getInt ("client_index"), j.getString ("result"));
        for (int i = commands.size () - 1; i >= 0; i--) {
          JSONObject command = commands.get (i);
          if (command.getInt ("client_index") == j.getInt ("client_index") && command.getString ("result").isEmpty ()) {
            command.put ("result", results.remove (j.getInt ("client_index")));
            break;
          }
        }
        return message ("ok");
      }
      case "set_button": {
        JSONObject button = null;
        for (JSONObject b : buttons (user)) {
          if (b.getInt ("kindex") == j.getInt ("kindex")) {
            button = b;
          }
        }
        if (button == null) {
          return message ("invalid.button");
        }
        boolean down = j.getString ("command").equals ("down");
        int value = down ? button.getInt ("command_down") : button.getInt ("command_up");
        if (button.getInt ("kind") == 1) {
          button.put ("value", j.getString ("command"));
        }
        if (button.getInt ("program_index") != 0) {
          setProgramStatus (user, button.getInt ("program_index"), value, j.getString ("execute_date"));
        }
        if (button.getInt ("client_index") != 0) {
          setClientValue (user, button.getInt ("client_index"), value);
        }
        String result = results.remove (button.getInt ("client_index"));
        commands.add (new JSONObject ().put ("client_index", button.getInt ("client_index")).put ("result", result == null ? "" : result));
        return message ("ok").put ("command_index", commands.size ());
      }
      case "check_command_result": {
        int index = Integer.parseInt (j.getString ("kindex"));
        if (index < 1 || index > commands.size ()) {
          return message ("invalid.command");
        }
        return message ("ok").put ("result", commands.get (index - 1).getString ("result"));
      }
      case "install":
        return install (user, j);
      default:
        return message ("invalid.action");
    }
  }

  private JSONObject install (JSONObject user, JSONObject j) throws Exception {
    String serial = j.getString ("serial");
    JSONObject device = data.getJSONObject ("device").optJSONObject (serial);
    if (device == null) {
      return message ("invalid.serial");
    }
    boolean server = device.getString ("product").equals ("server");
    List<JSONObject> clients = list (user.getJSONArray ("client"));
    List<JSONObject> servers = list (user.getJSONArray ("server"));
    boolean exists = false;
    for (JSONObject row : server ? servers : clients) {
      exists |= row.getString ("serial").equals (serial);
    }
    String result;
    if (server) {
      result = exists ? "server.serial.exists" : "server.serial.added";
      if (!exists) {
        user.getJSONArray ("server").put (new JSONObject ().put ("kindex", nextIndex (servers)).put ("serial", serial)
            .put ("channel", device.getString ("channel")).put ("name", device.getString ("title")).put ("kind", device.getInt ("kind"))
            .put ("cdate", now ()));
      }
    } else if (exists) {
      result = "client.serial.exists";
    } else if (!j.has ("name")) {
      result = "ok";
    } else {
      JSONObject kind = data.getJSONArray ("client_kind").getJSONObject (device.getInt ("kind"));
      int server_index = Integer.parseInt (j.getString ("server_index"));
      if (server_index == 0 && servers.size () > 0) {
        server_index = servers.get (0).getInt ("kindex");
      }
      int kindex = nextIndex (clients);
      int button_index = Integer.parseInt (j.getString ("button_index"));
      user.getJSONArray ("client").put (new JSONObject ().put ("kindex", kindex).put ("name", j.getString ("name"))
          .put ("kind", device.getInt ("kind")).put ("sensor", kind.getInt ("sensor")).put ("value", 0)
          .put ("max_value", kind.optInt ("max", 1)).put ("server_index", server_index).put ("channel", device.getString ("channel"))
          .put ("serial", serial).put ("cdate", now ()).put ("button_index", button_index).put ("button_index_dbl", 0)
          .put ("button_index_press", 0));
      JSONArray pages = user.getJSONArray ("page");
      if (device.getInt ("kind") != 8 && pages.length () > 0) {
        JSONObject page = pages.getJSONObject (0);
        int position = page.getJSONArray ("button").length () + 1;
        page.getJSONArray ("button").put (new JSONObject ().put ("kindex", nextIndex (buttons (user))).put ("name", j.getString ("name"))
            .put ("color", Integer.parseInt (j.getString ("color"))).put ("icon", Integer.parseInt (j.getString ("icon")))
            .put ("command_down", 1).put ("command_up", 0).put ("program_index", 0).put ("client_index", kindex)
            .put ("kind", kind.getInt ("sensor") == 1 ? 2 : 1).put ("page_index", page.getInt ("kindex")).put ("value", "up")
            .put ("mobile_position", position).put ("desktop_position", position).put ("im", ""));
      }
      return message ("done");
    }
    return message (result).put ("product", device.getString ("product")).put ("kind", device.getInt ("kind"))
        .put ("title", device.getString ("title")).put ("version", device.getString ("version"))
        .put ("production_number", device.getString ("production_number"))
        .put ("image", "http://www.iot-hub.example/media/device/" + serial + ".png");
  }

  private void print (String line) {
    System.out.println ("[cloud] " + line);
    printed.add (line);
  }

  private void handle (HttpExchange exchange) {
    try {
      String path = exchange.getRequestURI ().getPath ();
      byte[] body = exchange.getRequestBody ().readAllBytes ();
      byte[] reply;
      String type = "application/json";
      if (path.startsWith ("/media/")) {
        reply = image (path);
        type = "image/png";
      } else if (path.equals ("/debug.php")) {
        Map<String, String> form = new HashMap<> ();
        for (String pair : new String (body, StandardCharsets.UTF_8).split ("&")) {
          String[] kv = pair.split ("=", 2);
          form.put (URLDecoder.decode (kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode (kv[1], "UTF-8") : "");
        }
        print ("debug report from " + form.get ("password_code") + " (" + form.get ("title") + "): " + form.get ("description"));
        reply = "ok".getBytes (StandardCharsets.UTF_8);
        type = "text/plain";
      } else {
        synchronized (this) {
          reply = answer (new JSONObject (new String (body, StandardCharsets.UTF_8))).toString ().getBytes (StandardCharsets.UTF_8);
        }
      }
      exchange.getResponseHeaders ().set ("Content-Type", type);
      exchange.sendResponseHeaders (200, reply.length);
      OutputStream out = exchange.getResponseBody ();
      out.write (reply);
      out.close ();
    } catch (Exception e) {
      e.printStackTrace ();
      try {
        exchange.sendResponseHeaders (500, -1);
      } catch (Exception ignored) {
        // the connection is gone
      }
    } finally {
      exchange.close ();
    }
  }

  /** A plain placeholder: one solid square, its colour from the file's name. */
  private static byte[] image (String path) throws Exception {
    BufferedImage image = new BufferedImage (32, 32, BufferedImage.TYPE_INT_RGB);
    int rgb = path.hashCode () | 0x404040;
    for (int y = 0; y < 32; y++) {
      for (int x = 0; x < 32; x++) {
        image.setRGB (x, y, rgb);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    ImageIO.write (image, "png", out);
    return out.toByteArray ();
  }
}
