/*
 * Covers Main's side screens and app-wide behaviour. That includes the console fed by consoleLog,
 * the web page opened for an unlisted phone, the error file written by the default uncaught
 * exception handler and sent at the next start, the fullscreen flags, the Setting screen that
 * stores its choices in the "setting" preferences on back, the spacing picker shown on the Board,
 * the boot receiver, and exit. Preferences are read straight from the app to check what each
 * screen saved.
 */
package mobile.mahavira.zorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Console, error report, fullscreen, settings, start at boot and exit, from Main. */
public class ScreensTest extends Harness {

  @Test
  public void consoleShowsAndFollowsLog () throws Exception {
    // With a saved sign-in for a listed phone, the arm tap opens Console instead of the web page.
    saveSignIn ();
    Main main = startMain ();
    click (main, R.id.lin_arm);
    waitFor (() -> host.top () instanceof Console);
    Console console = (Console) host.top ();
    waitFor (() -> text (console, R.id.txt_console).contains ("start main"));
    // A line logged with false is left out of the console, while the default call shows up.
    C.consoleLog ("hidden line", false);
    C.consoleLog ("new line");
    waitFor (() -> text (console, R.id.txt_console).contains ("new line"));
    assertFalse (text (console, R.id.txt_console).contains ("hidden line"));
  }

  @Test
  public void unlistedPhoneGetsWebPage () throws Exception {
    // A phone number that the cloud doesn't list makes the arm tap open a web page with
    // ACTION_VIEW.
    app.getSharedPreferences ("setting", 0).edit ().putString ("mobile", "09129999999").commit ();
    Main main = startMain ();
    click (main, R.id.lin_arm);
    host.pump ();
    Intent page = host.started.get (host.started.size () - 1);
    assertEquals (Intent.ACTION_VIEW, page.getAction ());
    assertEquals (Uri.parse ("http://www.iot-hub.example"), page.getData ());
  }

  @Test
  public void failureIsReportedAtNextStart () throws Exception {
    Main main = startMain ();
    File error = new File (app.getExternalFilesDir (null), "error.txt");
    // Calling the default handler directly writes error.txt under the app's external files
    // directory. At the next start the file is removed and its text is sent to the cloud.
    Thread.getDefaultUncaughtExceptionHandler ().uncaughtException (Thread.currentThread (), new IllegalStateException ("boom"));
    assertTrue (new String (Files.readAllBytes (error.toPath ()), StandardCharsets.UTF_8).contains ("IllegalStateException: boom"));
    main.finish ();
    host.pump ();
    startMain ();
    waitFor (() -> !error.exists ());
    assertTrue (cloud.printed.get (cloud.printed.size () - 1).contains ("boom"));
  }

  @Test
  public void fullscreenSettingAndScreenMode () throws Exception {
    Main main = startMain ();
    // Main and Setting use different non-fullscreen flag sets. After fullscreen is switched on,
    // Main applies FULLSCREEN_FLAGS once it receives a window focus gain, which the test delivers
    // by hand.
    assertEquals (MainCompactActivity.NOT_FULLSCREEN_FLAGS2, main.getWindow ().getDecorView ().getSystemUiVisibility ());
    click (main, R.id.btn_setting);
    waitFor (() -> host.top () instanceof Setting);
    Setting setting = (Setting) host.top ();
    assertEquals (MainCompactActivity.NOT_FULLSCREEN_FLAGS1, setting.getWindow ().getDecorView ().getSystemUiVisibility ());
    click (setting, R.id.lin_setting_fullscreen);
    setting.onBackPressed ();
    host.pump ();
    main.onWindowFocusChanged (true);
    assertEquals (MainCompactActivity.FULLSCREEN_FLAGS, main.getWindow ().getDecorView ().getSystemUiVisibility ());
  }

