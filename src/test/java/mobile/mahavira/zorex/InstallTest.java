/*
 * Exercises the Install screen, opened from Main's install button after sign-in. Scanned codes are
 * fed straight into its scanner result handler. The tests check the detail, save and done views,
 * and what ends up in the local tables and in the cloud user's data. The codes cover a client as a
 * link, a bare client serial, a button client, a hub serial and an unknown serial. One more test
 * shows that Install is not opened when no one is signed in.
 */
package mobile.mahavira.zorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Install a device from a scanned code, from Main. */
public class InstallTest extends Harness {

  /**
   * Signs in, taps install and waits for Install to be on top before returning it.
   */
  private Install openInstall () throws Exception {
    Main main = startSignedIn ();
    click (main, R.id.btn_install);
    waitFor (() -> host.top () instanceof Install);
    return (Install) host.top ();
  }

  /** The scanner's result: the host's part (a camera frame read by the scanner). */
  private static void scan (Install install, String code) {
    // Reflection reads the private result_handler field so that a code can be delivered without a
    // camera. The Result carries only text: its raw bytes and points are null.
    ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField (install, "result_handler");
    handler.handleResult (new Result (code, null, null, BarcodeFormat.QR_CODE));
  }

  @Test
  public void installClientFromLink () throws Exception {
    Install install = openInstall ();
    // A link whose path ends in the serial is accepted, just like the bare serial in saveFails.
    scan (install, "https://www.iot-hub.example/sn/CLIENT0001");
    waitFor (() -> shown (install, R.id.scroll_detail));
    assertTrue (text (install, R.id.txt_detail).contains ("Smart switch"));
    assertTrue (text (install, R.id.txt_detail).contains ("CLIENT0001"));
    // For this client kind, the color row, the icon row and the picture are all shown.
    assertTrue (shown (install, R.id.lin_show_color) && shown (install, R.id.lin_show_icon));
    assertTrue (shown (install, R.id.im_pic));
    ((EditText) install.findViewById (R.id.edittext_name)).setText ("Fan");
    // the password goes over TLS only
    stopCloudSide ("http");
    click (install, R.id.btn_save);
    waitFor (() -> shown (install, R.id.scroll_done));
    // After saving, the done text is s9. One client row and one button row named Fan appear
    // locally.
    assertEquals (install.getString (R.string.s9), text (install, R.id.txt_done));
    TableMain db = db ();
    waitFor (() -> db.searchClient ("where (name='Fan')").size () == 1);
    assertEquals (1, db.searchButton ("where (name='Fan')").size ());
    db.close ();
  }

  @Test
  public void buttonClientChoosesBoardButton () throws Exception {
    Install install = openInstall ();
    scan (install, "BUTTON0001");
    waitFor (() -> shown (install, R.id.scroll_detail));
    // A button client shows the button index row and hides the color row.
    assertTrue (shown (install, R.id.lin_show_button_index));
    assertFalse (shown (install, R.id.lin_show_color));
    click (install, R.id.lin_button_index);
    android.widget.ListView list = install.findViewById (R.id.listview);
    host.pump ();
    // Choosing list position 3 shows Night and ends as button_index 4 in the cloud.
    list.performItemClick (null, 3, 3);
    assertEquals ("Night", text (install, R.id.txt_button_index));
    ((EditText) install.findViewById (R.id.edittext_name)).setText ("Door key");
    click (install, R.id.btn_save);
    waitFor (() -> shown (install, R.id.scroll_done));
    // Index 5 is read as the newly added client's entry in the cloud array.
    JSONObject client = cloud.user (MOBILE).getJSONArray ("client").getJSONObject (5);
    assertEquals (4, client.getInt ("button_index"));
  }

  @Test
  public void saveFails () throws Exception {
    Install install = openInstall ();
    scan (install, "CLIENT0001");
    waitFor (() -> shown (install, R.id.scroll_detail));
    // With the TLS side down the save request fails. The progress view hides, s24 appears in the
    // name message, and the detail view stays.
    stopCloudSide ("https");
    ((EditText) install.findViewById (R.id.edittext_name)).setText ("Fan");
    click (install, R.id.btn_save);
    waitFor (() -> !shown (install, R.id.progress));
    assertEquals (install.getString (R.string.s24), text (install, R.id.txt_enter_name));
    assertTrue (shown (install, R.id.scroll_detail));
  }

  @Test
  public void installHub () throws Exception {
    Install install = openInstall ();
    scan (install, "HUB0000002");
    waitFor (() -> shown (install, R.id.scroll_detail));
    // A hub serial is installed as soon as it is scanned: the detail mentions s20, the done text
    // is s8, no save button is shown, and the cloud then lists two servers.
    assertTrue (text (install, R.id.txt_detail).contains (install.getString (R.string.s20)));
    assertEquals (install.getString (R.string.s8), text (install, R.id.txt_done));
    assertFalse (shown (install, R.id.btn_save));
    assertEquals (2, cloud.user (MOBILE).getJSONArray ("server").length ());
  }

  @Test
  public void invalidSerial () throws Exception {
    Install install = openInstall ();
    scan (install, "ABCDEFGHIJ");
    // An unknown serial only sets the s23 message and leaves the scan view showing.
    waitFor (() -> text (install, R.id.txt_install).equals (install.getString (R.string.s23)));
    assertTrue (shown (install, R.id.scroll_install));
  }

  @Test
  public void needsSignIn () throws Exception {
    // Without a saved sign-in, the install tap shows s3 and Install is never started.
    Main main = startMain ();
    click (main, R.id.btn_install);
    host.pump ();
    assertEquals (main.getString (R.string.s3), text (main, R.id.txt_message));
    assertTrue (host.top () instanceof Main);
  }
}
