/*
 * Builds one page of a control board: it reads layout settings from the "setting" preferences,
 * loads the page's optional background and its buttons from the local database, and lays the
 * buttons out on a grid whose shape depends on orientation. Touching a tile writes the new state
 * into the button, client and program tables and, when C.internet is set, posts the command to a
 * remote server on a worker thread, polling for a result when another device serves the client.
 * doTouch, updateButtonColor and updateSensorValue let outside code replay a touch or refresh a
 * tile, finding it by the kindex tag each tile carries. The database is open from onCreateView to
 * onDestroyView, and context is nulled there so that delayed callbacks and the worker thread stop.
 */
package mobile.mahavira.zorex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class BoardChild extends Fragment {

    private View view_mother;
    private LayoutInflater inflater;
    /**
     * view_mother, inflater and context are set in onCreateView; context also serves as an alive
     * flag, nulled in onDestroyView and checked by callbacks before they touch views.
     */
    private Context context;

    private TableMain db;
    /**
     * How many times setButtonTask polls for a command result, waiting 2000 ms after each
     * unsuccessful poll, so about eight seconds of waiting before it gives up silently.
     */
    private final int NUMBER_OF_TRY = 4;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; used only for the double-tap window.
     */
    private final Handler handler = new Handler();
    /**
     * Public and never changed in this class; while it is false, touches on tiles are ignored.
     */
    public boolean can_down = true;
    /**
     * True during the 250 ms after a first tap on lin_main; a second tap inside that window
     * finishes the activity.
     */
    public boolean has_clicked = false;
    /**
     * Position of this page in the page list sorted by kindex ascending, not the page's kindex
     * itself.
     */
    private int page = 0;

    /**
     * Fragments need a public no-argument constructor for recreation by the framework; the page
     * number arrives through the arguments bundle instead.
     */
    public BoardChild() { }

    /**
     * Orders buttons by mobile_position for the portrait grid.
     */
    private final Comparator<Button> comparator_mobile = new Comparator<Button>(){
        @Override
        public int compare(Button u1, Button u2) {
            return Integer.compare(u1.mobile_position, u2.mobile_position);
        }
    };

    /**
     * Orders buttons by desktop_position for the landscape grid.
     */
    private final Comparator<Button> comparator_desktop = new Comparator<Button>(){
        @Override
        public int compare(Button u1, Button u2) {
            return Integer.compare(u1.desktop_position, u2.desktop_position);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are required because getInt is called on the bundle directly; a missing "page"
        // key falls back to position 0.
        Bundle bundle = getArguments();
        page = bundle.getInt("page", 0);

        this.inflater = inflater;
        view_mother = inflater.inflate(R.layout.board_child, container, false);
        context = view_mother.getContext();
        // Stays open for the life of the view and is closed in onDestroyView; the touch handlers
        // and updateSensorValue query it later, so they depend on it being open.
        db = new TableMain(context);
        db.open();

        // Must run after view_mother, context, inflater and db are set, since reloadPage reads all
        // four.
        reloadPage();

        // Double-tap detector: the first tap arms has_clicked and schedules a reset 250 ms later;
        // a tap while it is armed finishes the hosting activity.
        view_mother.findViewById(R.id.lin_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!has_clicked) {
                    has_clicked = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroyView nulls context, so this check turns a pending reset
                            // into a no-op once the view is gone.
                            if(context == null) return;
                            has_clicked = false;
                        }
                    }, 250);
                }

                else {
                    getActivity().finish();
                }
            }
        });

        //Change Font
        Func.applyTypeface(Func.getParentView(view_mother.findViewById(R.id.txt_no_button)), Func.getTypeface(context));

        return view_mother;
    }

    @Override
    public void onDestroyView() {
        // Closed before context is cleared; afterwards doTouch, updateButtonColor and
        // updateSensorValue return early on the null context instead of reaching the closed
        // database.
        db.close();
        context = null;
        super.onDestroyView();
    }

    /**
     * Rebuilds the whole page from the database and preferences: background image, tile grid,
     * labels, colours and listeners. Calling it again on a live view is fine because lin_button is
     * emptied first.
     */
    public void reloadPage() {

        //get settings
        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // show_label defaults to 1, which shows names; 0 hides them and enlarges the icon. padd is
        // a pixel spacing used both between tiles and as the outer margin.
        int show_label = pref.getInt("show_label", 1);
        int padd = pref.getInt("padd", (int)(context.getResources().getDimension(R.dimen.padd)));
        // opc is stored as an int percentage and divided by 100 where it is applied, so
        // Setting.DEFAULT_OPC is read on the same scale.
        float opacity = pref.getInt("opc", Setting.DEFAULT_OPC);
        boolean fullscreen = pref.getBoolean("fullscreen", false);

        //get resolution
        DisplayMetrics metrics = new DisplayMetrics();
        // Raw display size in pixels; widthPixels >= heightPixels is treated as landscape
        // throughout this method.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //get pages
        List<Page> pages = db.searchPage("order by kindex asc");

        //show page im
        if(pages.get(page).im.length() > 0) {

            // The page background is a file under the app's external files directory, named
            // page_im_ followed by the stored im value.
            String filename = Objects.requireNonNull(getActivity().getExternalFilesDir(null)).toString() + "/page_im_" + pages.get(page).im;
            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            // In landscape the stored image is turned a quarter turn first, so the scaling below
            // compares the rotated width and height with the screen.
            if(metrics.widthPixels >= metrics.heightPixels) {
                Matrix matrix = new Matrix();
                matrix.postRotate(-90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            // In fullscreen the target height grows by the system navigation bar height, when that
            // platform dimen exists, plus a fixed 80 pixels.
            if(fullscreen) {
                int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    screenHeight += getResources().getDimensionPixelSize(resourceId);
                }
                screenHeight += 80;
            }

            // Only upscales: an image at least as large as the target in both axes keeps its size.
            // The larger ratio wins so the image covers both axes; a 720x1280 image on a 1080x2340
            // screen gives ratios 1.5 and about 1.83, so it becomes about 1316x2340.
            if(screenWidth > bitmap.getWidth() || screenHeight > bitmap.getHeight())
            {
                float scale = 0;
                if(((float) screenWidth / bitmap.getWidth()) >= ((float) screenHeight / bitmap.getHeight()))
                {
                    scale = ((float) screenWidth / bitmap.getWidth());
                }
                else
                {
                    scale = ((float) screenHeight / bitmap.getHeight());
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            }

            ((ImageView)(view_mother.findViewById(R.id.im_back_button))).setImageBitmap(bitmap);

            view_mother.findViewById(R.id.im_back_button).setVisibility(View.VISIBLE);
        }
        else {
            // Hidden when the page has no image, so a bitmap set by an earlier reload is not
            // shown.
            view_mother.findViewById(R.id.im_back_button).setVisibility(View.GONE);
        }

        //get buttons
        List<Button> buttons = db.searchButton("where (page_index='" + pages.get(page).kindex + "')");

        //get number of column and rows
        int numberOfColumns = 0;

        //landscape
        if(metrics.widthPixels >= metrics.heightPixels) {
            // Sorting only fixes the visiting order, because cells are assigned by list index;
            // positions therefore act as ranks, gaps leave no empty cells, and equal positions
            // keep the order the database returned.
            Collections.sort(buttons, comparator_desktop);
            // Landscape uses 5 columns and portrait 3, which gives 3 and 5 rows.
            numberOfColumns = 5;
        }

        //portrait
        else {

            Collections.sort(buttons, comparator_mobile);
            numberOfColumns = 3;
        }

        // The grid always has 15 cells: 5 columns by 3 rows in landscape, 3 by 5 in portrait.
        int numberOfRows = 15 / numberOfColumns;
        // The screen width is shared among the columns after numberOfColumns + 1 gaps of padd;
        // 1080 px wide, padd 20 and 3 columns give (1080 - 80) / 3 = 333.
        int width = (metrics.widthPixels - padd * (numberOfColumns + 1)) / numberOfColumns;
        // numberOfRows + 3 gaps match the layout below: a top offset of 4 padd plus one padd
        // between each pair of rows. 2340 px tall, padd 20 and 5 rows give (2340 - 160) / 5 = 436.
        int height = (metrics.heightPixels - padd * (numberOfRows + 3)) / numberOfRows;

        RelativeLayout lin_button = view_mother.findViewById(R.id.lin_button);
        // Removes the tiles of an earlier reload so repeated calls do not stack duplicates.
        lin_button.removeAllViews();

        // An empty page shows the txt_no_button message in place of tiles.
        if(buttons.size() == 0)
        {
            view_mother.findViewById(R.id.txt_no_button).setVisibility(View.VISIBLE);
        }
        else {
            view_mother.findViewById(R.id.txt_no_button).setVisibility(View.GONE);
        }

        for(int i = 0; i < buttons.size(); i++) {

            final Button button = buttons.get(i);
            // lin_button is passed only to resolve layout params; the tile is attached later with
            // addView.
            final View view_button = inflater.inflate(R.layout.button, lin_button, false);

            // Row-major placement: in portrait the fifth button (i = 4) lands at row 1, column 1.
            int top = i / numberOfColumns;
            int left = i % numberOfColumns;

            //Change Font
            Func.applyTypeface((ViewGroup) view_button, Func.getTypeface(context));

            //set position and size
            RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(width, height);
            // -1 is RelativeLayout.TRUE; tiles are pinned to the top-left corner and positioned
            // only by their margins.
            ll.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            ll.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            // Column c starts at padd + c * (width + padd), and row r at 4 * padd + r * (height +
            // padd); with width 333 and padd 20, column 2 starts at 20 + 2 * 353 = 726.
            ll.leftMargin = left * (padd + width) + padd;
            ll.topMargin = top * (padd + height) + padd * 4;
            ll.bottomMargin = padd;
            view_button.setLayoutParams(ll);

            //set type
            if(button.kind == 0) {view_button.findViewById(R.id.txt_circle).setVisibility(View.VISIBLE);}

            //show color
            setButtonColor(view_button.findViewById(R.id.lin_back), button.color, false, opacity);

            //set color
            boolean show_icon = true;
            // A kind 1 button stored as "down" starts in the selected style, which also forces
            // full alpha; show_icon false keeps that style when an image is present.
            if(button.kind == 1 && button.value.equals("down")) {
                setButtonColor(view_button.findViewById(R.id.lin_back), button.color, true, opacity);
                show_icon = false;
            }

            // The image layer uses the same percentage, so opc 70 gives alpha 0.7.
            view_button.findViewById(R.id.im_back_button).setAlpha(opacity / 100f);

            //show im
            if(button.im.length() > 0) {

                // An unselected tile with an image switches to background colour 0 behind the
                // picture; a selected one keeps its selected colour.
                if(show_icon) {
                    setButtonColor(view_button.findViewById(R.id.lin_back), 0, false, opacity);
                }

                // Button images are named button_im_ followed by the stored im value, in the same
                // external files directory.
                String filename = Objects.requireNonNull(getActivity().getExternalFilesDir(null)).toString() + "/button_im_" + button.im;
                Bitmap bitmap = BitmapFactory.decodeFile(filename);
                ((ImageView)(view_button.findViewById(R.id.im_back_button))).setImageBitmap(bitmap);

                // Outline clipping exists from API 21, so older devices show the image unclipped.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view_button.findViewById(R.id.im_back_button).setClipToOutline(true);
                }
            }

            //show icon
            String filename = Objects.requireNonNull(getActivity().getExternalFilesDir(null)).toString() + "/button_" + button.icon + ".png";
            // Icon files are named button_<icon>.png; when the file is absent, no bitmap is set on
            // im_icon here.
            File file = new File(filename);
            if(file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ((ImageView)(view_button.findViewById(R.id.im_icon))).setImageBitmap(bitmap);
            }

            //set button name
            ((TextView)(view_button.findViewById(R.id.txt_name))).setText(button.name);

            //show button label
            RelativeLayout.LayoutParams layout_params;
            // With labels hidden, the icon takes the button_icon_size_hue dimen; otherwise it
            // takes button_icon_size_small. Both sizes are square.
            if(show_label == 0) {

                //hide button name text view
                view_button.findViewById(R.id.txt_name).setVisibility(View.GONE);

                //set new lengths
                int new_width = (int)getResources().getDimension(R.dimen.button_icon_size_hue);
                int new_height = (int)getResources().getDimension(R.dimen.button_icon_size_hue);
                layout_params = new RelativeLayout.LayoutParams(new_width, new_height);

            }

            else {

                //set new lengths
                int new_width = (int)getResources().getDimension(R.dimen.button_icon_size_small);
                int new_height = (int)getResources().getDimension(R.dimen.button_icon_size_small);
                layout_params = new RelativeLayout.LayoutParams(new_width, new_height);

            }

            // Applies to whichever size was chosen and centres the icon in the tile.
            layout_params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            view_button.findViewById(R.id.im_icon).setLayoutParams(layout_params);

            //handle sensors
            if(button.kind == 2) {
                // Sensor tiles (kind 2) need a matching client row, since get(0) throws when the
                // search returns nothing.
                Client client = db.searchClient("where (kindex='" + button.client_index + "')").get(0);
                view_button.findViewById(R.id.txt_value).setVisibility(View.VISIBLE);

                String value = getString(R.string.s51);
                // A client value of -9999 shows the R.string.s51 text; any other value is shown
                // with the unit of the client's kind, so 40 with unit "%" gives "40%".
                if(client.value != -9999)
                {
                    ClientKind client_kind = db.searchClientKind("where (kindex='" + client.kind + "')").get(0);
                    value = client.value + client_kind.unit;
                }

                ((TextView)view_button.findViewById(R.id.txt_value)).setText(value);
            }

            // Tag 0 on im_result lets touches through, and any other integer stops the handler;
            // this method only ever sets 0.
            view_button.findViewById(R.id.im_result).setTag(0);
            // Only the kindex is captured, because the listener looks the row up again on every
            // touch.
            final int button_kindex = button.kindex;
            // Acts on ACTION_UP only and always returns false, so the event is not consumed and
            // the view's own touch handling still runs.
            view_button.findViewById(R.id.lin_back).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getAction() == MotionEvent.ACTION_UP) {

                        if(can_down) {

                            if((int)(view_button.findViewById(R.id.im_result).getTag()) == 0) {

                                //reload the button from the database to get its current state
                                Button button = db.searchButton("where (kindex='" + button_kindex + "')").get(0);

                                // Becomes true when the client's server_index equals
                                // Main.server_index; the device then beeps at once and raises
                                // Main.new_client_value instead of polling the server for a
                                // result.
                                boolean iam_its_server = false;
                                // Kind 0 sends command_down on every touch and keeps no up or down
                                // state.
                                if(button.kind == 0) {		

                                    Client client = db.searchClient("where (kindex='" + button.client_index + "')").get(0);

                                    if(client.server_index == Main.server_index) {
                                        iam_its_server = true;
                                    }

                                    client.value = button.command_down;

                                    // The value is written locally first, so the table reflects
                                    // the command even when C.internet is false and nothing is
                                    // sent.
                                    db.runSql("update client set value='" + client.value + "' where (kindex='" + client.kindex + "')");
                                    if(iam_its_server) {
                                        Main.new_client_value = true;
                                    }

                                    //set button task
                                    if(C.internet) {
                                        // Kind 0 always reports "down" to the server.
                                        setButtonTask("down", button.kindex, iam_its_server);
                                    }

                                }
                                else if(button.kind == 1) {

                                    //pre-set
                                    int button_color = button.color;

                                    // Image tiles use colour 0 for both states, matching how
                                    // reloadPage draws them.
                                    if(button.im.length() > 0) {
                                        button_color = 0;
                                    }

                                    // msg holds the new state. For a stored value other than "up"
                                    // or "down" it stays empty: the colour and the program and
                                    // client values are left alone, but the empty string is still
                                    // written as the button value and sent.
                                    String msg = "";

                                    //new status: down
                                    if(button.value.equals("up")) {

                                        msg = "down";
                                        setButtonColor(view_button.findViewById(R.id.lin_back), button_color, true, opacity);
                                    }

                                    //new status: up
                                    else if(button.value.equals("down")) {

                                        msg = "up";
                                        setButtonColor(view_button.findViewById(R.id.lin_back), button_color, false, opacity);
                                    }

                                    //update program
                                    if(button.program_index != 0) {

                                        //update button
                                        db.runSql("update button set value='" + msg + "' where (program_index='" + button.program_index + "')");

                                        //update program
                                        if(msg.equals("down")) {
                                            // By this point every button sharing this
                                            // program_index already holds msg, and the program's
                                            // status now takes command_down or command_up to
                                            // match.
                                            db.runSql("update program set status='" + button.command_down + "' where (kindex='" + button.program_index + "')");
                                        }
                                        else if(msg.equals("up")) {
                                            db.runSql("update program set status='" + button.command_up + "' where (kindex='" + button.program_index + "')");
                                        }

                                        //update execute date
                                        String execute_date = Calendar.getInstance().get(Calendar.YEAR) + "/" +
                                                String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.MONTH) + 1) + "/" +
                                                String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "-" +
                                                String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" +
                                                String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.MINUTE)) + ":" +
                                                String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.SECOND));
                                        // Local time in yyyy/MM/dd-HH:mm:ss form, zero-padded;
                                        // Locale.ENGLISH keeps the digits ASCII whatever the
                                        // device locale.
                                        db.runSql("update program set execute_date='" + execute_date + "' where (kindex='" + button.program_index + "')");
                                    }

                                    //update client
                                    if(button.client_index != 0) {

                                        //update button
                                        db.runSql("update button set value='" + msg + "' where (client_index='" + button.client_index + "')");

                                        //update client
                                        Client client = db.searchClient("where (kindex='" + button.client_index + "')").get(0);

                                        // A kind 1 button tied to both a program and a client
                                        // updates both, but only the client decides
                                        // iam_its_server.
                                        if(client.server_index == Main.server_index) {
                                            iam_its_server = true;
                                        }

                                        if(msg.equals("down")) {
                                            // Only the table row changes; no Client object here is
                                            // updated.
                                            db.runSql("update client set value='" + button.command_down + "' where (kindex='" + button.client_index + "')");
                                        }
                                        else if(msg.equals("up")) {
                                            db.runSql("update client set value='" + button.command_up + "' where (kindex='" + button.client_index + "')");
                                        }
                                    }

                                    // Raised once, after all table writes for this touch are done.
                                    if(iam_its_server) {
                                        Main.new_client_value = true;
                                    }

                                    //set button task
                                    if(C.internet) {
                                        // The server receives the new state in msg, not the raw
                                        // command numbers.
                                        setButtonTask(msg, button.kindex, iam_its_server);
                                    }

                                }
                                //handle sensors
                                else if(button.kind == 2) {
                                    // Sensor tiles only beep and open the Sensor screen with the
                                    // button's kindex; nothing is written.
                                    buttonBeep();

                                    Intent intent = new Intent(context, Sensor.class);
                                    intent.putExtra("kindex", button.kindex);
                                    startActivity(intent);
                                }
                            }
                        }
                    }

                    return false;
                }
            });

            // doTouch, updateButtonColor and updateSensorValue find tiles through this tag and
            // cast it to int, so every child of lin_button must carry an Integer tag.
            view_button.setTag(button.kindex);
            lin_button.addView(view_button);

            // Entry animation: an 8 ms step shrinks the hidden tile to 0.8 scale and alpha 0, then
            // the end listener shows it and grows it back to full size and opacity over 250 ms.
            view_button.setVisibility(View.GONE);
            view_button.animate().setDuration(8).scaleX(0.8f).scaleY(0.8f).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Stops if the view was destroyed during the first step.
                    if(context == null) return;
                    view_button.clearAnimation();
                    view_button.setVisibility(View.VISIBLE);
                    view_button.animate().setDuration(250).scaleX(1f).scaleY(1f).alpha(1f);
                }
            });
        }

    }

    /**
     * Replays a tap on the tile tagged kindex by sending a synthetic ACTION_UP to its lin_back.
     * That runs the same touch listener, including the can_down and im_result checks, and only the
     * first matching tile is used.
     */
    public void doTouch(int kindex) {

        // Returns quietly before onCreateView has run or after onDestroyView.
        if(view_mother == null || context == null) return;

        RelativeLayout lin_button = view_mother.findViewById(R.id.lin_button);
        for(int i = 0; i < lin_button.getChildCount(); i++) {

            View child = lin_button.getChildAt(i);

            if((int)child.getTag() == kindex) {

                // The event sits at 0,0 with no meta state; the listener reads only the action, so
                // the position does not matter.
                MotionEvent motionEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(), 
                        SystemClock.uptimeMillis() + 128, 
                        MotionEvent.ACTION_UP, 
                        0, 
                        0, 
                        0
                );

                lin_button.getChildAt(i).findViewById(R.id.lin_back).dispatchTouchEvent(motionEvent);

                return;
            }
        }
    }

    /**
     * Redraws a tile's background from the given Button without reading the database: "down" draws
     * the selected style, "up" the plain one, and any other value leaves it unchanged. Every tile
     * carrying that tag is updated.
     */
    public void updateButtonColor(Button button) {

        if(view_mother == null || context == null) return;

        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Read again because the plain style applies opacity.
        float opacity = pref.getInt("opc", Setting.DEFAULT_OPC);

        RelativeLayout lin_button = view_mother.findViewById(R.id.lin_button);
        for(int i = 0; i < lin_button.getChildCount(); i++) {

            View child = lin_button.getChildAt(i);

            if((int)child.getTag() == button.kindex) {

                int button_color = button.color;

                // Image tiles use colour 0, as in reloadPage and the touch handler.
                if(button.im.length() > 0) {
                    button_color = 0;
                }

                if(button.value.equals("down")) {
                    setButtonColor(lin_button.getChildAt(i).findViewById(R.id.lin_back), button_color, true, opacity);
                }
                else if(button.value.equals("up")) {
                    setButtonColor(lin_button.getChildAt(i).findViewById(R.id.lin_back), button_color, false, opacity);
                }
            }
        }
    }

    /**
     * Refreshes a sensor tile's text from the given client, then pulses it: scaled up to 1.44 over
     * 500 ms and back to 1 over another 500 ms.
     */
    public void updateSensorValue(Button button, Client client) {

        if(view_mother == null || context == null) return;

        RelativeLayout lin_button = view_mother.findViewById(R.id.lin_button);
        for(int i = 0; i < lin_button.getChildCount(); i++) {

            final View view_button = lin_button.getChildAt(i);

            if((int)view_button.getTag() == button.kindex) {
                String value = getString(R.string.s51);
                // Same -9999 rule as in reloadPage; the unit is looked up by client.kind, which
                // needs a matching client_kind row.
                if(client.value != -9999)
                {
                    ClientKind client_kind = db.searchClientKind("where (kindex='" + client.kind + "')").get(0);
                    value = client.value + client_kind.unit;
                }

                final TextView txt_value = view_button.findViewById(R.id.txt_value);
                txt_value.setText(value);

                // Each step's listener checks context, so a pulse still running after
                // onDestroyView stops touching the view.
                txt_value.animate().setDuration(500).scaleX(1.44f).scaleY(1.44f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        if(context == null) return;

                        txt_value.clearAnimation();

                        // A new listener must be set here, because the view reuses one animator;
                        // keeping the outer listener would fire this step again when the
                        // scale-down ends, pulsing forever.
                        txt_value.animate().setDuration(500).scaleX(1f).scaleY(1f).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                if(context == null) return;

                                txt_value.clearAnimation();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Maps colour indices 0 to 8 to the colorN or colorN_selected drawables; any other index
     * leaves the current background. The plain style applies opacity as a percentage (80 gives
     * alpha 0.8), while the selected style is always fully opaque.
     */
    private void setButtonColor(View view, int color, boolean selected, float opacity) {

        if(!selected) {
            //set background
            if(color == 0) {view.setBackgroundResource(R.drawable.color0);}
            if(color == 1) {view.setBackgroundResource(R.drawable.color1);}
            if(color == 2) {view.setBackgroundResource(R.drawable.color2);}
            if(color == 3) {view.setBackgroundResource(R.drawable.color3);}
            if(color == 4) {view.setBackgroundResource(R.drawable.color4);}
            if(color == 5) {view.setBackgroundResource(R.drawable.color5);}
            if(color == 6) {view.setBackgroundResource(R.drawable.color6);}
            if(color == 7) {view.setBackgroundResource(R.drawable.color7);}
            if(color == 8) {view.setBackgroundResource(R.drawable.color8);}

            //opacity
            view.setAlpha(opacity / 100f);
        }

        if(selected) {
            //background
            if(color == 0) {view.setBackgroundResource(R.drawable.color0_selected);}
            if(color == 1) {view.setBackgroundResource(R.drawable.color1_selected);}
            if(color == 2) {view.setBackgroundResource(R.drawable.color2_selected);}
            if(color == 3) {view.setBackgroundResource(R.drawable.color3_selected);}
            if(color == 4) {view.setBackgroundResource(R.drawable.color4_selected);}
            if(color == 5) {view.setBackgroundResource(R.drawable.color5_selected);}
            if(color == 6) {view.setBackgroundResource(R.drawable.color6_selected);}
            if(color == 7) {view.setBackgroundResource(R.drawable.color7_selected);}
            if(color == 8) {view.setBackgroundResource(R.drawable.color8_selected);}

            //opacity
            view.setAlpha(1);
        }
    }

    /**
     * Plays the sound picked by the "beep" preference, which indexes Setting.beep_arr and defaults
     * to 0; -1 means silent.
     */
    private void buttonBeep() {
        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        int beep = pref.getInt("beep", 0);
        if(beep == -1) {
            return;
        }
        // Any value other than -1 is used as an index without a range check, and the player is
        // released once playback completes.
        final MediaPlayer media = MediaPlayer.create(context, Setting.beep_arr[beep]);
        media.start();

        media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                media.reset();
                media.release();
            }
        });
    }

    /**
     * Sends the command on a new thread. If this device serves the client, it beeps at once and
     * sends once. Otherwise, after an "ok" reply, it polls check_command_result up to
     * NUMBER_OF_TRY times and beeps on the first result of "1"; a null reply or an exception ends
     * the work silently apart from logging.
     */
    private void setButtonTask(final String command, final int kindex, final boolean iam_its_server) {

        if(iam_its_server)
        {
            buttonBeep();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    //get user mobile and password
                    SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
                    // Credentials and session come from the "setting" preferences; missing values
                    // go out as empty strings and 0.
                    String mobile = pref.getString("mobile", "");
                    String password = pref.getString("password", "");
                    int session = pref.getInt("session", 0);

                    //connect to server
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.accumulate("action", "set_button");
                    jsonObject.accumulate("mobile", mobile);
                    jsonObject.accumulate("password", password);
                    jsonObject.accumulate("session", session);
                    jsonObject.accumulate("kindex", kindex);
                    jsonObject.accumulate("command", command);
                    // Same zero-padded local-time format as the execute_date written to the
                    // program table.
                    jsonObject.accumulate("execute_date", Calendar.getInstance().get(Calendar.YEAR) + "/" +
                            String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.MONTH) + 1) + "/" +
                            String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "-" +
                            String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" +
                            String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.MINUTE)) + ":" +
                            String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.SECOND)));


                    JSONObject jsonObject2 = Func.sendData(jsonObject, "https://www.control-server.example/data/v2");

                    //check for connection
                    if(jsonObject2 == null) {
                        return;
                    }

                    //stop if the fragment is gone
                    if(context == null) return;

                    //if this device is not the client's server, poll the command result and beep on success
                    if(!iam_its_server) {
                        String message = jsonObject2.getString("message");
                        if(message.equals("ok")) {
                            // The server's command_index identifies the queued command and is sent
                            // back as a string kindex in each poll.
                            int command_index = jsonObject2.getInt("command_index");

                            //check the command result a few times
                            for(int t = 0; t < NUMBER_OF_TRY; t++) {

                                if(context == null) return;

                                //connect to server
                                jsonObject2 = new JSONObject();
                                jsonObject2.accumulate("action", "check_command_result");
                                jsonObject2.accumulate("mobile", mobile);
                                jsonObject2.accumulate("password", password);
                                jsonObject2.accumulate("kindex", String.valueOf(command_index));

                                jsonObject2 = Func.sendData(jsonObject2, "https://www.control-server.example/data/v2");

                                //check for connection
                                if(jsonObject2 == null) return;

                                //stop if the fragment is gone
                                if(context == null) return;

                                message = jsonObject2.getString("message");
                                if(message.equals("ok")) {
                                    // A result of "1" ends polling with a beep; any other result
                                    // or message waits 2000 ms and tries again.
                                    if(jsonObject2.getString("result").equals("1")) {
                                        buttonBeep();
                                        return;
                                    }
                                }

                                Thread.sleep(2000);
                            }

                        }
                    }
                }
                catch (Exception err) {
                    // Any exception, such as a key missing from a reply or an interrupted sleep,
                    // is only logged.
                    C.consoleLog(err);
                }
            }
        }).start();
    }

}
