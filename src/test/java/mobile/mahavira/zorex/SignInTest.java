/*
 * Signs in through Main's form against the harness cloud and checks what each outcome leaves
 * behind: a saved session and an open Board on success, a cleared password on a wrong password,
 * focus moves on rejected input, the no-internet message when the cloud is down or the request
 * fails, the password visibility toggle, and emptied tables after sign-out.
 */
package mobile.mahavira.zorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SignInTest extends Harness {

  private void type (Main main, String mobile, String password) {
    ((EditText) main.findViewById (R.id.edittext_mobile)).setText (mobile);
    ((EditText) main.findViewById (R.id.edittext_password)).setText (password);
  }

  @Test
  public void signInSavesSessionAndOpensBoard () throws Exception {
    Main main = startMain ();
    // the password goes over TLS only
    stopCloudSide ("http");
    type (main, MOBILE, PASSWORD);
    click (main, R.id.lin_check);
    // Success both opens the Board and shows Main's signed-in panel. A positive session is saved,
    // and the first page shown is Home.
    waitFor (() -> host.top () instanceof Board && shown (main, R.id.lin_end));
    assertEquals (MOBILE, text (main, R.id.txt_mobile));
    assertTrue (app.getSharedPreferences ("setting", 0).getInt ("session", 0) > 0);
    assertEquals ("Home", text (host.top (), R.id.txt_page_name));
  }

  @Test
  public void wrongPasswordClearsIt () throws Exception {
    Main main = startMain ();
    type (main, MOBILE, "wrong");
    click (main, R.id.lin_check);
    waitFor (() -> shown (main, R.id.txt_message));
    assertEquals (main.getString (R.string.s60), text (main, R.id.txt_message));
    // A wrong password shows s60, empties the password field and keeps the signed-in panel hidden.
    assertEquals ("", text (main, R.id.edittext_password));
    assertFalse (shown (main, R.id.lin_end));
  }

  @Test
  public void badInputOnlyMovesFocus () throws Exception {
    Main main = startMain ();
    // The form rejects this mobile number and empty passwords without sending anything: focus
    // moves to the bad field, and the progress view never shows.
    type (main, "0900000000", PASSWORD);
    click (main, R.id.lin_check);
    assertTrue (main.findViewById (R.id.edittext_mobile).isFocused ());
    type (main, MOBILE, "");
    click (main, R.id.lin_check);
    host.pump ();
    assertTrue (main.findViewById (R.id.edittext_password).isFocused ());
    assertFalse (shown (main, R.id.progress));
  }

  @Test
  public void offlineShowsNoInternet () throws Exception {
    // The cloud is down from the start, so once the internet flag is false the tap shows s69 at
    // once, without a request.
    cloud.stop ();
    Main main = startMain ();
    waitFor (() -> !C.internet);
    type (main, MOBILE, PASSWORD);
    click (main, R.id.lin_check);
    assertEquals (main.getString (R.string.s69), text (main, R.id.txt_message));
    cloud.start ();
  }

  @Test
  public void failedRequestHidesProgress () throws Exception {
    Main main = startMain ();
    waitFor (() -> C.internet);
    // With the internet flag already true, only the TLS side fails, so the request is sent and its
    // failure leaves s69 with the progress view hidden.
    stopCloudSide ("https");
    type (main, MOBILE, PASSWORD);
    click (main, R.id.lin_check);
    waitFor (() -> !shown (main, R.id.progress));
    assertTrue (shown (main, R.id.txt_message));
    assertEquals (main.getString (R.string.s69), text (main, R.id.txt_message));
  }

  @Test
  public void showPasswordToggles () throws Exception {
    Main main = startMain ();
    EditText password = main.findViewById (R.id.edittext_password);
    click (main, R.id.im_show_password);
    // Each tap flips the password variation bit of the input type: the first tap clears it and the
    // second sets it again.
    assertEquals (0, password.getInputType () & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
    click (main, R.id.im_show_password);
    assertTrue ((password.getInputType () & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
  }

  @Test
  public void signOutEmptiesTables () throws Exception {
    Main main = startSignedIn ();
    closeBoards ();
    // offline, so that no sync is under way to bring the rows back
    cloud.stop ();
    // Main's private checking flag must also be false, so that no check started before the cloud
    // stopped is still running.
    waitFor (() -> !C.internet && !(boolean) ReflectionHelpers.getField (main, "checking"));
    click (main, R.id.im_end);
    assertTrue (shown (main, R.id.lin_show_check));
    // The defaults "x" and -1 differ from the expected values, so a missing key cannot pass as
    // cleared: sign-out must store an empty password and session 0.
    assertEquals ("", app.getSharedPreferences ("setting", 0).getString ("password", "x"));
    assertEquals (0, app.getSharedPreferences ("setting", 0).getInt ("session", -1));
    TableMain db = db ();
    // Pages, clients and servers must all be gone, so their counts must sum to zero.
    assertEquals (0, db.searchPage ("").size () + db.searchClient ("").size () + db.searchServer ("").size ());
    db.close ();
    cloud.start ();
  }
}
