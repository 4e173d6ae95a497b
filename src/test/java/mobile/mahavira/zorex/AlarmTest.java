/*
 * Plays a second phone on the same account by calling the cloud stub directly, and checks that its
 * pushed alarm reaches this phone as one notification and that opening it, with Main running or
 * not, makes the cloud hand that phone end_alarm at its next check.
 */
package mobile.mahavira.zorex;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

/** An alarm pushed from another phone becomes a notification whose tap ends it everywhere. */
public class AlarmTest extends Harness {

  private JSONObject fromOtherPhone (JSONObject request) throws Exception {
    return cloud.answer (request.put ("mobile", MOBILE).put ("password", PASSWORD));
  }

  /** What the cloud hands the other phone at its next sync. */
  private String pmFor (int session) {
    try {
      return fromOtherPhone (new JSONObject ().put ("action", "check").put ("session", session)).getString ("pm");
    } catch (Exception e) {
      throw new RuntimeException (e);
    }
  }

  @Test
  public void alarmNotificationTapEndsAlarm () throws Exception {
    // A check with session 0 gets the other phone its own session number, used to push and to read
    // its messages.
    int other = fromOtherPhone (new JSONObject ().put ("action", "check").put ("session", 0)).getInt ("session");
    startSignedIn ();
    fromOtherPhone (new JSONObject ().put ("action", "push").put ("session", other).put ("data", "alarm,Night,2,0"));
    NotificationManager manager = (NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE);
    waitFor (() -> Shadows.shadowOf (manager).getAllNotifications ().size () == 1);
    Notification notification = Shadows.shadowOf (manager).getAllNotifications ().get (0);
    assertEquals ("Night", notification.extras.getString (Notification.EXTRA_TITLE));
    assertEquals ("22°C", notification.extras.getString (Notification.EXTRA_TEXT));
    // Sending the content intent does what a tap does: it starts Initial, which with Main running
    // broadcasts end_alarm to it.
    notification.contentIntent.send ();
    waitFor (() -> host.started.stream ().anyMatch (i -> i.getComponent ().getClassName ().endsWith ("Initial")));
    waitFor (() -> pmFor (other).equals ("end_alarm"));
    assertEquals (Main.class, host.top ().getClass ());
  }

  @Test
  public void tapWithoutMainStartsItToEndAlarm () throws Exception {
    int other = fromOtherPhone (new JSONObject ().put ("action", "check").put ("session", 0)).getInt ("session");
    saveSignIn ();
    // Main has not been launched here, so Initial starts it with the end_alarm extra; saveSignIn
    // lets that Main sign in before it pushes.
    host.launch (Initial.class, new android.content.Intent (app, Initial.class));
    waitFor (() -> host.top () instanceof Main);
    waitFor (() -> pmFor (other).equals ("end_alarm"));
  }
}
