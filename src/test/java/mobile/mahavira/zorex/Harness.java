package mobile.mahavira.zorex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    host.close ();
    cloud.stop ();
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
    return main;
  }

  void waitFor (BooleanSupplier condition) throws Exception {
    if (!host.waitFor (30, condition)) {
      throw new AssertionError ("timed out; top screen " + host.top ());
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

  TableMain db () {
    TableMain db = new TableMain (app);
    db.open ();
    return db;
  }
}
