/*
 * Drives the account screens through Main as a user would, filling EditTexts and clicking, while
 * the cloud stub plays the server. register leaves SetMobile on its code step; the two sign-up
 * tests then supply the code by typing or by an SMS broadcast, and both must end with Main signed
 * in as the new number with its password saved. The password tests cover a number the cloud
 * rejects, a known number, and a cloud whose https side stops.
 */
package mobile.mahavira.zorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

/** Register with the SMS code, and the forgotten password, from Main. */
public class AccountTest extends Harness {
  private static final String NEW_MOBILE = "09121234567";

  private SetMobile register (Main main) throws Exception {
    click (main, R.id.btn_set_mobile);
    waitFor (() -> host.top () instanceof SetMobile);
    // The top activity is cast only after waitFor has seen it is SetMobile.
    SetMobile set_mobile = (SetMobile) host.top ();
    ((EditText) set_mobile.findViewById (R.id.edittext_mobile)).setText (NEW_MOBILE);
    ((EditText) set_mobile.findViewById (R.id.edittext_name)).setText ("Sara");
    ((EditText) set_mobile.findViewById (R.id.edittext_password)).setText ("secret");
    click (set_mobile, R.id.lin_set_mobile);
    waitFor (() -> shown (set_mobile, R.id.scroll_sms_code));
    assertTrue (text (set_mobile, R.id.txt_header).contains ("2"));
    return set_mobile;
  }

  private String smsCode () {
    // The code is the text after the last colon of the newest line the cloud stub printed.
    String sms = cloud.printed.get (cloud.printed.size () - 1);
    return sms.substring (sms.lastIndexOf (':') + 1);
  }

  private void assertSignedInAsNewUser (Main main) throws Exception {
    waitFor (() -> shown (main, R.id.lin_end));
    assertEquals (NEW_MOBILE, text (main, R.id.txt_mobile));
    assertEquals ("secret", app.getSharedPreferences ("setting", 0).getString ("password", ""));
  }

  @Test
  public void registerWithTypedCode () throws Exception {
    Main main = startMain ();
    // the password goes over TLS only
    stopCloudSide ("http");
    SetMobile set_mobile = register (main);
    String code = smsCode ();
    ((EditText) set_mobile.findViewById (R.id.edittext_sms_code)).setText (code.equals ("0000") ? "1111" : "0000");
    // The first submit uses a code chosen to differ from the real one, so it always fails and must
    // show s28 before the real code is typed.
    click (set_mobile, R.id.lin_sms_cod);
    waitFor (() -> text (set_mobile, R.id.txt_sms_code).equals (set_mobile.getString (R.string.s28)));
    ((EditText) set_mobile.findViewById (R.id.edittext_sms_code)).setText (code);
    click (set_mobile, R.id.lin_sms_cod);
    assertSignedInAsNewUser (main);
  }

  /** A GSM SMS-DELIVER PDU whose body is the given 7-bit text. */
  private static byte[] pdu (String body) {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream ();
    // The header's last byte is the count of characters, not of packed bytes.
    byte[] head = {0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0x00, 0x00,
        0x42, 0x10, 0x51, 0x21, 0x03, 0x54, 0x00, (byte) body.length ()};
    out.write (head, 0, head.length);
    int bits = 0;
    int acc = 0;
    // Appends each character's low 7 bits after the previous ones, low bits first, writing a byte
    // whenever 8 are ready; "ab" gives acc 0x61 with 7 bits, then 0x3161 with 14, writes 0x61 and
    // keeps 0x31 with 6 bits, which the tail step writes.
    for (char c : body.toCharArray ()) {
      acc |= (c & 0x7f) << bits;
      bits += 7;
      while (bits >= 8) {
        out.write (acc & 0xff);
        acc >>>= 8;
        bits -= 8;
      }
    }
    if (bits > 0) {
      out.write (acc & 0xff);
    }
    return out.toByteArray ();
  }

  @Test
  public void registerWithCodeFromSms () throws Exception {
    Main main = startMain ();
    register (main);
    Intent sms = new Intent ("android.provider.Telephony.SMS_RECEIVED");
    // The body holds the code after a colon, so the app can take it from the message without
    // anything typed.
    sms.putExtra ("pdus", (Object[]) new byte[][] {pdu ("code:" + smsCode ())});
    sms.putExtra ("format", "3gpp");
    app.sendBroadcast (sms);
    assertSignedInAsNewUser (main);
  }

  @Test
  public void forgottenPassword () throws Exception {
    Main main = startMain ();
    stopCloudSide ("http");
    click (main, R.id.btn_remember);
    waitFor (() -> host.top () instanceof Remember);
    Remember remember = (Remember) host.top ();
    ((EditText) remember.findViewById (R.id.edittext_mobile)).setText ("09111111111");
    click (remember, R.id.lin_remember);
    // An unknown number must give s27 and keep Remember open.
    waitFor (() -> text (remember, R.id.txt_remember).equals (remember.getString (R.string.s27)));
    ((EditText) remember.findViewById (R.id.edittext_mobile)).setText (MOBILE);
    click (remember, R.id.lin_remember);
    // The known number returns to Main with the number filled in and the s26 message shown.
    waitFor (() -> host.top () == main);
    assertEquals (MOBILE, text (main, R.id.edittext_mobile));
    assertTrue (shown (main, R.id.txt_message));
    assertEquals (main.getString (R.string.s26), text (main, R.id.txt_message));
  }

  @Test
  public void forgottenPasswordRequestFails () throws Exception {
    Main main = startMain ();
    click (main, R.id.btn_remember);
    waitFor (() -> host.top () instanceof Remember);
    Remember remember = (Remember) host.top ();
    // Waits for Main's internet check to report a connection, so the failure shown comes from the
    // stopped https side and not from a missing network.
    waitFor (() -> C.internet);
    stopCloudSide ("https");
    ((EditText) remember.findViewById (R.id.edittext_mobile)).setText (MOBILE);
    click (remember, R.id.lin_remember);
    waitFor (() -> !shown (remember, R.id.progress_remember));
    assertEquals (remember.getString (R.string.s24), text (remember, R.id.txt_remember));
  }
}
