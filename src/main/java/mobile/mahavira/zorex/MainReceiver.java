/*
 * Handles broadcasts and reacts only to BOOT_COMPLETED. It opens Main only when the "boot" flag in
 * the private "setting" preferences is true, and that flag defaults to false.
 */
package mobile.mahavira.zorex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MainReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    C.consoleLog("new broadcast");
    final String action = intent.getAction ();
    // Broadcasts that carry no action are logged and otherwise ignored.
    if (action != null) {
      // Boot
      if (action.equals ("android.intent.action.BOOT_COMPLETED")) {
        C.consoleLog("boot app");
        SharedPreferences st_setting = context.getSharedPreferences ("setting", Context.MODE_PRIVATE);
        if (st_setting.getBoolean ("boot", false)) {
          Intent start_intent = new Intent(context, Main.class);
          // A receiver context is not an activity, so the launch needs FLAG_ACTIVITY_NEW_TASK.
          start_intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity (start_intent);
        }
      }
    }
  }
}
