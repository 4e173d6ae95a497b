/*
 * Drives the app against the harness's simulated hub and cloud. A paired hub gets connected, board
 * taps become commands sent to client channels, and reports queued in hub.reports update client
 * rows both locally and in the cloud. The state and exam screens send channel setups to clients.
 * Most tests start through startOnHub, which pairs first and then waits for Main to choose hub
 * index 1. The assertions read hub.sentTo, hub.received and host.played, and they read client rows
 * through a fresh database handle on each poll.
 */
package mobile.mahavira.zorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

/** The paired hub: connection, commands to clients, what clients report, states, exam, console. */
public class HubTest extends Harness {

  /**
   * Pairing comes before Main starts so that its first search finds the hub. Main.server_index is
   * static, so waiting for it to reach 1 means the app has chosen this hub.
   */
  private Main startOnHub () throws Exception {
    pairHub ();
    Main main = startSignedIn ();
    waitFor (() -> Main.server_index == 1);
    return main;
  }

  /**
   * Opens and closes its own handle on every call, so polling inside waitFor leaves no handles
   * open. get(0) assumes a row with that kindex exists.
   */
  private Client client (int kindex) {
    TableMain db = db ();
    Client client = db.searchClient ("where (kindex='" + kindex + "')").get (0);
    db.close ();
    return client;
  }

  @Test
  public void connectsToPairedHub () throws Exception {
    Main main = startOnHub ();
    ImageView server = main.findViewById (R.id.im_server);
    // Robolectric's shadow gives the resource the icon was created from, so the test can tell the
    // connected icon from the others.
    waitFor (() -> Shadows.shadowOf (server.getDrawable ()).getCreatedFromResId () == R.drawable.server_connected);
    // Connecting must have asked the hub for its serial.
    assertTrue (hub.received.contains (">serial"));
  }

  @Test
  public void connectsToHubPairedAfterStart () throws Exception {
    // Bluetooth is on but nothing is paired when Main starts. Only after the reset button becomes
    // enabled is the hub paired, and the reset tap makes Main search again.
    Shadows.shadowOf (BluetoothAdapter.getDefaultAdapter ()).setEnabled (true);
    Main main = startSignedIn ();
    waitFor (() -> main.findViewById (R.id.btn_reset).isEnabled ());
    pairHub ();
    click (main, R.id.btn_reset);
    ImageView server = main.findViewById (R.id.im_server);
    waitFor (() -> Main.server_index == 1 && Shadows.shadowOf (server.getDrawable ()).getCreatedFromResId () == R.drawable.server_connected);
  }

  @Test
  public void bluetoothOffShowsConnectionPanel () throws Exception {
    // With Bluetooth off, reset shows the connection panel instead of searching.
    Shadows.shadowOf (BluetoothAdapter.getDefaultAdapter ()).setEnabled (false);
    Main main = startMain ();
    click (main, R.id.btn_reset);
    assertTrue (shown (main, R.id.lin_connection_setting));
    click (main, R.id.btn_open_bluetooth_setting);
    // Lets posted work run so the panel can hide and the settings intent can be recorded.
    host.pump ();
    assertFalse (shown (main, R.id.lin_connection_setting));
    // The most recently started intent must be the system Bluetooth settings screen.
    assertEquals (Settings.ACTION_BLUETOOTH_SETTINGS, host.started.get (host.started.size () - 1).getAction ());
  }

  @Test
  public void boardTapReachesClientThroughHub () throws Exception {
    startOnHub ();
    Board board = (Board) host.top ();
    // Touching board button 1 must send "1" on client 1's channel CH001, set client 1's state to
    // 1, play the beep and leave "1" as the command result.
    page (board).doTouch (1);
    waitFor (() -> hub.sentTo ("CH001").contains ("1") && client (1).state == 1);
    assertTrue (host.played (R.raw.beep1));
    waitFor (() -> commandResult (1).equals ("1"));
  }

  @Test
  public void clientReports () throws Exception {
    startOnHub ();
    // Client 2 reports a raw 80 through the hub, and it is expected to be stored as 25 in the
    // local row and then in the cloud row.
    hub.reports.add ("1-sensor-CH002-80");
    waitFor (() -> client (2).value == 25);
    waitFor (() -> cloudRow ("client", 2).optInt ("value") == 25);
    // A check report of 1 from CH001 sets client 1's value to 1 and also sets the board button
    // with kindex 1 to "down".
    hub.reports.add ("1-check-CH001-1");
    TableMain db = db ();
    // The handle is opened once outside the lambda and reused by every poll until the condition
    // holds.
    waitFor (() -> client (1).value == 1 && db.searchButton ("where (kindex='1')").get (0).value.equals ("down"));
    db.close ();
  }

  @Test
  public void clientButtonTouchesBoardButton () throws Exception {
    startOnHub ();
    // Closing the boards first means a Board on top can only come from the wall button report.
    closeBoards ();
    hub.reports.add ("1-button-CH003-0");
    waitFor (() -> host.top () instanceof Board);
    // the wall button's board button (Lamp) is touched, so the lamp gets its down command
    waitFor (() -> hub.sentTo ("CH001").contains ("1"));
  }

