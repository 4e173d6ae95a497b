/*
 * Asks for a mobile number and sends it with action "remember" on a background thread. On an "ok"
 * reply it returns the number to the caller as the "mobile" extra with RESULT_OK. The IME Go key
 * and the lin_remember view both lead to onClick, which checks the length and C.internet before
 * the thread starts. The context field works as an alive flag: onDestroy clears it, and both the
 * delayed keypad task and onClick do nothing once it is null. Views change only inside
 * runOnUiThread.
 */
package mobile.mahavira.zorex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class Remember extends MainCompactActivity {

  private Context context = this;

  private final Handler handler = new Handler ();

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);

    // Set before setContentView and before onResume reads it, so this screen uses
    // MODE_STYLE_SECOND instead of the default.
    st_mode = MODE_STYLE_SECOND;
    setContentView (R.layout.remember);

    ((EditText)findViewById (R.id.edittext_mobile)).setOnEditorActionListener (new TextView.OnEditorActionListener () {
      @Override
      public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
          // Go clicks lin_remember, so the keyboard and the button share the same validation and
          // request path.
          findViewById (R.id.lin_remember).performClick ();
        }
        // Returning true consumes every editor action, including those other than Go.
        return true;
      }
    });

    // Runs once on the main thread 500 ms after onCreate. If the activity was destroyed first,
    // context is null and the task returns.
    handler.postDelayed (new Runnable () {
      @Override
      public void run () {
        if (context == null) {
          return;
        }
        Func.showKeypad (context, findViewById (R.id.edittext_mobile));
        findViewById (R.id.edittext_mobile).requestFocus ();
      }
    }, 500);

    Func.applyTypeface (Func.getParentView (findViewById (R.id.lin_back)), Func.getTypeface (context));
  }

  @Override
  public void onDestroy () {
    context = null;
    super.onDestroy ();
  }

  @Override
  public void onResume () {
    // Applies st_mode on every resume, in addition to the focus-change call in the base class.
    C.setFullscreen (getWindow (), context, st_mode);
    super.onResume ();
  }

  public void onClick (final View v) {
    if (context == null) {
      return;
    }
    if (v.getId () == R.id.lin_back) {
      onBackPressed ();
    }
    if (v.getId () == R.id.lin_remember) {
      final String mobile = ((EditText)findViewById (R.id.edittext_mobile)).getText ().toString ();
      // Only the length is checked: exactly 11 characters goes on, and anything else, empty
      // included, refocuses the field and sends nothing.
      if (mobile.length () != 11) {
        findViewById (R.id.edittext_mobile).requestFocus ();
        return;
      }
      // With C.internet false, s24 is shown and no request starts.
      if (! C.internet) {
        ((TextView)findViewById (R.id.txt_remember)).setText (R.string.s24);
        return;
      }
      ((TextView)findViewById (R.id.txt_remember)).setText (R.string.s25);
      // The progress view stays visible until one of the UI-thread callbacks below hides it.
      findViewById (R.id.progress_remember).setVisibility (View.VISIBLE);

      Thread remember_th = new Thread (new Runnable () {
        public void run () {
          try {
            JSONObject params = new JSONObject ();
            params.accumulate ("action", "remember");
            params.accumulate ("mobile", mobile);

            // A missing "message" key makes getString throw, which leads to the catch branch.
            JSONObject json = Func.sendData (params, "https://www.backend.example/data/v2");
            final String message = json.getString ("message");

            Remember.this.runOnUiThread (new Runnable () {
              @Override
              public void run () {
                findViewById (R.id.progress_remember).setVisibility (View.GONE);
                // Messages other than "ok" and "invalid.mobile" only hide the progress. If sending
                // or reading "message" throws, the progress is hidden and s24 shown.
                if (message.equals ("ok")) {
                  final Intent result_intent = new Intent ();
                  result_intent.putExtra ("mobile", mobile);
                  // The result is set before finish so that the caller receives the number.
                  Remember.this.setResult (Activity.RESULT_OK, result_intent);
                  Remember.this.finish ();
                } else if (message.equals ("invalid.mobile")) {
                  ((TextView)findViewById (R.id.txt_remember)).setText (R.string.s27);
                }
              }
            });
          } catch (Exception e) {
            C.consoleLog (e);
            Remember.this.runOnUiThread (new Runnable () {
              @Override
              public void run () {
                findViewById (R.id.progress_remember).setVisibility (View.GONE);
                ((TextView)findViewById (R.id.txt_remember)).setText (R.string.s24);
              }
            });
          }
        }
      });
      remember_th.start ();
    }
  }
}
