/*
 * Shows the clients linked to the current server as a numbered list and keeps it up to date while
 * the screen is open. onCreate opens the database, builds the list once and starts a background
 * thread that polls the client table every 128 ms. When rows change, the thread hands a rebuild to
 * the UI thread. When Main.current_client_state_check changes, it moves an animated marker from
 * one row to another. Each row's tag holds its client's kindex, and that tag is what links the
 * marker to a row.
 */
package mobile.mahavira.zorex;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class State extends MainCompactActivity {

    private TableMain db;
    private Context context = this;
    private final Handler handler = new Handler();

    /**
     * The list is built before the poll thread starts. Even so, the thread's remembered count
     * starts at 0, so with three clients stored its first pass sees 3 != 0 and posts one more
     * rebuild.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.state);
        db = new TableMain(context);
        db.open();

        showState();
        cron.start();

        Func.applyTypeface(Func.getParentView(findViewById(R.id.lin_state)), Func.getTypeface(context));
    }

    @Override
    public void onDestroy() {
        // A null context marks the screen as destroyed. The poll thread, its queued refreshes, the
        // progress runnable and onClick all stop on it.
        context = null;
        // The interrupt only cuts short the current sleep. The InterruptedException is caught and
        // logged inside the loop, and the loop ends at its next context check, which is why
        // context is cleared first.
        if (!cron.isInterrupted())
            cron.interrupt();
        db.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        C.setFullscreen(getWindow(), context, st_mode);
        super.onResume();
    }

    /**
     * A click on the send button raises the shared Main.send_channel_all_clients flag, shows the
     * progress indicator and disables the button. Any other view routed here closes the screen.
     */
    public void onClick(View view) {
        if (context == null) {
            return;
        } else if (view.getId() == R.id.btn_send_channel_all_clients) {
            Main.send_channel_all_clients = true;
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_send_channel_all_clients).setEnabled(false);

            // Runs right after the click and then reposts itself every 1000 ms while the flag
            // stays true. The chain ends, restoring the button and hiding the progress, only when
            // code elsewhere clears the flag or the screen is destroyed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (context == null)
                        return;
                    if (!Main.send_channel_all_clients) {
                        findViewById(R.id.progress).setVisibility(View.GONE);
                        findViewById(R.id.btn_send_channel_all_clients).setEnabled(true);
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            });

        } else {
            finish();
        }
    }

    // polls the client table and refreshes the list and the search marker when they change
    private final Thread cron = new Thread() {
        @Override
        public void run() {
            C.consoleLog("state cron started");
            // The change marker is a wall-clock time in milliseconds. After each rebuild is posted
            // it moves to the current time, so only rows stamped later than that point trigger the
            // next rebuild.
            double state_cdate = Calendar.getInstance().getTimeInMillis();
            int client_count = 0;
            int state_check = 0;
            while (true) {
                try {
                    if (context == null) {
                        break;
                    }
                    // Counts the current server's rows, leaving out server index 0. A deletion
                    // that leaves 2 rows where 3 were counted triggers a rebuild even though no
                    // row carries a newer timestamp.
                    int new_client_count = db.dbCount(TableMain.table_client, "where ((" + TableMain.column_server_index + "='" + Main.server_index + "') and (" + TableMain.column_server_index + "<>'0'))");
                    // The timestamp query is not limited to the current server, so a newer stamp
                    // on any client triggers a rebuild.
                    if (db.searchClient("where (" + TableMain.column_state_cdate + ">'" + state_cdate + "')").size() > 0 || new_client_count != client_count) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (context == null)
                                    return;
                                showState();
                            }
                        });
                        state_cdate = Calendar.getInstance().getTimeInMillis();
                        client_count = new_client_count;
                    }

                    if (Main.current_client_state_check != state_check) {
                        // The old index is copied into a final local so the runnable can clear the
                        // marker of the row it was on. Since state_check starts at 0, the first
                        // change clears a row only if some client has kindex 0.
                        final int previous_state_check = state_check;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSearchState(previous_state_check, Main.current_client_state_check);
                            }
                        });
                        state_check = Main.current_client_state_check;
                    }
                    // The 128 ms sleep sets the polling rate. Any exception in a pass is only
                    // logged, so the loop keeps running until the context check stops it.
                    sleep(128);
                } catch (Exception e) {
                    C.consoleLog(e);
                }
            }
        }
    };

    /**
     * The row tagged index_from loses its animation and hides its marker. The row tagged index_to
     * shows its marker sliding from minus to plus one radius dimension, repeating every 500 ms. An
     * index that matches no row is skipped. Every child of lin_state must carry an Integer tag, as
     * showState sets.
     */
    private void showSearchState(int index_from, int index_to) {
        LinearLayout lin;
        lin = findViewById(R.id.lin_state);
        for (int i = 0; i < lin.getChildCount(); i++) {
            if ((int) lin.getChildAt(i).getTag() == index_from) {
                lin.getChildAt(i).findViewById(R.id.im_state).clearAnimation();
                lin.getChildAt(i).findViewById(R.id.im_state).setVisibility(View.GONE);
            } else if ((int) lin.getChildAt(i).getTag() == index_to) {
                lin.getChildAt(i).findViewById(R.id.im_state).setVisibility(View.VISIBLE);
                TranslateAnimation translateAnimation = new TranslateAnimation(-getResources().getDimension(R.dimen.radius), getResources().getDimension(R.dimen.radius), 0, 0);
                translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
                translateAnimation.setDuration(500);
                lin.getChildAt(i).findViewById(R.id.im_state).startAnimation(translateAnimation);
            }
        }
    }

    /**
     * Rebuilds the list from scratch, ordered by creation date, and hides every marker. The marker
     * only comes back when the poll thread sees the next index change. State 0 shows in white and
     * state 1 in the state color; any other value keeps the layout's color. With no clients, it
     * shows the empty message and hides the send button and its progress indicator.
     */
    private void showState() {
        LinearLayout lin = findViewById(R.id.lin_state);
        lin.removeAllViews();
        LayoutInflater layoutInflater = getLayoutInflater();
        boolean client_ok = false;
        Client client;
        List<Client> clients = db.searchClient("where ((" + TableMain.column_server_index + "='" + Main.server_index + "') and (" + TableMain.column_server_index + "<>'0'))" + " order by " + TableMain.column_cdate + " asc");
        int number = 1;
        for (int i = 0; i < clients.size(); i++) {
            client = clients.get(i);
            client_ok = true;
            View client_state_view = layoutInflater.inflate(R.layout.client_state, lin, false);
            Func.applyTypeface((ViewGroup) client_state_view, Func.getTypeface(context));
            LinearLayout.LayoutParams lin_val;
            lin_val = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                lin_val.topMargin = (int) getResources().getDimension(R.dimen.radius);
            }
            client_state_view.setLayoutParams(lin_val);
            String text = number + ". ";
            // listed mobile numbers also see the connection count
            String allow = "09000000001|09000000002|09000000003|09000000004|09000000005";
            // The count is appended only when the stored "mobile" preference exactly matches one
            // of the pipe-separated entries. For example, the second row for a client named Lamp
            // with 4 connections reads "2. Lamp (4)"; otherwise it reads "2. Lamp".
            String mobile = getSharedPreferences("setting",MODE_PRIVATE).getString("mobile","");
            String text_name;
            if (Arrays.asList(allow.split("\\|")).contains(mobile))
                text_name = text + client.name + " (" + client.connection_count + ")";
            else
                text_name = text + client.name ;
            ((TextView) client_state_view.findViewById(R.id.txt_name)).setText(text_name);
            number++;
            client_state_view.setTag(client.kindex);
            client_state_view.findViewById(R.id.im_state).setVisibility(View.GONE);
            if (client.state == 0) {
                ((TextView) client_state_view.findViewById(R.id.txt_name)).setTextColor(getResources().getColor(R.color.white));
            } else if (client.state == 1) {
                ((TextView) client_state_view.findViewById(R.id.txt_name)).setTextColor(getResources().getColor(R.color.state));
            }

            lin.addView(client_state_view);
        }
        if (client_ok) {
            findViewById(R.id.txt_no_server).setVisibility(View.GONE);
            findViewById(R.id.btn_send_channel_all_clients).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txt_no_server).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_send_channel_all_clients).setVisibility(View.GONE);
            findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }
}
