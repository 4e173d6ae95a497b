/*
 * Full-screen gauge for one sensor button, chosen by the "kindex" extra. onCreate loads the button
 * and its client from TableMain, picks a dial image by client kind, sizes the views and sets the
 * first needle angle and value text. The cron thread then re-reads the client once a second and,
 * when the value changes, posts a text update and a 500 ms needle rotation to the UI thread. The
 * context field is the shared alive flag: onDestroy nulls it, which stops cron and the UI
 * callbacks. reloadPage sizes the views from the screen and runs again on configuration changes.
 */
package mobile.mahavira.zorex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class Sensor extends MainCompactActivity {
  private Client client = new Client();
  private Context context = this;
  private TableMain db;

  @Override
  protected void onCreate (final Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    // Opened here and closed in onDestroy. cron queries it throughout.
    db = new TableMain (context);
    db.open ();

    setContentView (R.layout.sensor);
    SharedPreferences st_setting = getSharedPreferences ("setting", Context.MODE_PRIVATE);
    // Label display defaults to on (1) when the preference is unset.
    final int show_label = st_setting.getInt ("show_label", 1);
    String version = "";
    try {
      final PackageInfo info = getPackageManager ().getPackageInfo (getPackageName (), 0);
      version = info.versionName;
    } catch (Exception e) {
      C.consoleLog (e);
    }
    ((TextView)findViewById (R.id.txt_version)).setText (version);

    // A missing extra gives 0. get(0) below throws unless a button and its client exist for that
    // index.
    final int btn_kindex = getIntent ().getIntExtra ("kindex", 0);
    List<Button> buttons = db.searchButton ("where (kindex='" + btn_kindex + "')");
    Button btn = buttons.get (0);
    List<Client> clients = db.searchClient ("where (kindex='" + btn.client_index + "')");
    client = clients.get (0);

    if (show_label == 1) {
      ((TextView)findViewById (R.id.txt_name)).setText (btn.name);
    } else {
      findViewById (R.id.txt_name).setVisibility (View.GONE);
    }

    ((ImageView)findViewById (R.id.im_back)).setImageResource (R.drawable.temprature);
    if (client.kind == 2) {
      ((ImageView)findViewById (R.id.im_back)).setImageResource (R.drawable.temprature);
    } else if (client.kind == 3) {
      ((ImageView)findViewById (R.id.im_back)).setImageResource (R.drawable.wet);
    } else if (client.kind == 4) {
      ((ImageView)findViewById (R.id.im_back)).setImageResource (R.drawable.light);
    } else if (client.kind == 5 || client.kind == 12) {
      ((ImageView)findViewById (R.id.im_back)).setImageResource (R.drawable.gas);
    }

    final File dir = getExternalFilesDir (null);
    // The icon is read from app-specific external storage as button_<icon>.png. If that file is
    // absent, the icon view is hidden.
    final String img_path = Objects.requireNonNull (dir).toString () + "/" + "button_" + btn.icon + ".png";
    File image = new File (img_path);
    if (image.exists ()){
      Bitmap myBitmap = BitmapFactory.decodeFile (image.getAbsolutePath ());
      ((ImageView)findViewById (R.id.im_icon)).setImageBitmap (myBitmap);
    } else {
      findViewById (R.id.im_icon).setVisibility (View.GONE);
    }

    reloadPage ();

    String display_value = getString (R.string.s51);
    // 208 is the angle used while no value has been reported.
    float value_angle = 208;
    // -9999 marks a client that has not reported a value yet
    if (client.value != -9999) {
      List<ClientKind> client_kind = db.searchClientKind ("where (kindex='" + client.kind + "')");
      final ClientKind st_client_kind = client_kind.get (0);
      if (client.kind == 2) {
        // Kind 2 maps 10 to 0°, 60 to 119.5° and -40 to -119.5°. For example, 35 gives 119.5 × 25
        // / 50 = 59.75°.
        value_angle = 119.5f * (client.value - 10) / 50;
      } else if (client.kind == 3 || client.kind == 4 || client.kind == 5 || client.kind == 12) {
        // Maps 0 to -119.5° and 100 to 239 - 119.5 = 119.5°, a 239° sweep centred on 0.
        value_angle = client.value * 239 / 100 - 119.5f;
      }
      // The unit string comes from the ClientKind row for this kind, and at least one row must
      // exist.
      display_value = client.value + st_client_kind.unit;
    }
    findViewById (R.id.im_handle).setRotation (value_angle);
    ((TextView)findViewById (R.id.txt_value)).setText (display_value);

    // Started after the first value is drawn. cron compares later readings against client.value.
    cron.start ();
    // The screen stays on while this activity's window is shown.
    getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Func.applyTypeface (Func.getParentView (findViewById (R.id.txt_version)), Func.getTypeface (context));
  }

  @Override
  public void onConfigurationChanged (Configuration newConfig) {
    super.onConfigurationChanged (newConfig);
    // Screen size may have changed, so all view sizes are recomputed.
    reloadPage ();
  }

  @Override
  public void onDestroy () {
    // The interrupt only cuts the current sleep short. cron returns once it sees context as null,
    // which is set first, before the database closes.
    context = null;
    if (! cron.isInterrupted ()) {
      cron.interrupt ();
    }
    db.close ();
    super.onDestroy ();
  }

  @Override
  public void onResume () {
    C.setFullscreen (getWindow (), context, st_mode);
    super.onResume ();
  }

  public void onClick (final View v) {
    if (context == null) {
      return;
    }
    // Any click on a view wired here closes the screen.
    finish ();
  }

  /**
   * Sizes the needle, the dial and the value text from the current screen metrics, so the layout
   * works in either orientation.
   */
  private void reloadPage () {
    final DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int shorter_side = metrics.widthPixels;
    if (metrics.widthPixels > metrics.heightPixels) {
      shorter_side = metrics.heightPixels;
    }
    // The needle square is 80% of shorter_side minus padd on both sides. For example, 1080 px and
    // padd 16 give 864 - 32 = 832.
    RelativeLayout.LayoutParams im_handle_param = new RelativeLayout.LayoutParams ((int) Math.floor (shorter_side * 0.80) - (int) getResources ().getDimension (R.dimen.padd) * 2, (int) Math.floor (shorter_side * 0.80) - (int) getResources ().getDimension (R.dimen.padd) * 2);
    im_handle_param.addRule (RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    findViewById (R.id.im_handle).setLayoutParams (im_handle_param);
    // The background square is shorter_side minus padd on both sides. For example, 1080 - 32 =
    // 1048.
    RelativeLayout.LayoutParams im_back_param = new RelativeLayout.LayoutParams (shorter_side - (int) getResources ().getDimension (R.dimen.padd) * 2, shorter_side - (int) getResources ().getDimension (R.dimen.padd) * 2);
    // The dial is shifted right by one padd through its left margin.
    im_back_param.setMargins ((int) getResources ().getDimension (R.dimen.padd), 0, 0, 0);
    im_back_param.addRule (RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    findViewById (R.id.im_back).setLayoutParams (im_back_param);
    RelativeLayout.LayoutParams txt_value_param = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    txt_value_param.addRule (RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    txt_value_param.addRule (RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    // The value text sits 24% of shorter_side below mid-height. For example, height 1920 and side
    // 1080 give 960 + 259 = 1219.
    txt_value_param.setMargins (0, (int) Math.floor (metrics.heightPixels / 2) + (int) Math.floor (shorter_side * 0.24f), 0, 0);
    findViewById (R.id.txt_value).setLayoutParams (txt_value_param);
  }

  /**
   * Polling thread that is started once in onCreate. Each pass reads the client row again, and it
   * ends only when context becomes null.
   */
  private final Thread cron = new Thread () {
    @Override
    public void run () {
      C.consoleLog ("sensor cron started");
      // keeps polling after an error until the activity is destroyed
      while (true) {
        try {
          while (context != null) {
            // The client is looked up by kindex each pass. An empty result skips the update and
            // the thread waits for the next second.
            List <Client> list = db.searchClient ("where (kindex='" + client.kindex + "')");
            if (list.size () > 0){
              final Client new_client = list.get (0);
              // The UI is touched only when the value differs from the last one seen.
              if (new_client.value != client.value) {
                runOnUiThread (new Runnable () {
                  @Override
                  public void run() {
                    // The activity may be destroyed between posting this task and running it.
                    if (context == null) {
                      return;
                    }
                    String display_value = getString (R.string.s51);
                    float value_angle = 208;
                    // Uses the same angle mapping and -9999 rule as onCreate, applied to the new
                    // reading.
                    if (new_client.value != -9999) {
                      if (new_client.kind == 2) {
                        value_angle = 119.5f * (new_client.value - 10) / 50;
                      } else if (new_client.kind == 3 || new_client.kind == 4 || new_client.kind == 5 || new_client.kind == 12) {
                        value_angle = new_client.value * 239 / 100 - 119.5f;
                      }
                      List<ClientKind> client_kind = db.searchClientKind ("where (kindex='" + new_client.kind + "')");
                      final ClientKind st_client_kind = client_kind.get (0);
                      display_value = new_client.value + st_client_kind.unit;
                    }
                    ((TextView)findViewById (R.id.txt_value)).setText (display_value);
                    // Rotates from the current angle to the new one over 500 ms instead of
                    // jumping.
                    findViewById (R.id.im_handle).animate ().setDuration (500).rotation (value_angle).setListener (new AnimatorListenerAdapter () {
                      @Override
                      public void onAnimationEnd (Animator animation) {
                        super.onAnimationEnd (animation);
                        findViewById (R.id.im_handle).clearAnimation ();
                      }
                    });
                  }
                });
              }
              // Recorded after posting the update, so the next pass compares against this reading.
              client.value = new_client.value;
            }
            // This is where onDestroy's interrupt lands. The catch below logs it and the loop
            // checks context again.
            sleep (1000);
          }
          return;
        } catch (Exception e) {
          C.consoleLog (e);
        }
      }
    }
  };
}