  @Test
  public void clientStatesAndChannelToAll () throws Exception {
    Main main = startOnHub ();
    click (main, R.id.btn_state);
    waitFor (() -> host.top () instanceof State);
    State state = (State) host.top ();
    android.widget.LinearLayout rows = state.findViewById (R.id.lin_state);
    // One row per client, five in all. The regex strips the " (n)" suffix from a name before it is
    // compared.
    waitFor (() -> rows.getChildCount () == 5);
    assertTrue (((android.widget.TextView) rows.getChildAt (0).findViewById (R.id.txt_name)).getText ().toString ().startsWith ("1. Lamp ("));
    assertEquals ("3. Wall button", ((android.widget.TextView) rows.getChildAt (2).findViewById (R.id.txt_name)).getText ().toString ().replaceAll (" \\(\\d+\\)", ""));
    click (state, R.id.btn_send_channel_all_clients);
    // The progress view shows at once on the tap and hides only when sending to every channel has
    // finished.
    assertTrue (shown (state, R.id.progress));
    waitFor (() -> !shown (state, R.id.progress));
    for (String channel : new String[] {"CH001", "CH002", "CH003", "CH004", "CH005"}) {
      // Passing the channel as the message names the channel that missed the server message.
      assertTrue (channel, hub.sentTo (channel).contains ("server-AAAAA"));
    }
    waitFor (() -> client (1).state == 1);
  }

  @Test
  public void hubWithoutClientsGetsItsModeBack () throws Exception {
    // Moving every client to server_index 0 leaves hub 1 with no clients before the app starts.
    synchronized (cloud) {
      JSONArray clients = cloud.user (MOBILE).getJSONArray ("client");
      for (int i = 0; i < clients.length (); i++) {
        clients.getJSONObject (i).put ("server_index", 0);
      }
    }
    startOnHub ();
    // the state check finds no client: the hub is set back to the server's channel and mode 1
    waitFor (() -> hub.sentTo ("AAAAA").contains ("mode-1"));
  }

  @Test
  public void silentClientIsRetriedAndMarked () throws Exception {
    synchronized (cloud) {
      // Sets priod to 1 on the third client_kind entry, then waits for client 2 to reach state 1.
      cloud.data.getJSONArray ("client_kind").getJSONObject (2).put ("priod", 1);
    }
    startOnHub ();
    waitFor (() -> client (2).state == 1);
    // The hub stops answering these two channels, so the command to CH001 goes unanswered and is
    // sent again.
    hub.silent.add ("CH001");
    hub.silent.add ("CH002");
    Board board = (Board) host.top ();
    page (board).doTouch (1);
    // Collections.frequency counts "1" sends on CH001, and the retries must total exactly 12.
    waitFor (() -> java.util.Collections.frequency (hub.sentTo ("CH001"), "1") == 12);
    waitFor (() -> commandResult (1).equals ("2"));
    // Once client 2 is silent, it is marked with state 0 and value -9999.
    waitFor (() -> client (2).state == 0 && client (2).value == -9999);
  }

  @Test
  public void deviceExamOfClient () throws Exception {
    pairHub ();
    Main main = startMain ();
    waitFor (() -> Shadows.shadowOf (((ImageView) main.findViewById (R.id.im_server)).getDrawable ()).getCreatedFromResId ()
        == R.drawable.server_connected);
    // Eight taps on the state button open the exam panel.
    for (int i = 0; i < 8; i++) {
      click (main, R.id.btn_state);
    }
    assertTrue (shown (main, R.id.lin_exam));
    ((EditText) main.findViewById (R.id.edittext_exam_serial)).setText ("CLIENT0001");
    // The check report from CH101 is queued before the exam tap, so the hub has an answer ready
    // for the new channel.
    hub.reports.add ("1-check-CH101-0");
    click (main, R.id.im_exam);
    waitFor (() -> host.top () instanceof Console);
    // The exam opens Console, fills the first command button with "channel-CH101" and plays the ok
    // sound once the exam passes.
    waitFor (() -> text (main, R.id.btn_command1).equals ("channel-CH101"));
    waitFor (() -> host.played (R.raw.ok));
    assertTrue (hub.sentTo ("CH101").contains ("server-12345"));
    // On failure the message prints everything the hub received.
    assertTrue (hub.received.toString (), hub.sentTo ("12345").contains ("data"));
    assertTrue (text (host.top (), R.id.txt_console).contains ("result: ok"));
  }

  @Test
  public void hubConsoleSendsLastLine () throws Exception {
    pairHub ();
    Main main = startMain ();
    // Waiting for the serial request means the hub connection is up before the eight taps open the
    // exam panel.
    waitFor (() -> hub.received.contains (">serial"));
    for (int i = 0; i < 8; i++) {
      click (main, R.id.btn_state);
    }
    // Command button 4 fills the field with "data". The clear button then empties it so the test
    // can type its own text.
    click (main, R.id.btn_command4);
    assertEquals ("data", text (main, R.id.edittext_command));
    click (main, R.id.btn_clear_comand);
    ((EditText) main.findViewById (R.id.edittext_command)).setText ("old\nchannel-CH009");
    // Only the last line of the field is sent. The hub then records it as CH009>mode-1, and its
    // answer is appended as "ok" plus a newline.
    click (main, R.id.im_send_command);
    // the hub is asked off the UI thread: its answer comes after the tap returns
    assertEquals ("old\nchannel-CH009", text (main, R.id.edittext_command));
    waitFor (() -> text (main, R.id.edittext_command).equals ("old\nchannel-CH009\nok\n"));
    assertTrue (hub.received.contains ("CH009>mode-1"));
  }
}
