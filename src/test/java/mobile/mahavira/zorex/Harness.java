package mobile.mahavira.zorex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.Cloud;
import stubs.Host;
import stubs.Hub;

/**
 * Starts the cloud replacement and the host for each test, and resets the app's static state.
 */
@RunWith (RobolectricTestRunner.class)
public abstract class Harness {
  static final String MOBILE = "09000000001";
  static final String PASSWORD = "1234";
  Application app;
  Cloud cloud;
  Host host;
  Hub hub;

  @Before
  public void startCloud () throws Exception {
    app = RuntimeEnvironment.getApplication ();
    Main.server_index = 0;
    Main.new_client_value = false;
    Main.send_channel_all_clients = false;
    Board.is_run = false;
    Alarm.is_alarm_shown = false;
    shadowOf (app).grantPermissions (Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.RECEIVE_SMS);
    cloud = new Cloud ("stubs/demo.json");
    cloud.start ();
    host = new Host ();
  }

  @After
  public void stopCloud () throws Exception {
    Main main = host.find (Main.class);
    try {
      host.close ();
    } finally {
      cloud.stop ();
    }
    // Main's loops end on their own once it is destroyed; the next test waits for them
    if (main != null) {
      ((Thread) ReflectionHelpers.getField (main, "main")).join (10000);
      main.internet.join (10000);
    }
  }

  /** One side of the cloud ("http" or "https") goes away while its internet check still answers. */
  void stopCloudSide (String side) {
    ((com.sun.net.httpserver.HttpServer) ReflectionHelpers.getField (cloud, side)).stop (0);
  }

  void pairHub () throws Exception {
    hub = Hub.pair ("HUB0000001");
  }

  /** The demo user saved as signed in, so Main signs in at its start. */
  void saveSignIn () {
    app.getSharedPreferences ("setting", 0).edit ().putString ("mobile", MOBILE).putString ("password", PASSWORD).commit ();
  }

  Main startMain () {
    return host.launch (Main.class, new Intent (app, Main.class));
  }

  /** Main signed in with the demo home synced and the board open. */
  Main startSignedIn () throws Exception {
    saveSignIn ();
    Main main = startMain ();
    waitFor (() -> host.top () instanceof Board);
    // the check reply and the first sync may each open a board: let the second one come
    host.waitFor (1.5, () -> false);
    return main;
  }

  /** Sign-in and the first sync may each open a board: close them all. */
  void closeBoards () throws Exception {
    for (Board board = host.find (Board.class); board != null; board = host.find (Board.class)) {
      board.finish ();
      host.pump ();
    }
  }

  void waitFor (BooleanSupplier condition) throws Exception {
    if (!host.waitFor (30, condition)) {
      StringBuilder log = new StringBuilder ();
      C.readLog (Math.max (0, C.readLog (0, new StringBuilder ()) - 40), log);
      throw new AssertionError ("timed out; top screen " + host.top () + "\n" + log);
    }
  }

  static void click (android.app.Activity activity, int id) {
    activity.findViewById (id).performClick ();
  }

  static String text (android.app.Activity activity, int id) {
    return ((TextView) activity.findViewById (id)).getText ().toString ();
  }

  static boolean shown (android.app.Activity activity, int id) {
    return activity.findViewById (id).getVisibility () == View.VISIBLE;
  }

  /** The board's page, once the pager has settled and taps count. */
  BoardChild page (Board board) throws Exception {
    waitFor (() -> board.getSupportFragmentManager ().getFragments ().size () == 1
        && ((BoardChild) board.getSupportFragmentManager ().getFragments ().get (0)).can_down);
    return (BoardChild) board.getSupportFragmentManager ().getFragments ().get (0);
  }

  /** A row of the demo user's home in the cloud, read under the cloud's lock. */
  JSONObject cloudRow (String list, int kindex) {
    synchronized (cloud) {
      try {
        return Cloud.row (cloud.user (MOBILE), list, kindex);
      } catch (Exception e) {
        throw new RuntimeException (e);
      }
    }
  }

  /** The result that the cloud keeps for a command, as any phone asks for it. */
  String commandResult (int index) {
    try {
      return cloud.answer (new JSONObject ().put ("action", "check_command_result").put ("mobile", MOBILE)
          .put ("password", PASSWORD).put ("kindex", String.valueOf (index))).optString ("result");
    } catch (Exception e) {
      throw new RuntimeException (e);
    }
  }

  TableMain db () {
    TableMain db = new TableMain (app);
    db.open ();
    return db;
  }
}
