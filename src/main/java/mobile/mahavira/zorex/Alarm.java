/*
 * Shows an alarm screen that loops the chosen bell, pulses an icon once per second and displays
 * the "pm" text from the launching intent. It closes on a tap, on a local "alarm_ended" broadcast,
 * or after sixty seconds. The context field doubles as a liveness flag: onDestroy sets it to null,
 * and every posted or listener callback checks it before acting, because the handler posts are
 * never removed.
 */
package mobile.mahavira.zorex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Alarm extends MainCompactActivity {
    /**
     * Static flag set to true in onCreate and back to false in onDestroy, so other code can tell
     * whether an alarm screen is up.
     */
    public static boolean is_alarm_shown;

    private Context context = this;
    private final Handler handler = new Handler();
    private MediaPlayer media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);

        is_alarm_shown = true;
        SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
        // The stored bell index, default 0, selects an entry of Setting.bell_arr.
        int bell = preferences.getInt("bell", 0);

        media = MediaPlayer.create(context, Setting.bell_arr[bell]);
        media.start();

        // loop the bell until the activity is gone
        media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Replaying on completion loops the bell; the guard stops it once onDestroy has
                // released the player.
                if(context == null) {
                    return;
                }

                media.start();
            }
        });

        String pm = getIntent().getStringExtra("pm");
        // A missing extra becomes empty text rather than null.
        if(pm == null) {
            pm = "";
        }

        ((TextView) findViewById(R.id.txt_pm)).setText(pm);

        final View im = findViewById(R.id.im_alarm);
        // pulse the alarm icon once per second
        handler.post(new Runnable() {
            public void run() {
                if(context == null) {
                    return;
                }

                // A 250 ms grow to double size at 0.8 alpha, then a 500 ms return; the 750 ms
                // pulse ends before the next one-second repost.
                im.animate().setDuration(250).scaleX(2).scaleY(2).alpha(0.8f)
                        .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(context == null)
                            return;

                        im.clearAnimation();

                        im.animate().setDuration(500).scaleX(1).scaleY(1).alpha(1f)
                                .setListener(new AnimatorListenerAdapter() {
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);

                                        if(context == null) {
                                            return;
                                        }

                                        im.clearAnimation();
                                    }
                                });

                    }
                });

                // Reposts itself, so the pulse repeats until the context check stops it.
                handler.postDelayed(this, 1000);
            }
        });

        // close the alarm automatically after one minute
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(context == null) {
                    return;
                }

                finish();
            }
        }, 60000);

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("alarm_ended"));

        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_pm)), Func.getTypeface(context));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context = null;
        // After release the player must not be restarted, which the context guards in the
        // callbacks ensure.
        media.stop();
        media.release();
        is_alarm_shown = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        C.setFullscreen(getWindow(), context, st_mode);
        // Restarts the playback that onPause paused.
        media.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        media.pause();
        super.onPause();
    }

    public void onClick(View v) {
        if(context == null) {
            return;
        }

        finish();
    }

    private final BroadcastReceiver receiver = new  BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any local "alarm_ended" broadcast closes this screen.
            finish();
        }
    };
}
