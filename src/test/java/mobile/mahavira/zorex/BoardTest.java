/*
 * Runs the Board of the signed-in demo home and acts on it as a user does: touch events on button
 * backs, recognizer results delivered through the Robolectric shadow, and edits to the cloud
 * stub's rows. Each check then polls the phone's database through a fresh TableMain, the cloud's
 * rows or the views until the expected values appear, since syncs run on other threads.
 */
package mobile.mahavira.zorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The board's taps, voice commands, the sensor gauge and the sync of a changed home. */
public class BoardTest extends Harness {

  /**
   * Searches the buttons of every page fragment for the child whose tag equals the kindex, and
   * throws when none matches.
   */
  private View buttonView (Board board, int kindex) {
    for (androidx.fragment.app.Fragment fragment : board.getSupportFragmentManager ().getFragments ()) {
      ViewGroup buttons = fragment.getView ().findViewById (R.id.lin_button);
      for (int i = 0; i < buttons.getChildCount (); i++) {
        if ((int) buttons.getChildAt (i).getTag () == kindex) {
          return buttons.getChildAt (i);
        }
      }
    }
    throw new AssertionError ("no button " + kindex);
  }

  private void tap (Board board, int kindex) {
    View back = buttonView (board, kindex).findViewById (R.id.lin_back);
    long now = SystemClock.uptimeMillis ();
    // A down and an up 50 ms apart at one point go through the view's touch handling, which
    // performClick would bypass.
    back.dispatchTouchEvent (MotionEvent.obtain (now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    back.dispatchTouchEvent (MotionEvent.obtain (now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
  }

  /** The recogniser hears the words: the host's part. */
  private void say (Board board, String words) throws Exception {
    // The click starts listening; results are delivered only once a recognizer exists, as a single
    // candidate.
    click (board, R.id.im_speech);
    waitFor (() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer () != null);
    Bundle results = new Bundle ();
    results.putStringArrayList (SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<> (Arrays.asList (words)));
    Shadows.shadowOf (ShadowSpeechRecognizer.getLatestSpeechRecognizer ()).triggerOnResults (results);
  }

  private Board board () throws Exception {
    startSignedIn ();
    Board board = (Board) host.top ();
    page (board);
    return board;
  }

  private String buttonValue (int kindex) {
    // Opens its own connection on each call so it can sit inside waitFor's repeated checks, and
    // reads the first row for the kindex.
    TableMain db = db ();
    String value = db.searchButton ("where (kindex='" + kindex + "')").get (0).value;
    db.close ();
    return value;
  }

  @Test
  public void toggleClientButtonReachesControlServer () throws Exception {
    Board board = board ();
    tap (board, 1);
    // a sync under way may bring the old value back once: the tap's own writes win after it
    waitFor (() -> buttonValue (1).equals ("down") && cloudRow ("client", 1).optInt ("value") == 1);
    assertEquals ("down", cloudRow ("page", 1).getJSONArray ("button").getJSONObject (0).getString ("value"));
    // the hub's phone reports the command done: this phone polls the result and beeps
    cloud.answer (new JSONObject ().put ("action", "set_command_result").put ("mobile", MOBILE).put ("password", PASSWORD)
        .put ("client_index", "1").put ("result", "1"));
    waitFor (() -> host.played (R.raw.beep1));
    // A second tap flips the button back and must send value 0.
    tap (board, 1);
    waitFor (() -> buttonValue (1).equals ("up") && cloudRow ("client", 1).optInt ("value") == 0);
  }

  @Test
  public void commandButtonAndProgramButton () throws Exception {
    Board board = board ();
    // Two taps in a row; the wait checks client 5, program 1 and button 4 together since each
    // write can land at a different time.
    tap (board, 2);
    tap (board, 4);
    TableMain db = db ();
    waitFor (() -> db.searchClient ("where (kindex='5')").get (0).value == 1
        && db.searchProgram ("where (kindex='1')").get (0).status == 1 && buttonValue (4).equals ("down"));
    db.close ();
    waitFor (() -> cloudRow ("client", 5).optInt ("value") == 1 && cloudRow ("program", 1).optInt ("status") == 1);
  }

  @Test
  public void sensorButtonOpensGaugeThatFollowsValue () throws Exception {
    Board board = board ();
    assertEquals ("22°C", ((android.widget.TextView) buttonView (board, 3).findViewById (R.id.txt_value)).getText ().toString ());
    tap (board, 3);
    waitFor (() -> host.top () instanceof Sensor);
    Sensor sensor = (Sensor) host.top ();
    assertEquals ("22°C", text (sensor, R.id.txt_value));
    assertEquals ("Temperature", text (sensor, R.id.txt_name));
    // The expected handle angle for 22 is 119.5 * 12 / 50, about 28.68 degrees, within 0.01.
    assertEquals (119.5f * 12 / 50, sensor.findViewById (R.id.im_handle).getRotation (), 0.01);
    // The stub's rows are changed under the same lock that cloudRow takes.
    synchronized (cloud) {
      cloudRow ("client", 2).put ("value", -9999);
    }
    // A value of -9999 must make the gauge show the s51 text in place of a number; the later 30
    // proves it recovers.
    waitFor (() -> text (sensor, R.id.txt_value).equals (sensor.getString (R.string.s51)));
    synchronized (cloud) {
      cloudRow ("client", 2).put ("value", 30);
    }
    waitFor (() -> text (sensor, R.id.txt_value).equals ("30°C"));
  }

  @Test
  public void voiceCommandTouchesNamedButton () throws Exception {
    Board board = board ();
    say (board, "turn the Lamp on");
    waitFor (() -> buttonValue (1).equals ("down"));
    assertEquals ("turn the Lamp on", text (board, R.id.txt_speech));
  }

  @Test
  public void speechTurnedOffDuringAnswerLeavesSoundOn () throws Exception {
    Board board = board ();
    click (board, R.id.im_speech);
    // Turns speech on and at once off again while its answer is still playing.
    click (board, R.id.im_speech);
    // the answer clip ends after speech was turned off
    host.waitFor (1, () -> false);
    AudioManager audio = (AudioManager) app.getSystemService (Context.AUDIO_SERVICE);
    assertFalse (audio.isStreamMute (AudioManager.STREAM_MUSIC));
  }

  @Test
  public void sensorWhoseClientIsGoneAndBack () throws Exception {
    Board board = board ();
    // With the cloud stopped no sync can bring the deleted client back, so only the local row
    // decides.
    cloud.stop ();
    waitFor (() -> !C.internet);
    TableMain db = db ();
    Client client = db.searchClient ("where (kindex='2')").get (0);
    db.runSql ("delete from client where (kindex='2')");
    // readLog from 0 returns the count of all lines ever kept, so the difference counts the lines
    // logged during the wait.
    int log_before = C.readLog (0, new StringBuilder ());
    host.waitFor (3, () -> false);
    // the board's check waits between rounds, also while the sensor has no client
    assertTrue (C.readLog (0, new StringBuilder ()) - log_before < 100);
    client.value = 30;
    // Adding the same client back with value 30 must show on button 3 without any sync.
    db.addClient (client);
    waitFor (() -> ((android.widget.TextView) buttonView (board, 3).findViewById (R.id.txt_value)).getText ().toString ().equals ("30°C"));
    db.close ();
    // Restarted so the teardown can stop it again.
    cloud.start ();
  }

  @Test
  public void syncBringsChangedHome () throws Exception {
    Board board = board ();
    // Waits until the first sync has written the icon into the external files dir.
    File icon = new File (app.getExternalFilesDir (null), "button_1.png");
    waitFor (icon::exists);
    TableMain db = db ();
    assertEquals (13, db.searchClientKind ("").size ());
    assertEquals ("2-reset", db.searchClientCode ("where ((client_kind='1') and (client_code='2'))").get (0).command);
    synchronized (cloud) {
      JSONObject page = cloudRow ("page", 1);
      // Copies the second button through its JSON text, so changing kindex, name, position and
      // image leaves the original alone, and adds it as a fifth button.
      page.getJSONArray ("button").put (new JSONObject (page.getJSONArray ("button").getJSONObject (1).toString ())
          .put ("kindex", 9).put ("name", "Garden").put ("mobile_position", 9).put ("im", "garden.png"));
      cloudRow ("client", 4).put ("name", "Back door");
    }
    // Five children mean the board rebuilt its page from the synced rows.
    waitFor (() -> ((ViewGroup) board.findViewById (R.id.lin_button)).getChildCount () == 5);
    // the rebuilt page is the one shown: a voice command touches it
    say (board, "Lamp");
    waitFor (() -> buttonValue (1).equals ("down"));
    assertEquals ("Back door", db.searchClient ("where (kindex='4')").get (0).name);
    // The new image is kept locally under the button_im_ prefix.
    assertTrue (new File (app.getExternalFilesDir (null), "button_im_garden.png").exists ());
    synchronized (cloud) {
      // Index 4 is the button added above; dropping it must bring the local table back to 4 rows.
      cloudRow ("page", 1).getJSONArray ("button").remove (4);
    }
    waitFor (() -> db.searchButton ("").size () == 4);
    db.close ();
  }
}
