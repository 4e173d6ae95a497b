/*
 * Base activity for screens that share one system-UI mode. Subclasses set st_mode before they need
 * it. Each time the window gains or loses focus on API 26 and up, the window, the activity and
 * st_mode are passed to C.setFullscreen. The flag constants are public for use outside this class.
 */
package mobile.mahavira.zorex;

import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MainCompactActivity extends AppCompatActivity {

  public static final int MODE_STYLE_MAIN = 2;
  public static final int MODE_STYLE_SECOND = 1;
  public static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
  public static final int NOT_FULLSCREEN_FLAGS1 = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
  public static final int NOT_FULLSCREEN_FLAGS2 = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  /**
   * Starts as MODE_STYLE_MAIN (2). A subclass can replace it in onCreate, as Remember does with
   * MODE_STYLE_SECOND.
   */
  public int st_mode = MODE_STYLE_MAIN;

  @Override
  public void onWindowFocusChanged (boolean hasFocus) {
    super.onWindowFocusChanged (hasFocus);
    if (Build.VERSION.SDK_INT >= 26) {
      C.setFullscreen (getWindow (), this, st_mode);
    }
  }
}
