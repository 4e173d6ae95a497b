package mobile.mahavira.zorex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.Window;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state: the internet flag that Main's internet thread keeps, the log lines that the
 * Console screen shows, the system UI flags and the alarm notification.
 */
public class C {
  public static boolean internet = false;
  /**
   * Lines kept for Console, oldest first. Only the last MAX_LOG_LINES stay.
   */
  public static final List<String> log_lines = new ArrayList<> (0);
  private static final int MAX_LOG_LINES = 1000;
  private static int log_removed = 0;

  static void consoleLog (String text) {
    consoleLog (text, true);
  }

  static void consoleLog (String text, boolean show_log) {
    Log.i ("msg", text);
    if (show_log) {
      synchronized (log_lines) {
        log_lines.add (text);
        if (log_lines.size () > MAX_LOG_LINES) {
          log_lines.remove (0);
          log_removed++;
        }
      }
    }
  }

  static void consoleLog (Exception e) {
    Log.e ("msg", "error", e);
    consoleLog (String.valueOf (e), true);
  }

  /**
   * Lines logged since the given count of all lines ever kept; returns them and the new count.
   */
  static int readLog (int from, StringBuilder out) {
    synchronized (log_lines) {
      int start = Math.max (from - log_removed, 0);
      for (int i = start; i < log_lines.size (); i++) {
        out.append (log_lines.get (i)).append ('\n');
      }
      return log_removed + log_lines.size ();
    }
  }

  /**
   * Any st_mode other than 1 or 2 leaves the visibility unchanged when fullscreen is off.
   */
  static void setFullscreen (Window window, Context context, int st_mode) {
    SharedPreferences st_setting = context.getSharedPreferences ("setting", Context.MODE_PRIVATE);
    if (st_setting.getBoolean ("fullscreen", false)) {
      window.getDecorView ().setSystemUiVisibility (MainCompactActivity.FULLSCREEN_FLAGS);
    } else if (st_mode == MainCompactActivity.MODE_STYLE_SECOND) {
      window.getDecorView ().setSystemUiVisibility (MainCompactActivity.NOT_FULLSCREEN_FLAGS1);
    } else if (st_mode == MainCompactActivity.MODE_STYLE_MAIN) {
      window.getDecorView ().setSystemUiVisibility (MainCompactActivity.NOT_FULLSCREEN_FLAGS2);
    }
  }

  static void sendNotification (Context context, String title, String text, Bitmap big_picture, Intent intent) {
    NotificationManager manager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
    String channel_id = "alarm";
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel (new NotificationChannel (channel_id, context.getString (R.string.s0), NotificationManager.IMPORTANCE_HIGH));
    }
    int id = intent.getIntExtra ("rand", 0);
    PendingIntent pending = PendingIntent.getActivity (context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder (context, channel_id) : new Notification.Builder (context);
    builder.setSmallIcon (android.R.drawable.ic_dialog_alert)
        .setContentTitle (title)
        .setContentText (text)
        .setContentIntent (pending)
        .setAutoCancel (true);
    if (big_picture != null) {
      builder.setStyle (new Notification.BigPictureStyle ().bigPicture (big_picture));
    }
    manager.notify (id, builder.build ());
  }

  /**
   * Writes the stack trace of an uncaught failure to error.txt in the external files dir, which
   * Main sends to the debug host at its next start, then hands on to the previous handler.
   */
  static void catchErrors (final Context context) {
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler ();
    if (previous instanceof ErrorHandler) {
      return;
    }
    Thread.setDefaultUncaughtExceptionHandler (new ErrorHandler () {
      @Override
      public void uncaughtException (Thread thread, Throwable error) {
        try {
          File dir = context.getExternalFilesDir (null);
          FileWriter writer = new FileWriter (new File (dir, "error.txt"), true);
          writer.write (Log.getStackTraceString (error));
          writer.close ();
        } catch (Exception e) {
          Log.e ("msg", "error", e);
        }
        if (previous != null) {
          previous.uncaughtException (thread, error);
        }
      }
    });
  }

  private interface ErrorHandler extends Thread.UncaughtExceptionHandler {}
}
