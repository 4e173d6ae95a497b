package mobile.mahavira.zorex;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that reapplies system UI flags each time the window gains or loses focus.
 * Subclasses set st_mode to pick the non-fullscreen style.
 */
public class MainCompactActivity extends AppCompatActivity {

  public static final int MODE_STYLE_MAIN = 2;
  public static final int MODE_STYLE_SECOND = 1;
  public static final int FULLSCREEN_FLAGS = 5894;
  public static final int NOT_FULLSCREEN_FLAGS1 = 12560;
  public static final int NOT_FULLSCREEN_FLAGS2 = 4352;
  public int st_mode = 2;

  @Override
  public void onWindowFocusChanged (boolean hasFocus) {
    super.onWindowFocusChanged (hasFocus);
    // Below API 26 the flags are never set here.
    if (Build.VERSION.SDK_INT >= 26) {
      C.setFullscreen (getWindow (), this, st_mode);
    }
  }
}
