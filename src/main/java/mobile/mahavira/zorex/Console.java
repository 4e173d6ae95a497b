/*
 * Polls the log that C keeps every 500 ms through a Handler on the UI thread, appends only the
 * lines this screen has not shown yet, and scrolls to the end after each batch.
 */
package mobile.mahavira.zorex;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the lines that C.consoleLog keeps and follows new ones twice a second; back closes it.
 */
public class Console extends MainCompactActivity {
  private Context context = this;
  private final Handler handler = new Handler ();
  /**
   * Count of all lines ever kept that this screen has read; C.readLog turns it into a list index,
   * e.g. 1200 read with 300 dropped starts at index 900.
   */
  private int log_count = 0;

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    st_mode = MODE_STYLE_SECOND;
    setContentView (R.layout.console);
    final TextView txt_console = findViewById (R.id.txt_console);
    final ScrollView scroll_console = findViewById (R.id.scroll_console);
    handler.post (new Runnable () {
      @Override
      public void run () {
        // onDestroy clears context, and returning here without reposting ends the loop.
        if (context == null) {
          return;
        }
        StringBuilder lines = new StringBuilder ();
        log_count = C.readLog (log_count, lines);
        if (lines.length () > 0) {
          txt_console.append (lines);
          // The scroll is posted so it runs after layout has taken in the appended text.
          scroll_console.post (new Runnable () {
            @Override
            public void run () {
              scroll_console.fullScroll (View.FOCUS_DOWN);
            }
          });
        }
        handler.postDelayed (this, 500);
      }
    });
  }

  @Override
  public void onDestroy () {
    context = null;
    super.onDestroy ();
  }

  @Override
  public void onResume () {
    C.setFullscreen (getWindow (), context, st_mode);
    super.onResume ();
  }
}
