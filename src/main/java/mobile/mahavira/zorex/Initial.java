package mobile.mahavira.zorex;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Opened by the alarm notification: ends the alarm everywhere through Main (which pushes
 * "end_alarm" to the cloud), starting Main when it does not run.
 */
public class Initial extends MainCompactActivity {

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    Intent intent = new Intent (this, Main.class);
    if (Main.is_run) {
      LocalBroadcastManager.getInstance (this).sendBroadcast (new Intent ("end_alarm"));
      intent.addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    } else {
      intent.putExtra ("action", "end_alarm");
    }
    startActivity (intent);
    finish ();
  }
}