  @Test
  public void settingsAreSavedOnBack () throws Exception {
    Main main = startMain ();
    click (main, R.id.btn_setting);
    waitFor (() -> host.top () instanceof Setting);
    Setting setting = (Setting) host.top ();
    click (setting, R.id.lin_setting_bell);
    ListView list = setting.findViewById (R.id.listview);
    // Bell position 2 is shown as s33 plus " 3" and is saved as 2.
    list.performItemClick (null, 2, 2);
    assertEquals (setting.getString (R.string.s33) + " 3", text (setting, R.id.txt_setting_bell));
    click (setting, R.id.lin_im_setting_bell);
    assertTrue (host.played (R.raw.bell3));
    click (setting, R.id.lin_setting_beep);
    // Beep position 0 is shown as s36 and is saved as -1.
    list.performItemClick (null, 0, 0);
    assertEquals (setting.getString (R.string.s36), text (setting, R.id.txt_setting_beep));
    click (setting, R.id.lin_setting_show_label);
    click (setting, R.id.lin_setting_boot);
    // Choices reach the preferences only when the user leaves with back.
    setting.onBackPressed ();
    host.pump ();
    android.content.SharedPreferences saved = app.getSharedPreferences ("setting", 0);
    assertEquals (2, saved.getInt ("bell", 0));
    assertEquals (-1, saved.getInt ("beep", 0));
    assertEquals (0, saved.getInt ("show_label", 1));
    assertTrue (saved.getBoolean ("boot", false));
  }

  @Test
  public void spacingIsSetOnTheBoard () throws Exception {
    Main main = startSignedIn ();
    // With the boards closed, a Board on top can only come from the spacing button.
    closeBoards ();
    click (main, R.id.btn_setting);
    waitFor (() -> host.top () instanceof Setting);
    click (host.top (), R.id.btn_padd);
    waitFor (() -> host.top () instanceof Board);
    Board board = (Board) host.top ();
    assertTrue (shown (board, R.id.num_padd));
    NumberPicker picker = board.findViewById (R.id.num_padd);
    picker.setValue (20);
    ((NumberPicker.OnValueChangeListener) org.robolectric.util.ReflectionHelpers.getField (picker, "mOnValueChangeListener"))
        .onValueChange (picker, 12, 20);
    waitFor (() -> app.getSharedPreferences ("setting", 0).getInt ("padd", 0) == 20);
    board.onBackPressed ();
    host.pump ();
    // Back returns to Setting, whose spacing button now shows the saved 20.
    assertTrue (host.top () instanceof Setting);
    assertTrue (text (host.top (), R.id.btn_padd).contains ("(20)"));
  }

  @Test
  public void spacingWithNoPagesThenPagesCome () throws Exception {
    // No one is signed in, so the spacing Board opens with no pages, yet the picker still saves.
    Main main = startMain ();
    click (main, R.id.btn_setting);
    waitFor (() -> host.top () instanceof Setting);
    click (host.top (), R.id.btn_padd);
    waitFor (() -> host.top () instanceof Board);
    Board board = (Board) host.top ();
    NumberPicker picker = board.findViewById (R.id.num_padd);
    picker.setValue (20);
    ((NumberPicker.OnValueChangeListener) org.robolectric.util.ReflectionHelpers.getField (picker, "mOnValueChangeListener"))
        .onValueChange (picker, 12, 20);
    waitFor (() -> app.getSharedPreferences ("setting", 0).getInt ("padd", 0) == 20);
    // a sync brings a page with a button: the board shows it
    TableMain db = db ();
    // Rows are added directly to the local tables, as a sync would add them, and the open board
    // must pick up the new page name.
    Page page = new Page ();
    page.kindex = 1;
    page.name = "Home";
    db.addPage (page);
    Button button = new Button ();
    button.kindex = 1;
    button.page_index = 1;
    button.name = "Lamp";
    db.addButton (button);
    db.close ();
    waitFor (() -> text (board, R.id.txt_page_name).equals ("Home"));
  }

  @Test
  public void bootStartsMainOnlyWhenSet () throws Exception {
    // With boot unset, the broadcast starts nothing, so nothing is on top. After boot is set to
    // true, the same broadcast starts Main.
    app.sendBroadcast (new Intent (Intent.ACTION_BOOT_COMPLETED));
    host.pump ();
    assertNull (host.top ());
    app.getSharedPreferences ("setting", 0).edit ().putBoolean ("boot", true).commit ();
    app.sendBroadcast (new Intent (Intent.ACTION_BOOT_COMPLETED));
    waitFor (() -> host.top () instanceof Main);
  }

  @Test
  public void exitAndBack () throws Exception {
    Main main = startMain ();
    click (main, R.id.btn_reset);
    // An open connection panel makes back close the panel instead of finishing Main. Only the exit
    // button finishes it.
    main.findViewById (R.id.lin_connection_setting).setVisibility (android.view.View.VISIBLE);
    main.onBackPressed ();
    assertFalse (shown (main, R.id.lin_connection_setting));
    assertFalse (main.isFinishing ());
    click (main, R.id.btn_exit);
    assertTrue (main.isFinishing ());
  }
}
