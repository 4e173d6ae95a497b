/*
 * Scans a 10-character serial with the camera, sends it with the credentials stored in the
 * "setting" preferences as an "install" request, and shows the reply's title, numbers, status and
 * picture on a detail screen. For a reply of "ok", the user can then choose a name and, depending
 * on the product and kind, a color, icon, button or server. Those choices are sent in a second
 * "install" request. The serial and the chosen values are fields shared between the scan handler,
 * the list pickers and the save request. zxing_enabled coordinates the scanner with the network
 * work: it stays false while a scan is processed or its details are shown, and a main-thread
 * poller resumes the camera preview only once it is true again. The scanner exists only after
 * camera permission is granted, so the camera lifecycle calls first check it for null.
 */
package mobile.mahavira.zorex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.zxing.Result;

import java.io.File;
import java.util.List;
import java.util.Objects;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class Install extends MainCompactActivity{
    /**
     * Opened in onCreate and closed in onDestroy; every picker list and every count used to decide
     * which sections to show comes from it.
     */
    private TableMain db;
    /**
     * Set to null in onDestroy; onClick, the runOnUiThread callbacks and the preview poller return
     * early when it is null, so late work does not touch a destroyed activity.
     */
    private Context context = this;

    /**
     * Selected button kindex sent with the save request; reset to 0 after each client scan.
     */
    private int button_index;
    /**
     * Selected server kindex sent with the save request; stays 0 unless the server picker is shown
     * and used.
     */
    private int server_index;
    /**
     * Color number 1 to 8 sent with the save request; set to 1 after each client scan.
     */
    private int color;
    /**
     * Holds the row position chosen in the icon picker, not an Icon record's kindex; set to 0
     * after each client scan.
     */
    private int icon;
    /**
     * Remains null until startBarcode runs, which happens only once camera permission is granted.
     */
    private ZXingScannerView zxing = null;
    /**
     * Created during construction on the main thread, so the preview poller it runs can touch
     * views and the scanner directly.
     */
    private final Handler handler = new Handler();
    /**
     * Gate for the poller: false from the moment a serial is accepted until the user goes back,
     * taps repeat, or the reply is empty, invalid or fails.
     */
    private boolean zxing_enabled = true;
    /**
     * Last accepted 10-character code; the scan request and the later save request both send it.
     */
    private String serial;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // onResume later passes this mode to C.setFullscreen.
        st_mode = MODE_STYLE_SECOND;
        setContentView(R.layout.install);

        db = new TableMain(context);
        db.open();

        // The scanner box is 80% of the screen width, capped at R.dimen.pic, with a height that
        // keeps the screen's aspect ratio. For example, a 1080x1920 screen gives 864, which a 600
        // px cap reduces to 600, and then 600*1920/1080 = 1066 after integer division.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = (int) (displayMetrics.widthPixels * 0.8);
        if(width > getResources().getDimension(R.dimen.pic)) width = (int) getResources().getDimension(R.dimen.pic);
        int height = (width * displayMetrics.heightPixels) / displayMetrics.widthPixels;
        // The cast requires the zxing container's parent to be a LinearLayout; a different parent
        // type throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.zxing).getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        findViewById(R.id.zxing).setLayoutParams(layoutParams);

        // Without permission, request code 0 hands the start of the scanner over to
        // onRequestPermissionsResult.
        if(ActivityCompat.checkSelfPermission(context , Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startBarcode();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
        }

        Func.applyTypeface(Func.getParentView(findViewById(R.id.lin_back)), Func.getTypeface(context));
    }

    @Override
    public void onDestroy(){
        // Closed here because nothing reads the database after destruction; the early context
        // checks stop the callbacks that would.
        db.close();
        // Cleared before super so the pending poller and the thread callbacks see null and return.
        context = null;
        super.onDestroy();
    }

    @Override
    public void onResume(){
        C.setFullscreen(getWindow(), context, st_mode);
        // onCreate's startBarcode has already started the camera on first launch; this call
        // restarts it after a pause.
        if(zxing != null) zxing.startCamera();
        super.onResume();
    }

    @Override
    public void onPause(){
        // Releases the camera while the activity is not in the foreground; skipped if permission
        // was never granted.
        if(zxing != null) zxing.stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Code 0 matches the request made in onCreate; on denial zxing stays null and this
        // instance never shows a scanner.
        if(requestCode == 0){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startBarcode();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed(){
        // Back closes the innermost layer first: an open picker list, then the detail screen
        // (returning to scanning), and only then the activity.
        if(findViewById(R.id.listview).getVisibility() == View.VISIBLE){
            findViewById(R.id.listview).setVisibility(View.GONE);
            findViewById(R.id.lin_shadow).setVisibility(View.GONE);
        } else if(findViewById(R.id.scroll_detail).getVisibility() == View.VISIBLE){
            findViewById(R.id.scroll_detail).setVisibility(View.GONE);
            findViewById(R.id.scroll_install).setVisibility(View.VISIBLE);
            C.consoleLog("enable zxing");
            // Lets the waiting poller resume the camera preview on its next check.
            zxing_enabled = true;
        } else super.onBackPressed();
    }

    /**
     * Each branch compares the view id against one resource, so a click runs only the block for
     * that id.
     */
    public void onClick(View v){
        // Ignores clicks that arrive after onDestroy.
        if(context == null) return;

        // The back arrow and the shadow overlay both reuse the layered back handling, so tapping
        // the shadow closes an open list.
        if(v.getId() == R.id.lin_back) onBackPressed();
        if(v.getId() == R.id.lin_shadow) onBackPressed();

        // From the done screen, returns to the scan screen and re-enables scanning for another
        // device.
        if(v.getId() == R.id.btn_install_repeat){
            findViewById(R.id.scroll_done).setVisibility(View.GONE);
            findViewById(R.id.scroll_install).setVisibility(View.VISIBLE);
            C.consoleLog("enable zxing");
            zxing_enabled = true;
        }

        // The button picker lists pages in kindex order and, within each page, its buttons in
        // mobile_position order, each labelled "page: button".
        if(v.getId() == R.id.lin_button_index){
            final RowSet adapter = new RowSet(context);

            List<Page> pages = db.searchPage("order by kindex asc");
            for(int i=0; i<pages.size(); i++){
                Page page = pages.get(i);

                List<Button> list = db.searchButton("where (page_index='" + page.kindex + "') order by mobile_position asc");
                for(int j=0; j<list.size(); j++){
                    Button button = list.get(j);

                    Row row = new Row();
                    row.name = page.name + ": " + button.name;
                    row.kindex = button.kindex;
                    adapter.arr.add(row);
                }
            }

            ((ListView) findViewById(R.id.listview)).setAdapter(adapter);

            ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                    // Rows store the button's kindex, so the selection maps directly to the value
                    // sent on save.
                    button_index = adapter.arr.get(position).kindex;
                    // Splitting at the first ": " with limit 2 recovers the button name for
                    // display; for example, "Hall: Lamp: A" gives "Lamp: A".
                    String button_name = adapter.arr.get(position).name.split(": ", 2)[1].trim();
                    ((TextView) findViewById(R.id.txt_button_index)).setText(button_name);

                    findViewById(R.id.listview).setVisibility(View.GONE);
                    findViewById(R.id.lin_shadow).setVisibility(View.GONE);
                }
            });

            // The single shared ListView and its shadow serve all four pickers; each opening
            // replaces the adapter and the click listener.
            findViewById(R.id.listview).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_shadow).setVisibility(View.VISIBLE);
        }

        // The server picker lists servers in creation-date order; rows carry the server kindex.
        if(v.getId() == R.id.lin_server_index){
            final RowSet adapter = new RowSet(context);

            List<Server> list = db.searchServer("order by cdate asc");
            for(int i=0; i<list.size(); i++){
                Server server = list.get(i);

                Row row = new Row();
                row.name = server.name;
                row.kindex = server.kindex;
                adapter.arr.add(row);
            }

            ((ListView) findViewById(R.id.listview)).setAdapter(adapter);

            ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                    server_index = adapter.arr.get(position).kindex;
                    ((TextView) findViewById(R.id.txt_server_index)).setText(adapter.arr.get(position).name);

                    findViewById(R.id.listview).setVisibility(View.GONE);
                    findViewById(R.id.lin_shadow).setVisibility(View.GONE);
                }
            });

            findViewById(R.id.listview).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_shadow).setVisibility(View.VISIBLE);
        }

        // The color choices are a fixed list of numbers 1 to 8, each labelled with s10 and its
        // number and showing its own color drawable.
        if(v.getId() == R.id.lin_color){
            final RowSet adapter = new RowSet(context);

            for(int i=1; i<=8; i++){
                int drawable = 0;
                if(i == 1) drawable = R.drawable.color1;
                if(i == 2) drawable = R.drawable.color2;
                if(i == 3) drawable = R.drawable.color3;
                if(i == 4) drawable = R.drawable.color4;
                if(i == 5) drawable = R.drawable.color5;
                if(i == 6) drawable = R.drawable.color6;
                if(i == 7) drawable = R.drawable.color7;
                if(i == 8) drawable = R.drawable.color8;

                Row row = new Row();
                row.kindex = i;
                row.name = getString(R.string.s10) + " " + i;
                row.drawable = drawable;
                adapter.arr.add(row);
            }

            ((ListView) findViewById(R.id.listview)).setAdapter(adapter);

            ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                    // Maps the stored number back to the same drawable used in the list, for both
                    // the preview image and the icon background.
                    color = adapter.arr.get(position).kindex;

                    int drawable = 0;
                    if(color == 1) drawable = R.drawable.color1;
                    if(color == 2) drawable = R.drawable.color2;
                    if(color == 3) drawable = R.drawable.color3;
                    if(color == 4) drawable = R.drawable.color4;
                    if(color == 5) drawable = R.drawable.color5;
                    if(color == 6) drawable = R.drawable.color6;
                    if(color == 7) drawable = R.drawable.color7;
                    if(color == 8) drawable = R.drawable.color8;

                    ((ImageView) findViewById(R.id.im_color)).setImageResource(drawable);
                    findViewById(R.id.lin_icon_color).setBackgroundResource(drawable);

                    findViewById(R.id.listview).setVisibility(View.GONE);
                    findViewById(R.id.lin_shadow).setVisibility(View.GONE);
                }
            });

            findViewById(R.id.listview).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_shadow).setVisibility(View.VISIBLE);
        }

        // The icon picker has one row per Icon record; a row shows the image file "button_" plus
        // the record's name from external files when that file exists, otherwise no bitmap.
        if(v.getId() == R.id.lin_icon){
            final RowSet adapter = new RowSet(context);

            List<Icon> list = db.searchIcon("order by kindex asc");
            for(int i=0; i<list.size(); i++){
                String filename = Objects.requireNonNull(getExternalFilesDir(null)) + "/button_" + list.get(i).name;
                File file = new File(filename);

                Row row = new Row();
                // Uses the 0-based list position as the value, while the label counts from 1, so
                // position 2 reads as number 3.
                row.kindex = i;
                row.name = getString(R.string.s11) + " " + (i + 1);
                if(file.exists()) row.icon = BitmapFactory.decodeFile(file.getAbsolutePath());
                row.drawable = R.drawable.color1;
                adapter.arr.add(row);
            }

            ((ListView) findViewById(R.id.listview)).setAdapter(adapter);

            ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id){
                    // The preview loads button_<position>.png; for example, position 2 reads
                    // button_2.png, and a missing file leaves the previous image in place.
                    icon = adapter.arr.get(position).kindex;

                    String filename = Objects.requireNonNull(getExternalFilesDir(null)) + "/button_" + icon + ".png";
                    File file = new File(filename);
                    if(file.exists()) ((ImageView) findViewById(R.id.im_icon)).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

                    findViewById(R.id.listview).setVisibility(View.GONE);
                    findViewById(R.id.lin_shadow).setVisibility(View.GONE);
                }
            });

            findViewById(R.id.listview).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_shadow).setVisibility(View.VISIBLE);
        }

        // Saving requires a non-empty name; an empty field only gets focus and sends nothing.
        if(v.getId() == R.id.btn_save){
            final String name = ((EditText) findViewById(R.id.edittext_name)).getText().toString();
            if(name.length() == 0){
                findViewById(R.id.edittext_name).requestFocus();
                return;
            }

            // When C.internet is false, the error text s24 appears at once and no request is made.
            if(C.internet){
                ((TextView) findViewById(R.id.txt_enter_name)).setText(R.string.s14);
                findViewById(R.id.progress).setVisibility(View.VISIBLE);

                // The network call runs on a new thread, and all view changes go back through
                // runOnUiThread.
                Runnable runnable = new Runnable(){
                    @Override
                    public void run(){
                        try{
                            // Missing credentials are sent as empty strings rather than stopping
                            // the request.
                            SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
                            String mobile = prefs.getString("mobile", "");
                            String password = prefs.getString("password", "");

                            // On a fresh JSONObject each accumulate acts like put, because every
                            // key is distinct; numeric choices are sent as strings.
                            JSONObject params = new JSONObject();
                            params.accumulate("action", "install");
                            params.accumulate("mobile", mobile);
                            params.accumulate("password", password);
                            params.accumulate("serial", serial);
                            params.accumulate("name", name);
                            params.accumulate("icon", String.valueOf(icon));
                            params.accumulate("color", String.valueOf(color));
                            params.accumulate("button_index", String.valueOf(button_index));
                            params.accumulate("server_index", String.valueOf(server_index));
                            JSONObject jsonRootObject = Func.sendData(params, "https://www.install-service.example/data/v2");

                            // getString throws if "message" is absent, which sends control to the
                            // catch branch and its error text.
                            final String message = jsonRootObject.getString("message");

                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    if(context == null) return;

                                    findViewById(R.id.progress).setVisibility(View.GONE);

                                    // Only "done" moves to the done screen; any other message just
                                    // hides the progress and leaves the detail screen as it was.
                                    if(message.equals("done")){
                                        findViewById(R.id.scroll_detail).setVisibility(View.GONE);
                                        findViewById(R.id.scroll_done).setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        } catch(Exception e){
                            // Any exception from reading preferences, building the request,
                            // sending it or reading the reply ends up here.
                            C.consoleLog(e);
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    if(context == null) return;

                                    findViewById(R.id.progress).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.txt_enter_name)).setText(R.string.s24);
                                }
                            });
                        }
                    }
                };
                new Thread(runnable).start();
            } else {
                ((TextView) findViewById(R.id.txt_enter_name)).setText(R.string.s24);
            }
        }
    }

    /**
     * Adds a fresh scanner view to the zxing container, registers the shared result handler and
     * starts the camera.
     */
    private void startBarcode(){
        zxing = new ZXingScannerView(context);
        ((ViewGroup) findViewById(R.id.zxing)).addView(zxing);
        zxing.setResultHandler(result_handler);
        zxing.startCamera();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A window brightness of 1.0f forces full brightness while scanning, which makes a code
        // easier to read from a screen.
        lp.screenBrightness = 1.0f;
        getWindow().setAttributes(lp);
    }

    /**
     * Called once per decoded code; before scanning again the scanner needs resumeCameraPreview,
     * which the poller posted at the end of this method supplies.
     */
    private final ZXingScannerView.ResultHandler result_handler = new ZXingScannerView.ResultHandler(){
        @Override
        public void handleResult(Result rawResult){
            // A 10-character text is used as is; anything else is split on "/sn/" and kept only if
            // exactly two parts result.
            String text = rawResult.getText();
            // A scanned code may also carry the serial after "/sn/"
            if(text.length() != 10){
                String[] array = text.split("/sn/");
                // For example, "x/sn/AB12345678" yields "AB12345678"; "x/sn/" splits into a single
                // part because Java drops trailing empty strings, so the text stays unchanged and
                // is ignored.
                if(array.length == 2) text = array[1];
            }

            // Codes of any other length get no vibration and no request; the poller below still
            // runs and, with scanning enabled, resumes the preview at once.
            if(text.length() == 10){
                // The 500 ms buzz confirms the accepted code; versions before O use the older
                // duration-only overload.
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createOneShot(500,  VibrationEffect.DEFAULT_AMPLITUDE));
                else vibrator.vibrate(500);

                // Stored before the request so the later save request reuses the same serial.
                serial = text;

                if(C.internet){
                    C.consoleLog("disable zxing");
                    // Keeps the poller waiting while the request runs and while the detail screen
                    // is open.
                    zxing_enabled = false;

                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // -1f removes the brightness override and returns the window to the system
                    // brightness.
                    lp.screenBrightness = -1f;
                    getWindow().setAttributes(lp);

                    ((TextView) findViewById(R.id.txt_install)).setText(R.string.s21);
                    findViewById(R.id.progress).setVisibility(View.VISIBLE);

                    Runnable runnable = new Runnable(){
                        @Override
                        public void run(){
                            try{
                                SharedPreferences prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
                                String mobile = prefs.getString("mobile", "");
                                String password = prefs.getString("password", "");

                                JSONObject params = new JSONObject();
                                params.accumulate("action", "install");
                                params.accumulate("mobile", mobile);
                                params.accumulate("password", password);
                                params.accumulate("serial", serial);
                                JSONObject jsonRootObject = Func.sendData(params, "https://www.install-service.example/data/v2");

                                final String message = jsonRootObject.getString("message");

                                // The picture is fetched on the worker thread only for non-empty,
                                // non-invalid replies; the old pic.png is deleted first so the
                                // later exists() check reflects this reply only.
                                if(message.length() > 0 && !message.equals("invalid.serial")){
                                    String pic_url = jsonRootObject.getString("image");
                                    String filename = Objects.requireNonNull(getExternalFilesDir(null)) + "/pic.png";
                                    File file = new File(filename);
                                    if(file.exists()) file.delete();

                                    Func.downloadFile(pic_url, file.getAbsolutePath());
                                }

                                runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        findViewById(R.id.progress).setVisibility(View.GONE);

                                        if(message.equals("invalid.serial")){
                                            ((TextView) findViewById(R.id.txt_install)).setText(R.string.s23);
                                        }

                                        // An empty or invalid reply keeps the user on the scan
                                        // screen and re-enables scanning.
                                        if(message.length() == 0 || message.equals("invalid.serial")){
                                            C.consoleLog("enable zxing");
                                            zxing_enabled = true;
                                        } else {
                                            // The fields are read in order inside one try, so the
                                            // first missing field leaves it and all later ones at
                                            // their defaults. For example, without "title",
                                            // product and kind are set but title, version and
                                            // product_number stay empty.
                                            String product = "";
                                            String product_number = "";
                                            int kind = 0;
                                            String title = "";
                                            String version = "";
                                            try{
                                                product = jsonRootObject.getString("product");
                                                kind = jsonRootObject.getInt("kind");
                                                title = jsonRootObject.getString("title");
                                                version = jsonRootObject.getString("version");
                                                product_number = jsonRootObject.getString("production_number");
                                            } catch(Exception e){
                                                C.consoleLog(e);
                                            }

                                            ((TextView) findViewById(R.id.txt_button_index)).setText("");
                                            ((TextView) findViewById(R.id.txt_server_index)).setText("");
                                            // Every optional section is hidden first, and then
                                            // only those this reply calls for are shown again.
                                            findViewById(R.id.lin_show_button_index).setVisibility(View.GONE);
                                            findViewById(R.id.lin_show_server_index).setVisibility(View.GONE);
                                            findViewById(R.id.lin_show_color).setVisibility(View.GONE);
                                            findViewById(R.id.lin_show_icon).setVisibility(View.GONE);
                                            findViewById(R.id.lin_show_name).setVisibility(View.GONE);
                                            findViewById(R.id.btn_save).setVisibility(View.GONE);

                                            // Adds a status line only for the four known messages;
                                            // "ok" and other messages show just the title, serial,
                                            // production number and version.
                                            String detail = title;
                                            detail += "\n" + getString(R.string.s16) + ": " + serial;
                                            detail += "\n" + getString(R.string.s76) + ": " + product_number;
                                            detail += "\n" + getString(R.string.s77) + ": " + version;
                                            if(message.equals("client.serial.exists")) detail += "\n" + getString(R.string.s18);
                                            else if(message.equals("client.serial.added")) detail += "\n" + getString(R.string.s17);
                                            else if(message.equals("server.serial.exists")) detail += "\n" + getString(R.string.s19);
                                            else if(message.equals("server.serial.added")) detail += "\n" + getString(R.string.s20);
                                            ((TextView) findViewById(R.id.txt_detail)).setText(detail);

                                            // Only an "ok" reply allows naming and saving; other
                                            // messages show read-only details.
                                            if(message.equals("ok")){
                                                findViewById(R.id.lin_show_name).setVisibility(View.VISIBLE);
                                                findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
                                            }

                                            // For a client, the selections and their previews
                                            // reset to color 1 and icon 0 (button_0.png), with
                                            // button and server index 0.
                                            if(product.equals("client")){
                                                String filename = Objects.requireNonNull(getExternalFilesDir(null)) + "/button_0.png";
                                                File file = new File(filename);
                                                if(file.exists()) ((ImageView) findViewById(R.id.im_icon)).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

                                                color = 1;
                                                icon = 0;
                                                button_index = 0;
                                                server_index = 0;
                                                ((ImageView) findViewById(R.id.im_color)).setImageResource(R.drawable.color1);
                                                findViewById(R.id.lin_icon_color).setBackgroundResource(R.drawable.color1);

                                                ((TextView) findViewById(R.id.txt_done)).setText(R.string.s9);

                                                if(message.equals("ok")){
                                                    // The server picker appears only when more than one
                                                    // server is stored; with one or none, server_index
                                                    // stays 0.
                                                    if(db.searchServer("").size() > 1) findViewById(R.id.lin_show_server_index).setVisibility(View.VISIBLE);

                                                    // When kind is 8, the button picker appears only if
                                                    // at least one page has a button, and color and icon
                                                    // stay hidden; any other kind shows color and icon
                                                    // instead.
                                                    if(kind == 8){
                                                        boolean has_buttons = false;
                                                        List<Page> list = db.searchPage("");
                                                        for(int i=0; i<list.size(); i++){
                                                            if(db.dbCount("button", "where (page_index='" + list.get(i).kindex + "')") > 0) has_buttons = true;
                                                        }
                                                        if(has_buttons) findViewById(R.id.lin_show_button_index).setVisibility(View.VISIBLE);
                                                    } else {
                                                        findViewById(R.id.lin_show_color).setVisibility(View.VISIBLE);
                                                        findViewById(R.id.lin_show_icon).setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            } else if(product.equals("server")){
                                                ((TextView) findViewById(R.id.txt_done)).setText(R.string.s8);
                                            }

                                            // Shows the picture only if a file exists at this
                                            // point; otherwise the image view keeps its space but
                                            // is invisible.
                                            String filename = Objects.requireNonNull(getExternalFilesDir(null)) + "/pic.png";
                                            File file = new File(filename);
                                            if(file.exists()){
                                                ((ImageView) findViewById(R.id.im_pic)).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                                                findViewById(R.id.im_pic).setVisibility(View.VISIBLE);
                                            } else {
                                                findViewById(R.id.im_pic).setVisibility(View.INVISIBLE);
                                            }
                                            ((EditText) findViewById(R.id.edittext_name)).setText("");
                                            // Switches to the detail screen; scanning stays
                                            // disabled until back or repeat re-enables it.
                                            findViewById(R.id.scroll_detail).setVisibility(View.VISIBLE);
                                            findViewById(R.id.scroll_install).setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } catch(Exception e){
                                // Re-enables scanning so the poller resumes the preview after a
                                // failed request.
                                zxing_enabled = true;
                                C.consoleLog(e);
                                runOnUiThread(new Runnable(){
                                    @Override
                                    public void run(){
                                        findViewById(R.id.progress).setVisibility(View.GONE);
                                        ((TextView) findViewById(R.id.txt_install)).setText(R.string.s24);
                                    }
                                });
                            }
                        }
                    };
                    new Thread(runnable).start();
                } else {
                    ((TextView) findViewById(R.id.txt_install)).setText(R.string.s24);
                }
            }

            // Poll until scanning is enabled again, then resume the camera preview
            handler.post(new Runnable(){
                @Override
                public void run(){
                    // Stops polling once the activity is destroyed.
                    if(context == null) return;

                    // Restores full brightness and resumes decoding with the same handler. For
                    // example, if a request fails after 2.5 s, the check about 3 s after the scan
                    // sees true and resumes.
                    if(zxing_enabled){
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.screenBrightness = 1.0f;
                        getWindow().setAttributes(lp);

                        zxing.resumeCameraPreview(result_handler);
                        C.consoleLog("resume camera");
                    } else {
                        // Re-posts this same runnable, so it checks once a second until scanning
                        // is enabled or the activity is gone.
                        handler.postDelayed(this, 1000);
                    }
                }
            });
        }
    };
}
