package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Plays the host's part (Android itself) under Robolectric: starts the activities that the app
 * starts, finishes them, hands results back to their callers, runs the main looper, and gives
 * sounds a length so that MediaPlayer.create works. Screens are kept in start order.
 */
public class Host {
  private static class Screen {
    ActivityController<? extends Activity> controller;
    Activity caller;
    int request_code;
  }

  private final List<Screen> screens = new ArrayList<> ();
  private int unpaired = 0;
  /** Every intent the app started, its own activities and outside ones (browser, settings). */
  public final List<Intent> started = new ArrayList<> ();

  /** Every player the app made, to tell which sounds it played. */
  public final List<MediaPlayer> sounds = new ArrayList<> ();

  public Host () {
    ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo (200, 0));
    ShadowMediaPlayer.setCreateListener ((player, shadow) -> sounds.add (player));
    // frames come as time passes, so endless animations leave the looper idle
    ShadowChoreographer.setPaused (true);
  }

  public <T extends Activity> T launch (Class<T> type, Intent intent) {
    cover ();
    ActivityController<T> controller = Robolectric.buildActivity (type, intent).setup ();
    Screen screen = new Screen ();
    screen.controller = controller;
    screen.caller = top ();
    screen.request_code = -1;
    screens.add (screen);
    return controller.get ();
  }

  /** The top screen goes to the background. */
  private void cover () {
    if (top () != null && !top ().isFinishing ()) {
      screens.get (screens.size () - 1).controller.pause ().stop ();
    }
  }

  public Activity top () {
    return screens.isEmpty () ? null : screens.get (screens.size () - 1).controller.get ();
  }

  @SuppressWarnings ("unchecked")
  public <T extends Activity> T find (Class<T> type) {
    for (int i = screens.size () - 1; i >= 0; i--) {
      Activity activity = screens.get (i).controller.get ();
      if (type.isInstance (activity)) {
        return (T) activity;
      }
    }
    return null;
  }

  /** One turn of the host: the looper's due work, then new and finished screens. */
  public void pump () throws Exception {
    shadowOf (Looper.getMainLooper ()).idle ();
    while (true) {
      Intent intent = shadowOf (RuntimeEnvironment.getApplication ()).peekNextStartedActivity ();
      int request_code = -1;
      if (top () != null) {
        for (; unpaired > 0; unpaired--) {
          shadowOf (top ()).getNextStartedActivityForResult ();
        }
        ShadowActivity.IntentForResult next = shadowOf (top ()).getNextStartedActivityForResult ();
        if (next != null) {
          intent = next.intent;
          request_code = next.requestCode;
        }
      } else if (intent != null) {
        // started from outside an activity: its entry with a request code is read later
        unpaired++;
      }
      if (intent == null) {
        break;
      }
      shadowOf (RuntimeEnvironment.getApplication ()).getNextStartedActivity ();
      started.add (intent);
      ComponentName component = intent.getComponent ();
      if (component == null || !component.getPackageName ().equals (RuntimeEnvironment.getApplication ().getPackageName ())) {
        continue;
      }
      Class<? extends Activity> type = Class.forName (component.getClassName ()).asSubclass (Activity.class);
      Activity running = find (type);
      if (running != null && (intent.getFlags () & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
        for (Screen screen : screens) {
          if (screen.controller.get () == running) {
            cover ();
            screens.remove (screen);
            screens.add (screen);
            screen.controller.start ().resume ();
            break;
          }
        }
        continue;
      }
      Activity caller = top ();
      launch (type, intent);
      screens.get (screens.size () - 1).caller = caller;
      screens.get (screens.size () - 1).request_code = request_code;
    }
    for (Screen screen : new ArrayList<> (screens)) {
      Activity activity = screen.controller.get ();
      if (activity.isFinishing ()) {
        boolean was_top = activity == top ();
        screens.remove (screen);
        if (was_top) {
          screen.controller.pause ().stop ();
        }
        screen.controller.destroy ();
        if (was_top && top () != null) {
          screens.get (screens.size () - 1).controller.start ().resume ();
        }
        if (screen.request_code >= 0 && screen.caller != null && !screen.caller.isFinishing ()) {
          ShadowActivity shadow = shadowOf (activity);
          shadowOf (screen.caller).callOnActivityResult (screen.request_code, shadow.getResultCode (), shadow.getResultIntent ());
        }
      }
    }
    shadowOf (Looper.getMainLooper ()).idle ();
  }

  public boolean played (int raw) {
    for (MediaPlayer player : new ArrayList<> (sounds)) {
      if (shadowOf (player).getSourceResId () == raw) {
        return true;
      }
    }
    return false;
  }

  /** Runs the host until the condition holds or the seconds pass; tells which. */
  public boolean waitFor (double seconds, BooleanSupplier condition) throws Exception {
    long deadline = System.currentTimeMillis () + (long) (seconds * 1000);
    ShadowPausedLooper looper = Shadow.extract (Looper.getMainLooper ());
    while (true) {
      pump ();
      if (condition.getAsBoolean ()) {
        return true;
      }
      if (System.currentTimeMillis () > deadline) {
        return false;
      }
      looper.poll (50);
      looper.idleFor (Duration.ofMillis (50));
    }
  }

  /** Finishes every screen, newest first. */
  public void close () throws Exception {
    for (int i = screens.size () - 1; i >= 0; i--) {
      screens.get (i).controller.get ().finish ();
    }
    pump ();
  }

  /** Saves the top screen as a PNG and returns its visible texts, a line each. */
  public String screenshot (String png) throws Exception {
    // a frame or two, so that a screen just started is laid out
    shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (100));
    View root = top ().getWindow ().getDecorView ();
    Bitmap bitmap = Bitmap.createBitmap (root.getWidth (), root.getHeight (), Bitmap.Config.ARGB_8888);
    root.draw (new android.graphics.Canvas (bitmap));
    try (FileOutputStream out = new FileOutputStream (png)) {
      bitmap.compress (Bitmap.CompressFormat.PNG, 100, out);
    }
    StringBuilder texts = new StringBuilder ();
    collectTexts (root, texts);
    return texts.toString ();
  }

  private static void collectTexts (View view, StringBuilder texts) {
    if (view.getVisibility () != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText ().length () > 0) {
      texts.append (((TextView) view).getText ()).append ('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount (); i++) {
        collectTexts (((ViewGroup) view).getChildAt (i), texts);
      }
    }
  }
}
