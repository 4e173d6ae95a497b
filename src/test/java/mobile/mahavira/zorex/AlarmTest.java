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

  @Test
  public void alarmNotificationTapEndsAlarm () throws Exception {
    int other = fromOtherPhone (new JSONObject ().put ("action", "check").put ("session", 0)).getInt ("session");
    startSignedIn ();
    fromOtherPhone (new JSONObject ().put ("action", "push").put ("session", other).put ("data", "alarm,Night,2,0"));
    NotificationManager manager = (NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE);
    waitFor (() -> Shadows.shadowOf (manager).getAllNotifications ().size () == 1);
    Notification notification = Shadows.shadowOf (manager).getAllNotifications ().get (0);
    assertEquals ("Night", notification.extras.getString (Notification.EXTRA_TITLE));
    assertEquals ("22°C", notification.extras.getString (Notification.EXTRA_TEXT));
    notification.contentIntent.send ();
    waitFor (() -> host.started.stream ().anyMatch (i -> i.getComponent ().getClassName ().endsWith ("Initial")));
    waitFor (() -> {
      try {
        return fromOtherPhone (new JSONObject ().put ("action", "check").put ("session", other)).getString ("pm").equals ("end_alarm");
      } catch (Exception e) {
        throw new RuntimeException (e);
      }
    });
    assertEquals (Main.class, host.top ().getClass ());
  }
}
