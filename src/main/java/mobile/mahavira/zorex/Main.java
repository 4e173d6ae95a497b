/*
 * Runs a home-automation hub controller from a phone: it signs a user in against a web service,
 * mirrors the service's pages, buttons, programs, routines, servers and clients into the local
 * TableMain database, and drives a paired Bluetooth hub with one-line text commands. onCreate
 * starts two background threads: `internet` probes connectivity once a second into C.internet, and
 * `main` wakes every 128 ms to run timed routines, sync with the service, send changed client
 * values to devices, read device reports and probe client links. Radio traffic goes through the
 * synchronized sendStream and setNRFMode, so the main loop, the exam thread and the command
 * panel's sender take turns on one socket. resetStream must find the hub and set server_serial,
 * server_index and server_channel before the loop's device work runs. Nulling context in onDestroy
 * is what ends the loops and the delayed callbacks.
 */
package mobile.mahavira.zorex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends MainCompactActivity {
	/**
	 * Set true in onCreate and false at the end of onDestroy; public and static so other screens
	 * can tell whether this activity is alive.
	 */
	public static boolean is_run = false;


	/**
	 * When true, the main loop's next even-numbered second sends the server channel to every
	 * client of the current hub, with up to 12 tries each, and then clears the flag.
	 */
	public static boolean send_channel_all_clients = false;
	/**
	 * When true, the next main-loop pass skips routines, sync and hub polling and forces the send
	 * pass instead, so changed client values go out at once; the loop clears it in that same pass.
	 */
	public static boolean new_client_value = false;

	/**
	 * kindex of the server row matching the connected hub's serial; 0 means no known hub, which
	 * disables routines, polling and link checks, and sendStream sets it back to 0 on any failure.
	 */
	public static int server_index = 0;
	/**
	 * Channel of the matched server; after each device exchange the code sends channel- plus this
	 * value to return the hub to its own channel.
	 */
	private String server_channel;
	private TableMain db;

	/**
	 * Serial reported by the hub on connect; empty means no hub, and the main loop then calls
	 * resetStream again at second 0 of every minute.
	 */
	private String server_serial = "";

	/**
	 * Sent with each sync request and replaced by the service's cdate after each successful one;
	 * cleared on sign-in and when the connected hub is not in the server table.
	 */
	private String cdate = "";
	/**
	 * True while a sync thread is in flight so the loop starts at most one; the loop also clears
	 * it after eight new seconds in case that thread never finishes.
	 */
	private boolean checking = false;

	/**
	 * Set after a successful sync or a new_client_value request; the next send pass resends
	 * commands for clients whose stored value differs from the cached list, then clears it.
	 */
	private boolean compare_client_value = false;
	/**
	 * kindex of the client whose link the main loop probed last.
	 */
	public static int current_client_state_check = 0;

	/**
	 * Last mode value written by setNRFMode; starting at 0 means a first setNRFMode(0) sends
	 * nothing.
	 */
	private int radio_mode = 0;

	/**
	 * Counts taps on btn_state; eight quick taps open the exam panel.
	 */
	private int exam_click_counter = 0;

	/**
	 * Only the year, month and day fields are written, from Func.convertCalendar, here in onCreate
	 * and in the main loop's rollover refresh; the clock and the routine date checks read them.
	 */
	public static final Calendar solar_calendar = Calendar.getInstance();

	/**
	 * Nulled in onDestroy; every background loop and delayed runnable checks it for null and
	 * stops.
	 */
	private Context context = this;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set by resetStream's search thread once a hub answers; until then it is null, so an early
	 * sendStream throws inside its try and is handled as a lost hub.
	 */
	private BluetoothSocket bluetooth_socket = null;


	/**
	 * Order matters here: db must be open before resetStream and the main thread use it, and the
	 * saved password must be in its field before lin_check is clicked for auto sign-in.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		is_run = true;
		setContentView(R.layout.main);

		C.consoleLog("start main");
		C.catchErrors(getApplicationContext());

		// Tag 0 means the password is hidden; onClick flips it to 1 and back.
		findViewById(R.id.im_show_password).setTag(0);
		// Kept open for the activity's life and closed in onDestroy; the background threads share
		// this one instance.
		db = new TableMain(context);
		db.open();
		SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
		String mobile = preferences.getString("mobile","");
		String password = preferences.getString("password","");


		// Seeds the flag before the internet thread's first probe; that thread overwrites it every
		// second.
		C.internet = Func.isNetworkAvailable(context);

		String action = getIntent().getStringExtra("action");
		if (action==null) {
			action = "";
		}
		// An activity launched with action end_alarm asks the service to end the alarm straight
		// away.
		if (action.equals("end_alarm")){
			endAlarm();
		}


		// Today's Gregorian year, month (1-based, hence the +1) and day go through
		// Func.convertCalendar, whose three results fill solar_calendar's date fields.
		Calendar c = Calendar.getInstance();
		int[] arr = Func.convertCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
		solar_calendar.set(Calendar.YEAR, arr[0]);
		solar_calendar.set(Calendar.MONTH, arr[1]);
		solar_calendar.set(Calendar.DAY_OF_MONTH, arr[2]);

		String version = "";
		// A versionName failure is only logged; the label then shows an empty string.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (Exception e) {
			C.consoleLog(e);
		}
		((TextView)findViewById(R.id.txt_version)).setText(version);
		
		((EditText)findViewById(R.id.edittext_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int event_id, KeyEvent e) {
				// Pressing Go on the keyboard acts as a tap on lin_check, the sign-in button;
				// returning true consumes every editor action, not only Go.
				if(event_id == EditorInfo.IME_ACTION_GO) {
					findViewById(R.id.lin_check).performClick();
				}
				return true;
			}
		});
		
		((EditText)findViewById(R.id.edittext_exam_serial)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int event_id, KeyEvent e) {
				// Go in the serial field triggers im_exam, the same as tapping the exam button.
				if(event_id == EditorInfo.IME_ACTION_GO) {
					findViewById(R.id.im_exam).performClick();
				}
				return true;
			}
		});
		
		// clock
		final TextView txt_time = findViewById(R.id.txt_time);
		final ImageView im_internet = findViewById(R.id.im_internet);
		// The tags cache what is on screen: -1 on im_internet matches neither state so the first
		// tick always sets an icon, and 0 on txt_time means its width is not fixed yet.
		im_internet.setTag(-1);
		txt_time.setTag(0);
		// Clock runnable that reposts itself every 500 ms and stops once context is null.
		handler.post(new Runnable(){
			public void run(){
				if (context==null) {return;}

				// Month and day come from solar_calendar and the time from the current Gregorian
				// clock, giving MM/DD-hh:mm:ss with two-digit fields.
				String str = String.format(Locale.ENGLISH, "%02d", solar_calendar.get(Calendar.MONTH)) + "/"
							+ String.format(Locale.ENGLISH, "%02d", solar_calendar.get(Calendar.DAY_OF_MONTH))
							+ "-"
							+ String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
							+ ":" 
							+ String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.MINUTE))
							+ ":" 
							+ String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.SECOND));
							
				txt_time.setText(str);
				// On the first tick only, the text is measured and the width fixed at that size
				// plus 15 pixels; the tag stops it being measured again.
				if ((int)txt_time.getTag()==0) {
					txt_time.measure(0, 0);       //must call measure!
					int w = txt_time.getMeasuredWidth();
					txt_time.setWidth(w+15);
					txt_time.setTag(1);
				}
				// The icon changes only when C.internet differs from the tagged state, so a steady
				// connection causes no image reload.
				if (C.internet){
						if ((int)im_internet.getTag()!=1) {
							im_internet.setImageResource(R.drawable.internet_connected);
							im_internet.setTag(1);
					}
				}else{
					if ((int)im_internet.getTag()!=0) {
						im_internet.setImageResource(R.drawable.internet_disconnected);
						im_internet.setTag(0);
					}
				}
					
				handler.postDelayed(this, 500);
			}
		});
		
		
		// Quiet first search for the hub: false keeps the connection settings panel hidden if
		// Bluetooth is off.
		resetStream(false);

		// Both threads run until context is null; main reads db on its first line, which is why db
		// was opened above.
		main.start();
		internet.start();
		((EditText)findViewById(R.id.edittext_mobile)).setText(mobile);
		((EditText)findViewById(R.id.edittext_password)).setText(password);
		// Auto sign-in: when the sign-in panel is showing and a password was saved, lin_check is
		// tapped as if by the user.
		if(findViewById(R.id.lin_show_check).getVisibility()==View.VISIBLE && password.length()>0) {
			findViewById(R.id.lin_check).performClick();
		}
		// Uploads error.txt from the app's external files folder on a worker thread, only if
		// connectivity was already seen at startup.
		if(C.internet) {
			new Thread() {
				public void run() {
					try {
						// The file is read back line by line with a newline appended after each,
						// including the last.
						File dir = getExternalFilesDir(null);
						Objects.requireNonNull(dir);
						String filename = dir.toString() + "/" + "error.txt";
						File file = new File(filename);
						if (file.exists()) {
							C.consoleLog("something_done=false then send error log");
							//read text file
							StringBuilder contents = new StringBuilder();
							FileReader fr = new FileReader(file);
							BufferedReader reader = new BufferedReader(fr);
							String line;
							while ((line = reader.readLine()) != null) {
								contents.append(line);
								contents.append('\n');
							}
							reader.close();
							String error = contents.toString();
							// An empty file is left in place and nothing is sent.
							if(file.length()>0) {
								FormBody params = new FormBody.Builder()
										.add("action", "debug")
										.add("password_code", mobile)
										.add("description", error)
										.add("title", getString(R.string.s0))
										.build();
								// The file is deleted only when the service answers exactly ok;
								// any other reply or an exception keeps it for the next start.
								String result = Func.sendData(params, "https://www.debug-host.example/debug.php");
								if (result.equals("ok")) {
									file.delete();
								}
							}
						}
					}catch (Exception e){
						C.consoleLog(e);
					}
				}
			}.start();
		}
		// Other components can end the alarm with a local broadcast named end_alarm; it is
		// unregistered first thing in onDestroy.
		LocalBroadcastManager.getInstance(context).registerReceiver(end_alarm_receiver, new IntentFilter("end_alarm"));
		Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_version)), Func.getTypeface(context));
	}
	

	/**
	 * Shutdown order: unregister the receiver, interrupt the threads so a sleeping one wakes,
	 * close the database, then null context, which both loops check on their next pass to break
	 * out.
	 */
	@Override
	public void onDestroy(){
		LocalBroadcastManager.getInstance(context).unregisterReceiver(end_alarm_receiver);
		// An interrupt during sleep raises InterruptedException inside the loop's try; the loop
		// logs it and exits on the following context check.
		if(!main.isInterrupted()){
			main.interrupt();
		}
		if(!internet.isInterrupted()){
			internet.interrupt();
		}
		db.close();
		context = null;

		try {
			// After closing, any further sendStream call throws into its catch and marks the hub
			// lost.
			if (bluetooth_socket != null) {
				bluetooth_socket.close();
			}
		}catch (Exception e){
			C.consoleLog(e);
		}
		is_run = false;
		super.onDestroy();
	}

	/**
	 * Reapplies C.setFullscreen with st_mode each time the screen returns to the front.
	 */
	@Override
	public void onResume() {
		C.setFullscreen(getWindow(), context, st_mode);
		super.onResume();
	}
	
	/**
	 * Back closes the connection settings panel first, then the exam panel, and otherwise sends
	 * the task to the background instead of finishing, so the main and internet threads keep
	 * running.
	 */
	@Override
	public void onBackPressed() {
			if(findViewById(R.id.lin_connection_setting).getVisibility()==View.VISIBLE) {
				findViewById(R.id.lin_connection_setting).setVisibility(View.GONE);
				return;
			}
			if(findViewById(R.id.lin_exam).getVisibility()==View.VISIBLE) {
				// Interrupting stops an exam sequence at its next sleep, since the
				// InterruptedException lands in that thread's catch.
				if (exam!=null) {exam.interrupt();}
				exam = null;
				findViewById(R.id.lin_exam).setVisibility(View.GONE);
				findViewById(R.id.lin_shadow).setVisibility(View.GONE);
				return;
			}    
		moveTaskToBack(true);
	}
	
	/**
	 * Request code 0 is the BLUETOOTH_CONNECT request from btn_reset; a grant retries the hub
	 * search with the settings panel allowed to open.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 0) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				resetStream(true);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Request code 0 returns from Remember with a mobile number; 1 returns from SetMobile, after
	 * which the saved credentials are reloaded and sign-in runs automatically. Non-OK results
	 * change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode!= RESULT_OK) {
			return;
		}
		 if (requestCode == 0) {
			String mobile = data.getStringExtra("mobile");
			((EditText)findViewById(R.id.edittext_mobile)).setText(mobile);
			((TextView)findViewById(R.id.txt_message)).setText(R.string.s26);
			findViewById(R.id.txt_message).setVisibility(View.VISIBLE);
			 // Focus moves to the password after 500 ms, skipped if the activity has been
			 // destroyed.
			 handler.postDelayed(new Runnable(){
				 public void run(){
					 if (context==null) {
						 return;
					 }
					 findViewById(R.id.edittext_password).requestFocus();

				 }
			 },500);
        }
         if (requestCode==1) {
			 SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
			 String mobile = preferences.getString("mobile","");
			 String password = preferences.getString("password","");
			 ((EditText)findViewById(R.id.edittext_mobile)).setText(mobile);
			 ((EditText)findViewById(R.id.edittext_password)).setText(password);
			 findViewById(R.id.lin_check).performClick();
		}
	}
	
	/**
	 * Every id is tested in turn with separate ifs rather than else-if; each view matches one
	 * block, and blocks that need a saved password return early after showing a message.
	 */
	public void onClick(View v) {
		if (context==null) {return;}
		if (v.getId()==R.id.im_show_password) {
			// Tag 0 means currently hidden, so this tap shows the password; the tag then stores 1
			// for shown.
			boolean is_show_password = (int)findViewById(R.id.im_show_password).getTag() == 0;
			if (is_show_password) {
				((EditText)findViewById(R.id.edittext_password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
				((ImageView)findViewById(R.id.im_show_password)).setImageResource(R.drawable.show);
			}else{
				((EditText)findViewById(R.id.edittext_password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				((ImageView)findViewById(R.id.im_show_password)).setImageResource(R.drawable.hide);
			}
			// The font is applied again after each input-type change, since switching to or from
			// the password variation resets the typeface.
			Func.setFont(context, findViewById(R.id.edittext_password), "bakh.ttf");
			findViewById(R.id.im_show_password).setTag(is_show_password?1:0);
		}
		if (v.getId() == R.id.btn_set_mobile) {
			Intent intent = new Intent(context, SetMobile.class);
			startActivityForResult(intent, 1);
		}
		if (v.getId() == R.id.btn_remember) {
			Intent intent = new Intent(context, Remember.class);
			startActivityForResult(intent, 0);
		}
		if (v.getId() == R.id.btn_install) {
			SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
			String mobile = preferences.getString("mobile", "");
			String password = preferences.getString("password", "");
			// Install, board and state all require a saved password; without one a message shows
			// and focus goes to the password if a mobile is saved, else to the mobile field.
			if (password.length() == 0) {
				((TextView) findViewById(R.id.txt_message)).setText(R.string.s3);
				findViewById(R.id.txt_message).setVisibility(View.VISIBLE);
				if (mobile.length()>0){
					findViewById(R.id.edittext_password).requestFocus();
				}else{

					findViewById(R.id.edittext_mobile).requestFocus();
				}
				return;
			}
			Intent intent = new Intent(context, Install.class);
			startActivity(intent);
		}
		if(v.getId()==R.id.btn_cancel_connection_setting) {
			findViewById(R.id.lin_connection_setting).setVisibility(View.GONE);
		}
		if(v.getId()==R.id.btn_open_bluetooth_setting) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivity(intent);
			findViewById(R.id.lin_connection_setting).setVisibility(View.GONE);
		}
		
		
		// Saved mobiles found in the phones string open Console; contains() is a substring test on
		// the pipe-joined list. Any other user, or none, gets the web page instead.
		if (v.getId()==R.id.lin_arm) {
			String phones = "09000000001|09000000002|09000000003|09000000004|09000000005";
			SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
			String mobile = preferences.getString("mobile", "");
			if (mobile.length()>0 && phones.contains(mobile)){
				Intent intent = new Intent(context,Console.class);
				startActivity(intent);
			}else {
				String url = "http://www.iot-hub.example";
				Func.showUrl(url, context);
			}
		} 
				
		if (v.getId() == R.id.btn_setting) {
			Intent intent = new Intent(context, Setting.class);
			startActivity(intent);
		}
		
		// Sign-in: the mobile must be exactly 11 characters and the password non-empty, otherwise
		// focus moves to the offending field and nothing is sent.
		if (v.getId() == R.id.lin_check) {
			findViewById(R.id.txt_message).setVisibility(View.GONE);
			final String mobile = ((EditText) findViewById(R.id.edittext_mobile)).getText().toString();
			//validate mobile phone
			if (mobile.length()!=11) {
				findViewById(R.id.edittext_mobile).requestFocus();
				return;
			}
			final String password = ((EditText) findViewById(R.id.edittext_password)).getText().toString();
			if (password.length()==0) {
				findViewById(R.id.edittext_password).requestFocus();
				return;
			}
			
			// Offline, only the no-connection message shows; online, a worker posts action check
			// with the stored session and an os string of release, app version and manufacturer
			// joined by = and lowercased.
			if (C.internet) {
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
				new Thread(new Runnable(){
						public void run(){
							try {
								SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
								int session = preferences.getInt("session", 0);
								PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
								String os = ("android="
										+ android.os.Build.VERSION.RELEASE
										+ "=" + pInfo.versionName
										+ "=" + android.os.Build.MANUFACTURER).toLowerCase();
								JSONObject j = new JSONObject();
								j.accumulate("action", "check");
								j.accumulate("mobile", mobile);
								j.accumulate("password", password);
								j.accumulate("session", session);
								j.accumulate("os", os);
								JSONObject json = Func.sendData(j, "https://www.iot-hub.example/data/v2");
								// A null reply means the request failed; the progress bar is
								// hidden and the no-connection message shown.
								if (json == null) {
									runOnUiThread(new Runnable(){
										public void run(){
											((TextView)findViewById(R.id.txt_message)).setText(R.string.s69);
											findViewById(R.id.txt_message).setVisibility(View.VISIBLE);
											findViewById(R.id.progress).setVisibility(View.GONE);
										}
									});
									return;
								}
								String message = json.getString("message");
								// Wrong credentials clear the password field; replies other than
								// invalid.user and ok are ignored and leave the progress bar
								// showing.
								if (message.equals("invalid.user")) {
									runOnUiThread(new Runnable(){
										public void run(){
											((EditText)findViewById(R.id.edittext_password)).setText("");
											((TextView)findViewById(R.id.txt_message)).setText(R.string.s60);
											findViewById(R.id.txt_message).setVisibility(View.VISIBLE);
											findViewById(R.id.progress).setVisibility(View.GONE);
										}
									});
								}else if (message.equals("ok")) {
									// cdate is cleared before the next sync, and the credentials
									// and the service's session are stored only after an ok reply.
									cdate = "";
									SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
									editor.putString("mobile", mobile);
									editor.putString("password", password);
									editor.putInt("session", json.getInt("session"));
									editor.apply();
									
									runOnUiThread(new Runnable() {
										public void run() {
											((TextView)findViewById(R.id.txt_mobile)).setText(mobile);
											findViewById(R.id.progress).setVisibility(View.GONE);
											// Board opens automatically only if it is not already
											// running and at least one page was already synced.
											if (!Board.is_run) {
												if (db.searchPage("").size()>0) {
													Intent intent = new Intent(context, Board.class);
													startActivity(intent);
												}
											}
											findViewById(R.id.lin_show_check).setVisibility(View.GONE);
											findViewById(R.id.lin_end).setVisibility(View.VISIBLE);
										}
									});
                                }
							}catch (Exception e){
								C.consoleLog(e);
							}
						}
					}).start();
			}else{
				((TextView)findViewById(R.id.txt_message)).setText(R.string.s69);
				findViewById(R.id.txt_message).setVisibility(View.VISIBLE);
			}
		}
		// Sign-out: password and session are cleared and the button, client, page, program, routin
		// and server tables are emptied; client_code, client_kind, icon and routin_cond rows are
		// kept.
		if (v.getId()==R.id.im_end || v.getId() == R.id.txt_mobile) {
			SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
			editor.putString("password", "");
			editor.putInt("session", 0);
			editor.apply();
			findViewById(R.id.lin_end).setVisibility(View.GONE);
			findViewById(R.id.lin_show_check).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.edittext_password)).setText("");
			db.runSql("delete from button");
			db.runSql("delete from client");
			db.runSql("delete from page");
			db.runSql("delete from program");
			db.runSql("delete from routin");
			db.runSql("delete from server");
		}
		if (v.getId() == R.id.btn_board) {
			SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
			String mobile = preferences.getString("mobile", "");
			String password = preferences.getString("password", "");
			if (password.length() == 0) {
				((TextView) findViewById(R.id.txt_message)).setText(R.string.s3);
				findViewById(R.id.txt_message).setVisibility(View.VISIBLE);
				if (mobile.length()>0){
					findViewById(R.id.edittext_password).requestFocus();
				}else{

					findViewById(R.id.edittext_mobile).requestFocus();
				}
				return;
			}
			Intent intent = new Intent(context, Board.class);
			startActivity(intent);
		}

		// Each tap schedules a counter reset two seconds later, so the eighth tap must come before
		// the earliest pending reset runs, roughly eight taps within two seconds. Reaching eight
		// shows the exam panel but does not return, so the password check and State launch below
		// still run.
		if (v.getId() == R.id.btn_state) {
			SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
			String mobile = preferences.getString("mobile", "");
			String password = preferences.getString("password", "");
			exam_click_counter++;
			if (exam_click_counter==8){
				findViewById(R.id.lin_exam).setVisibility(View.VISIBLE);
				findViewById(R.id.lin_shadow).setVisibility(View.VISIBLE);
				Func.showKeypad(context, findViewById(R.id.edittext_exam_serial));
				// Focus moves to the serial field after 500 ms, skipped if the activity has been
				// destroyed.
				handler.postDelayed(new Runnable(){
					public void run(){
						if (context==null) {
							return;
						}
						findViewById(R.id.edittext_exam_serial).requestFocus();

					}
				},500);
				exam_click_counter = 0;
			}
			handler.postDelayed(new Runnable(){
				public void run(){
					if (context==null) {
						return;
					}
					exam_click_counter = 0;
				}
			},2000);
			if (password.length() == 0) {
				((TextView) findViewById(R.id.txt_message)).setText(R.string.s3);
				findViewById(R.id.txt_message).setVisibility(View.VISIBLE);
				if (mobile.length()>0){
					findViewById(R.id.edittext_password).requestFocus();
				}else{

					findViewById(R.id.edittext_mobile).requestFocus();
				}
				return;
			}
			Intent intent = new Intent(context, State.class);
			startActivity(intent);
		}
		
		if (v.getId() == R.id.btn_exit) {
			this.finish();
		}
		// From API 31 a Bluetooth connection needs the BLUETOOTH_CONNECT runtime permission;
		// without it the permission is requested and onRequestPermissionsResult continues the
		// reset.
		if (v.getId() == R.id.btn_reset) {
			if (Build.VERSION.SDK_INT>=31) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
					resetStream(true);
				} else {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);
				}
			}else{
				resetStream(true);
			}
		}
		
		// Quick-entry buttons append their own label to the command box; the exam flow relabels
		// them with its channel commands.
		if (v.getId() == R.id.btn_command1 || v.getId() == R.id.btn_command2 || v.getId() == R.id.btn_command3 || v.getId() == R.id.btn_command4) {
			String str = ((EditText)findViewById(R.id.edittext_command)).getText().toString();
			String button_text = ((TextView)findViewById(v.getId())).getText().toString();
			str = str + button_text;
			((EditText)findViewById(R.id.edittext_command)).setText(str);
			((EditText)findViewById(R.id.edittext_command)).setSelection(str.length());
			findViewById(R.id.edittext_command).requestFocus();
		}
		
		if (v.getId() == R.id.btn_clear_comand) {
			((EditText)findViewById(R.id.edittext_command)).setText("");
		}
		// Only the last line of the box is sent, so earlier commands and replies stay as a
		// transcript; for example a box holding a, ok and b on three lines sends b.
		if (v.getId() == R.id.im_send_command) {
			String str = ((EditText)findViewById(R.id.edittext_command)).getText().toString();
			if (str.length()==0){
				return;
			}
			String[] str_arr = str.split("\n");
			final String command = str_arr[str_arr.length-1];
			new Thread(new Runnable(){
				public void run(){
					final String response;
					// Holding the activity's lock across the three calls keeps the main loop's
					// synchronized sendStream and setNRFMode from slipping in between: mode 0 for
					// the send, then back to mode 1, the mode the loop's sequences end in.
					synchronized (Main.this) {
						setNRFMode(0);
						response = sendStream(command, true);
						setNRFMode(1);
					}
					runOnUiThread(new Runnable(){
						public void run(){
							String str = ((EditText)findViewById(R.id.edittext_command)).getText().toString();
							str = str + "\n" + response + "\n";
							((EditText)findViewById(R.id.edittext_command)).setText(str);
							((EditText)findViewById(R.id.edittext_command)).setSelection(str.length());
						}
					});
				}
			}).start();
		}
		// The field is cleared, then filled from the clipboard's last item when that item's text
		// is exactly 10 characters long.
		if (v.getId() == R.id.btn_clear_exam_serial) {
			((EditText)findViewById(R.id.edittext_exam_serial)).setText("");
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard.hasPrimaryClip()) {
				ClipData cp = clipboard.getPrimaryClip();
				CharSequence text = cp.getItemAt(cp.getItemCount() - 1).getText();
				if (text != null && text.length()==10){
					((EditText)findViewById(R.id.edittext_exam_serial)).setText(text.toString());
				}
			}
			findViewById(R.id.edittext_exam_serial).requestFocus();
		}
		// Starts the exam sequence for the typed serial; an earlier exam thread is interrupted
		// first so only one drives the hub. Nothing runs offline.
		if (v.getId() == R.id.im_exam) {
			final String serial = ((EditText)findViewById(R.id.edittext_exam_serial)).getText().toString();
			if (serial.length()==0){
				findViewById(R.id.edittext_exam_serial).requestFocus();
				return;
			}
			if (C.internet){
				if (exam!=null) {
					exam.interrupt();
					exam = null;
				}
				
				exam = new Thread(new Runnable(){
					public void run(){
						try {
							JSONObject j = new JSONObject();
							j.accumulate("action", "exam");
							j.accumulate("serial", serial);
							// A failed request leaves json null, and the getString below then
							// throws into the catch, ending the exam without a sound.
							JSONObject json = Func.sendData(j, "https://www.iot-hub.example/data/v2");
							String message = json.getString("message");
							if (message.equals("ok")) {
								// On ok the Console screen opens and the four quick buttons are
								// relabelled with the commands this exam uses.
								Intent intent = new Intent(context, Console.class);
								startActivity(intent);
								final String device = json.getString("device");
								final String channel = json.getString("channel");
								final String new_server_channel = "12345";
								
								runOnUiThread(new Runnable(){
									public void run(){
										((TextView)findViewById(R.id.btn_command1)).setText("channel-" + channel);
										((TextView)findViewById(R.id.btn_command2)).setText("max-35");
										((TextView)findViewById(R.id.btn_command3)).setText("channel-" + new_server_channel);
										((TextView)findViewById(R.id.btn_command4)).setText("data");
									}
								});
										
								// response starts as ok and each failed step turns it to error;
								// the final sound reports it.
								String response = "ok";
								String answer = "";
								int kind = json.getInt("kind");
								// device and kind pick the sequence. Its usual shape: tune to the
								// device's channel, switch to mode 0 and send it the new server
								// channel, wait 5.8 s, send kind-specific commands, return to the
								// new channel in mode 1, then poll data up to 24 times at 2 s
								// intervals, about 48 s, until a reply contains the device's
								// channel.
								if(device.equals("client")){
									setNRFMode(1);
									// Kinds 0, 1, 7 and 9 also get steps after pairing: 1 then 0
									// for kinds 0, 1 and 9, plus 2-reset for kind 1 and 1-0-reset
									// for kind 7, each followed by a one-second pause.
									if (kind==0 || kind==1 || kind==7 || kind==9) {
										
										sendStream("channel-" + channel, false);
										setNRFMode(0);
										String command = "server-" + new_server_channel;
										if (sendStream(command, true).equals("ok")) {
											response = "ok";
										}else{
											response = "error";
										}
										if (response.equals("ok")) {
											Thread.sleep(5800);
											if (kind==0 || kind==1 || kind==9) {
												if (!sendStream("1", true).equals("ok")) {
													response = "error";
												}
												Thread.sleep(1000);
												if (!sendStream("0", true).equals("ok")) {
													response = "error";
												}
												Thread.sleep(1000);
											}
											if (kind==1) {
												command = "2-reset";
												if (!sendStream(command, true).equals("ok")) {
													response = "error";
												}
												Thread.sleep(1000);
											}
											if (kind==7) {
												command = "1-0-reset";
												if (!sendStream(command, true).equals("ok")) {
													response = "error";
												}
												Thread.sleep(1000);
											}
											command = "channel-" + new_server_channel;
											sendStream(command, false);
											setNRFMode(1);
										}
										// Only a successful pairing is checked by polling;
										// otherwise the error already recorded stands.
										if (response.equals("ok")) {
											for (int i=0; i<24; i++) {
												command = "data";
												answer = sendStream(command, true);
												// answer keeps the last reply, so the test after the
												// loop sees whether the final poll matched.
												if (answer.contains(channel)){
													break;
												}
												Thread.sleep(2000);
											}
											if (!answer.contains(channel)) {
												response = "error";
											}
										}
									}else if (kind==2 || kind==3 || kind==4 || kind==5 || kind == 8 || kind==10 || kind==11 || kind==12) {
										// These kinds get the pairing and the polling check
										// without extra steps; kinds 8, 10 and 11 only log what
										// the tester should do during the wait.
										sendStream("channel-" + channel, false);
										setNRFMode(0);
										String command = "server-" + new_server_channel;
										if (sendStream(command, true).equals("ok")) {
											response = "ok";
										}else{
											response = "error";
										}
										command = "channel-" + new_server_channel;
										sendStream(command, false);
										setNRFMode(1);
										if (response.equals("ok")) {
											Thread.sleep(5800);
											if (kind==8) {
                                                C.consoleLog("now press button...");
											}else if (kind==10) {
                                                C.consoleLog("now open door sensor...");
											}else if (kind==11) {
                                                C.consoleLog("now simulate a motion...");
											}
											for (int i = 0; i < 24; i++) {
												command = "data";
												answer = sendStream(command, true);
												if (answer.contains(channel)) {
													break;
												}
												Thread.sleep(2000);
											}
											if (!answer.contains(channel)) {
												response = "error";
											}
										}
									}else if (kind==6) {
										// Kind 6 sets response to error after polling; only a
										// matching poll followed by an ok to 1-8 on the device's
										// own channel sets it back to ok.
										sendStream("channel-" + channel, false);
										setNRFMode(0);
										String command = "server-" + new_server_channel;
										if (sendStream(command, true).equals("ok")) {
											response = "ok";
										}else{
											response = "error";
										}
										command = "channel-" + new_server_channel;
										sendStream(command, false);
										setNRFMode(1);
										if (response.equals("ok")) {

											Thread.sleep(5800);
											for (int i = 0; i < 24; i++) {
												command = "data";
												answer = sendStream(command, true);
												if (answer.contains(channel)) {
													break;
												}
												Thread.sleep(2000);
											}
											response = "error";
											if (answer.contains(channel)) {
												Thread.sleep(2000);
												command = "channel-" + channel;
												sendStream(command, false);
												setNRFMode(0);
												command = "1-8";
												if (sendStream(command, true).equals("ok")) {
													C.consoleLog("u must hear buzzer sound in 8 seconds");
													response = "ok";
												}
											}
										}
									}
											
								}else if (device.equals("server")) {
									// A server exam tunes to a fixed channel, sends server- with
									// the exam's channel, then 0 and 1, and expects a later data
									// reply containing that fixed channel string; a failed server-
									// step does not skip the 0 and 1 sends.
									setNRFMode(1);
									sendStream("channel-BGkCE", false);
									setNRFMode(0);
									String command = "server-" + channel;
									if (sendStream(command, true).equals("ok")) {
										response = "ok";
									}else{
										response = "error";
									}
									Thread.sleep(5800);
									
									command = "0";
									if (!sendStream(command, true).equals("ok")) {
										response = "error";
									}
									Thread.sleep(1000);
									
									command = "1";
									if (!sendStream(command, true).equals("ok")) {
										response = "error";
									}
									
									sendStream("channel-" + channel, false);
									setNRFMode(1);
									
									if (response.equals("ok")) {
										for (int i=0; i<24; i++) {
											command = "data";
											answer = sendStream(command, true);
											if (answer.contains("BGkCE")){
												break;
											}
											Thread.sleep(2000);
										}
										if (!answer.contains("BGkCE")) {
											response = "error";
										}
									}
									
								} else if (device.equals("pager")) {
									// Pager exams tune to the new server channel in mode 1 first;
									// kind 0 and kind 1 then differ in what they send and wait
									// for.
									setNRFMode(1);
									String command = "channel-" + new_server_channel;
									sendStream(command, false);
									
									// Kind 0 waits 8 s, sends 1 in mode 0, polls for the pager's
									// channel, then after another 8 s sends 0-1 through 0-24 two
									// seconds apart on the pager's channel; only the reply to the
									// last of these decides the result.
									if (kind==0) {
										setNRFMode(0);
                                        C.consoleLog("hold down button and set...");
										Thread.sleep(8000);
										response = sendStream("1", true);
										if (!response.equals("ok")) {
											response = "error";
										}
										if (response.equals("ok")) {
											Thread.sleep(1000);
											setNRFMode(1);
											for (int i=0; i<24; i++) {
												command = "data";
												response = sendStream(command, true);
												if (response.contains(channel)){
													break;
												}
												Thread.sleep(2000);
											}
											if (response.contains(channel)) {
												response = "ok";
											}else{
												response = "error";
											}
											
											if (response.equals("ok")) {
                                                C.consoleLog("exit set mode. connect WI-FI via password: iot-hub.example");
												Thread.sleep(8000);
												command = "channel-" + channel;
												sendStream(command, false);
												setNRFMode(0);
												for (int i=0; i<24; i++) {
													command = "0-" + (i+1);
													response = sendStream(command, true);
													Thread.sleep(2000);
												}
												
												if (!response.equals("ok")) {
													response = "error";
												}
												
											}
										}
									}else if(kind==1) {
										// Kind 1 polls for the reply 1-1, then sends num-88-12345
										// in mode 0 up to 24 times, 2.4 s apart, until ok; after
										// an 8 s wait it polls for 1-0-88. answer stays empty if
										// 1-1 never came, which makes the result error.
										setNRFMode(1);
										command = "channel-" + new_server_channel;
										sendStream(command, false);
                                        C.consoleLog("hold button until blink...");
										Thread.sleep(4800);
										
										String data = "";
										for (int i=0; i<24; i++) {
											command = "data";
											data = sendStream(command, true);
											if (data.equals("1-1")) {
												setNRFMode(0);
												for (int i2=0; i2<24; i2++) {
													command = "num-88-12345";
													answer = sendStream(command, true);
													if (answer.equals("ok")) {
														break;
													}
													Thread.sleep(2400);
												}
												break;
											}
											Thread.sleep(2000);
										}
										
										if (answer.equals("ok")) {
											response = "ok";
										}else{
											response = "error";
										}
										
										if (response.equals("ok")) {
											setNRFMode(1);
                                            C.consoleLog("now exit set mode and press button once...");
											Thread.sleep(8000);
											for (int i=0; i<24; i++) {
												command = "data";
												data = sendStream(command, true);
												if (data.equals("1-0-88")) {
													break;
												}
												Thread.sleep(2400);
											}
											if (!data.equals("1-0-88")) {
												response = "error";
											}
										}
									}
								}
								// The radio is left in mode 1 whichever path ran, matching the
								// main loop's resting mode.
								setNRFMode(1);
                                C.consoleLog("result: " + response);
								// Each player releases itself in its completion listener, so
								// repeated exams do not keep finished players alive.
								MediaPlayer mp = null;
								if (response.equals("ok")) {
									mp = MediaPlayer.create(context, R.raw.ok);
								}else{
									mp = MediaPlayer.create(context, R.raw.cancel);
								}
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
									public void onCompletion(MediaPlayer player){
										player.release();
									}
								});
								mp.start();
							}
						}catch (Exception e){
							C.consoleLog(e);
						}
					}
				});
				exam.start();
			}
		}
	}

	/**
	 * Sends mode- plus the value only when it differs from the last value sent, so repeated calls
	 * from the loop cost no radio traffic. Synchronized on the activity like sendStream;
	 * radio_mode is updated whatever the hub replied, since the reply is ignored.
	 */
	private synchronized void setNRFMode(int value){
		if(value == radio_mode){
			return;
		}
		sendStream("mode-"+value, false);
		radio_mode = value;
	}
	
	/**
	 * Searches paired Bluetooth devices for the hub and opens an RFCOMM socket to it. A disabled
	 * btn_reset marks a search in progress, so a second call returns at once; the button is
	 * re-enabled when the search thread ends. show_setting decides whether failure opens the
	 * connection settings panel.
	 */
	private void resetStream(final boolean show_setting){
		if(!findViewById(R.id.btn_reset).isEnabled()){
			return;
		}
		if (Build.VERSION.SDK_INT>=31) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		((ImageView) findViewById(R.id.im_server)).setImageResource(R.drawable.server_disconnected);
		findViewById(R.id.txt_message).setVisibility(View.GONE);
		// The previous hub is forgotten before searching: server_index 0 and an empty
		// server_serial stop the loop's device work, and every client is marked not connected with
		// a zero link count.
		server_index = 0;
		server_serial = "";
		db.runSql("update client set state='0', state_cdate='0', connection_count='0'");
		boolean error = false;
		BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
		// A missing or switched-off adapter ends the search here; only an explicit request shows
		// the settings panel.
		if (bluetooth_adapter == null || !bluetooth_adapter.isEnabled()) {error=true;}
		if (error) {
			if (show_setting) {
				findViewById(R.id.lin_connection_setting).setVisibility(View.VISIBLE);
			}
		}else{
			findViewById(R.id.btn_reset).setEnabled(false);
			findViewById(R.id.btn_reset).setBackgroundResource(R.drawable.disabled);
			new Thread(new Runnable(){
					public void run(){
						try {
                            C.consoleLog("look hub on phone bluetooth...");
							// Each bonded device whose name contains the hub's name prefix is
							// tried in turn; the first one that answers with a usable serial wins
							// and ends the loop with break.
							Set<BluetoothDevice> set = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
							Object[] devices = set.toArray();
							String serial = "";
							//looking for the hub among paired devices
							boolean found;
							for (int i = 0; i < devices.length; i++) {
								// Stops if the activity was destroyed during the search.
								if (context==null) {return;}
								BluetoothDevice device = (BluetoothDevice) devices[i];
                                C.consoleLog("bluetooth paired: " + device.getName());
								if (device.getName().contains("zorex IOT")) {
									ParcelUuid[] uuids = device.getUuids();
									try {
										// Connects with the first service UUID the device
										// advertises; no UUIDs or a failed connect throws into the
										// per-device catch and the next device is tried.
										bluetooth_socket = device.createRfcommSocketToServiceRecord(uuids[0].getUuid());
										bluetooth_socket.connect();
										if (bluetooth_socket.isConnected()) {
											//try to know what is his serial
                                            String response = sendStream("serial", false);
                                            // The hub must answer serial-<value>; for example
                                            // serial-AB12 gives the serial AB12. The value exists
                                            // means another app already holds the hub, and the
                                            // socket is closed. A reply without a dash throws into
                                            // the per-device catch.
                                            String[] responses = response.split("-");
											if (responses[0].equals("serial")) {
                                                serial = responses[1];
                                                C.consoleLog("serial is: " + serial);
                                                if (serial.equals("exists")){
													bluetooth_socket.close();
                                                    C.consoleLog("another app connected to bluetooth hub");
												}
												if (!serial.equals("exists")) {
                                                    C.consoleLog("bluetooth hub sawed");
													server_serial = serial;
													// The serial is looked up in the synced server
													// table; a match sets server_index and
													// server_channel at once, otherwise cdate is cleared
													// and the loop's next sync matches this serial if
													// the service lists it.
													String filter = "where (serial='"+escapeSql(server_serial)+"')";
													List<Server> list = db.searchServer(filter);
													if (list.size()>0) {
														found = true;
														server_index = list.get(0).kindex;
														server_channel = list.get(0).channel;
                                                        C.consoleLog("server_index is now: " + server_index);
													}else{
														found = false;
													}

													if (!found) {
                                                        C.consoleLog("hub is not in list");
														cdate = "";
													}
													SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
													// prev_connection is saved as bluetooth, and the
													// icon turns connected even when the hub is not yet
													// in the server table.
													editor.putString("prev_connection", "bluetooth");
													editor.apply();
													runOnUiThread(new Runnable(){
														public void run(){
															((ImageView) findViewById(R.id.im_server)).setImageResource(R.drawable.server_connected);
														}
													});
													break;
												}

											}else if (!responses[0].equals("serial")) {
												bluetooth_socket.close();
                                                C.consoleLog("can connect to bluetooth hub but this is not a correct answer");
											}
										}else{
                                            C.consoleLog("can not connect to zorex bluetooth device");
										}
									} catch (Exception ex) {C.consoleLog(ex);}
								}
							}
						} catch (Exception ex) {C.consoleLog(ex);}
					
						// Runs after every search, found or not, to re-enable btn_reset; the
						// settings panel opens only when requested and no hub serial was obtained.
						runOnUiThread(new Runnable(){
							public void run(){
								findViewById(R.id.btn_reset).setBackgroundResource(R.drawable.color6);
								findViewById(R.id.btn_reset).setEnabled(true);
								if (show_setting && server_serial.length()==0) {
									findViewById(R.id.lin_connection_setting).setVisibility(View.VISIBLE);
								}
							}
						});
					}
				}).start();
		}
	}
	
	/**
	 * Sends one command line to the hub and returns its one-line reply, or an empty string. The
	 * wire form is 1- plus the command plus a newline, so data is written as 1-data. The reply is
	 * polled without blocking for up to 4000 cycles of 1 ms sleep, four seconds or more. Any
	 * exception, including a null or closed socket, marks the hub lost: server_index 0, empty
	 * serial and the disconnected icon, which makes the loop search again within a minute.
	 */
	private synchronized String sendStream(String str, boolean show_log) {
		String response = "";
		try {
			bluetooth_socket.getOutputStream().write(("1-" + str + "\n").getBytes());
			// A short pause lets the hub start answering before polling begins.
			Thread.sleep(8);
			// The reply is collected in a fixed 32-byte buffer; 33 or more bytes before a line end
			// overrun it, and the catch below treats that like a lost hub.
			byte buffer[] = new byte[32];
			byte temp[];
			int read;
			int k = 0;
			int cycle = 0;
			int cycles = 1000*4;
			boolean is_end_string = false;
			while(true){
				if (bluetooth_socket.getInputStream().available() > 0) {
					temp = new byte[32];
					read = bluetooth_socket.getInputStream().read(temp);
					for (int i=0; i<read; i++) {
						// The first CR or LF ends the reply; bytes after it in the same read are
						// dropped, not kept for the next call.
						if (temp[i]=='\r' || temp[i]=='\n') {
							is_end_string = true;
							break;
						}
						buffer[k] = temp[i];
						k++;
					}
				}
				// cycle counts the 1 ms waits, so a hub that keeps sending without a line end
				// still stops at 4000.
				if (cycle==cycles || is_end_string) {
					break;
				}
				Thread.sleep(1);
				cycle++;
			}
			// On timeout the bytes collected so far are still returned.
			if (cycle == cycles) {
				Log.i("msg", "no answer");
			}
			temp = new byte[k];
			for (int i=0; i<k; i++) {
				temp[i] = buffer[i];
			}
			response = new String(temp, StandardCharsets.UTF_8);
			// Control character 0x14 is turned into a dash, stray line ends are removed, and one
			// leading dash is dropped when more follows, so -ok becomes ok while a lone dash
			// stays.
			response = response.replace("\u0014", "-");
			response = response.replace("\n", "");
			response = response.replace("\r", "");
			if (response.length()>1 && response.startsWith("-")) {
				response = response.substring(1);
			}
		} catch (Exception e) {
            C.consoleLog(e);
			runOnUiThread(new Runnable(){
				public void run(){
					((ImageView) findViewById(R.id.im_server)).setImageResource(R.drawable.server_disconnected);
				}
			});
			server_index = 0;
			server_serial = "";
		}
        C.consoleLog("send >> " + str + ": " + response, show_log);
		return response;
	}
	
	/**
	 * Parses Y/M/D-h:m:s, the form the main loop writes for execute dates, into a Calendar with
	 * the month made 0-based. Milliseconds keep their value from getInstance, which compareDate
	 * ignores. Missing parts throw ArrayIndexOutOfBoundsException and non-numbers
	 * NumberFormatException to the caller.
	 */
	private Calendar strToDateTime(final String str) {
		final Calendar cal = Calendar.getInstance();
		String[] dates = str.split("-");
		String[] d = dates[0].split("/");
		String[] t = dates[1].split(":");
		cal.set(Integer.parseInt(d[0]), Integer.parseInt(d[1])-1, Integer.parseInt(d[2]), Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]));
		return cal;
	}

	/**
	 * Equality to the second across year, month, day, hour, minute and second; two times 400 ms
	 * apart in the same second compare equal. The routine checks run once per second, so a target
	 * matches on exactly one pass.
	 */
	private boolean compareDate(Calendar c1, Calendar c2) {
		if (c1.get(Calendar.YEAR)!=c2.get(Calendar.YEAR)) {return false;}
		if (c1.get(Calendar.MONTH)!=c2.get(Calendar.MONTH)) {return false;}
		if (c1.get(Calendar.DAY_OF_MONTH)!=c2.get(Calendar.DAY_OF_MONTH)) {return false;}
		if (c1.get(Calendar.HOUR_OF_DAY)!=c2.get(Calendar.HOUR_OF_DAY)) {return false;}
		if (c1.get(Calendar.MINUTE)!=c2.get(Calendar.MINUTE)) {return false;}
		if (c1.get(Calendar.SECOND)!=c2.get(Calendar.SECOND)) {return false;}
		return true;
	}

	private String[] splitDateCond(String cond){
		String[] result;
		String[] cond_split = cond.split("-");
		if (cond_split[0].equals("time")){//cycle time to run
			result = cond_split;
		}else{
			String[] date = cond_split[0].split("/");
			String[] time = cond_split[1].split(":");
			result = new String[]{date[0], date[1], date[2], time[0], time[1], time[2]};
		}
		return result;
	}

	/**
	 * A field matches if equal as text, or if it is *n and the value is a multiple of n. Examples:
	 * 15 against 15 or *5 matches, 14 against *5 does not, 15 against 015 does not since the text
	 * must be identical, and a bare * never matches. *0 throws ArithmeticException and a
	 * non-numeric n throws NumberFormatException, ending that loop pass in its catch.
	 */
	private boolean isMatchTime(int current_time, String req_time){
		if (String.valueOf(current_time).equals(req_time)) {return true;}//check req_time starts with *, like: *3
		if(!req_time.startsWith("*")){
			return false;
		}
		if (req_time.length()<=1) {return false;}
		int cycle = Integer.parseInt(req_time.substring(1));
		return current_time % cycle == 0;
	}

	// doubles single quotes so a value can be embedded in an SQL string literal
	private static String escapeSql(String value){
		if (value == null) {return null;}
		// For example it's becomes it''s, which the SQL parser reads back as one quote inside
		// '...'.
		return value.replace("'", "''");
	}

	// true when file resolves to a location inside dir
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator stops a sibling such as files2 from passing as inside files;
		// canonical paths resolve .. and links, so a name like ../x fails.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Asks the service on a worker thread to push end_alarm to the account; does nothing offline.
	 * Reached from the launch intent, the local broadcast and routine command 3.
	 */
	private void endAlarm(){
        C.consoleLog("receive order to end alarm");
		if(C.internet){
			new Thread(new Runnable(){
				public void run(){
					try {
						SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
						String mobile = preferences.getString("mobile", "");
						String password = preferences.getString("password", "");
						int session = preferences.getInt("session", 0);
						JSONObject j = new JSONObject();
						j.accumulate("action", "push");
						j.accumulate("mobile", mobile);
						j.accumulate("password", password);
						j.accumulate("session", String.valueOf(session));
						j.accumulate("data", "end_alarm");
						Func.sendData(j, "https://www.iot-hub.example/data/v2");
					}catch (Exception e){
						C.consoleLog(e);
					}
				}
			}).start();
		}
	}

	/**
	 * One-shot upload of one client's value with the stored credentials; all numbers are sent as
	 * strings and a failure is only logged, never retried.
	 */
	private void setClientValueTask(final int kindex, final int value){
		new Thread(new Runnable(){
			public void run(){
				try {
					SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
					String mobile = preferences.getString("mobile", "");
					String password = preferences.getString("password", "");
					int session = preferences.getInt("session", 0);
					JSONObject j = new JSONObject();
					j.accumulate("action", "set_client_value");
					j.accumulate("mobile", mobile);
					j.accumulate("password", password);
					j.accumulate("kindex", String.valueOf(kindex));
					j.accumulate("session", String.valueOf(session));
					j.accumulate("value", String.valueOf(value));
					Func.sendData(j, "https://www.iot-hub.example/data/v2");
				}catch (Exception e){
					C.consoleLog(e);
				}
			}
		}).start();
	}

	/**
	 * Uploads a routine's execute date in the same Y/MM/DD-hh:mm:ss text stored locally; a failure
	 * is only logged.
	 */
	private void setRoutinExecuteDateTask(final String execute_date, final int kindex){
		new Thread(new Runnable(){
			public void run(){
				try {
					SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
					String mobile = preferences.getString("mobile", "");
					String password = preferences.getString("password", "");
					int session = preferences.getInt("session", 0);
					JSONObject j = new JSONObject();
					j.accumulate("action", "set_routin_execute_date");
					j.accumulate("mobile", mobile);
					j.accumulate("password", password);
					j.accumulate("session", String.valueOf(session));
					j.accumulate("kindex", String.valueOf(kindex));
					j.accumulate("execute_date", execute_date);
					Func.sendData(j, "https://www.iot-hub.example/data/v2");
				}catch (Exception e){
					C.consoleLog(e);
				}
			}
		}).start();
	}

	/**
	 * Reports a device command outcome, which the main loop passes as 1 for ok and 2 otherwise.
	 * Unlike the other uploads this request carries no session.
	 */
	private void setCommandResultTask(final String result, final int client_index){
		new Thread(new Runnable(){
			public void run(){
				try {
					SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
					String mobile = preferences.getString("mobile", "");
					String password = preferences.getString("password", "");
					JSONObject j = new JSONObject();
					j.accumulate("action", "set_command_result");
					j.accumulate("mobile", mobile);
					j.accumulate("password", password);
					j.accumulate("client_index", String.valueOf(client_index));
					j.accumulate("result", result);
					Func.sendData(j, "https://www.iot-hub.example/data/v2");
				}catch (Exception e){
					C.consoleLog(e);
				}
			}
		}).start();
	}


	/**
	 * Registered in onCreate for the local end_alarm broadcast and unregistered in onDestroy.
	 */
	private final BroadcastReceiver end_alarm_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			endAlarm();
		}
	};
	/**
	 * The scheduler: one pass every 128 ms in a fixed order: clock rollover, one-time reference
	 * download, value upload after reconnect, routines, sync, sending changed values, reading hub
	 * data, link checks, then hub re-search. An exception anywhere ends only the current pass.
	 */
	private final Thread main = new Thread() {
		public void run() {
			// Reference data (client kinds, codes and icons) is fetched once per thread lifetime
			// and retried each pass until a reply arrives.
			boolean data_read = false;
			int last_second = -1;
			int check_counter = 0;
			// Holds the previous pass's connectivity so the offline-to-online change can be
			// caught.
			boolean we_have_internet_connection = C.internet;
			// Round-robin position into the current hub's clients for link checks.
			int current_client = 0;
			// Snapshot of client values last acted on; the send pass compares fresh rows against
			// it to find changes.
			List<Client> list_client = db.searchClient("");
			
			String filter;
			String response;
			List<Program> list_program;
			List<RoutinCond> list_routin_cond;
			List<Routin> list_routin;
			List<ClientKind> list_client_kind;
			List<ClientCode> list_client_code;
			List<Client> list_client_temp;
			Program program_temp;
			ClientKind client_kind_temp;
			ClientCode client_code_temp;
			Client client_temp;
			// week day, Saturday 1 ... Friday 7
			int current_week = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)%7)+1;
			Routin routin_temp;
			boolean is_next_execute_date_ok;
			while (true) {
				int second;
				try {
					if (context==null) {break;}
					sleep(128);
					if (context==null) {break;}
					// second becomes 1 only on the first pass of a new wall-clock second, so
					// per-second work runs once although passes come every 128 ms.
					if(Calendar.getInstance().get(Calendar.SECOND)!=last_second) {
						// Skipped seconds are logged; the difference is taken within the minute,
						// so a gap across a minute boundary goes unreported.
						if (Calendar.getInstance().get(Calendar.SECOND)-last_second>1 && last_second!=-1) {
                            C.consoleLog("we lost cron in " + (Calendar.getInstance().get(Calendar.SECOND)-last_second) + " second(s)");
						}
						last_second = Calendar.getInstance().get(Calendar.SECOND);
						// HOUR is the 12-hour field, so this refresh of solar_calendar and the
						// weekday runs on each new second of minute 0 after both midnight and
						// noon.
						if (Calendar.getInstance().get(Calendar.HOUR)==0 && Calendar.getInstance().get(Calendar.MINUTE)==0) {
							Calendar c = Calendar.getInstance();
							int[] arr = Func.convertCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
							solar_calendar.set(Calendar.YEAR, arr[0]);
							solar_calendar.set(Calendar.MONTH, arr[1]);
							solar_calendar.set(Calendar.DAY_OF_MONTH, arr[2]);
							current_week = (c.get(Calendar.DAY_OF_WEEK)%7)+1;
						}
						second = 1;
					}else{
						second = 0;
					}
					// client_code, client_kind and icon are emptied and refilled from the reply. A
					// kind's kindex is its array position; sensor kinds (sensor 1) also read unit,
					// min and max, and command kinds (sensor 0) store their codes with client_code
					// equal to position, so a client's value selects its code.
					if(C.internet && !data_read){
                        C.consoleLog("read data from server");
						JSONObject j = new JSONObject();
						j.accumulate("action", "data");
						JSONObject json = Func.sendData(j, "https://www.iot-hub.example/data/v2");
						if (json != null) {
							db.runSql("delete from client_code");
							db.runSql("delete from client_kind");
							db.runSql("delete from icon");
							JSONArray arr = (JSONArray) json.get("client_kind");
							for (int i = 0; i < arr.length(); i++){
								client_kind_temp = new ClientKind();
								JSONObject jobj = (JSONObject) arr.get(i);
								client_kind_temp.sensor = jobj.getInt("sensor");
								client_kind_temp.title = jobj.getString("title");
								client_kind_temp.priod = jobj.getInt("priod");
								client_kind_temp.kindex = i;
								if (client_kind_temp.sensor==1){
									client_kind_temp.unit = jobj.getString("unit");
									client_kind_temp.min = jobj.getInt("min");
									client_kind_temp.max = jobj.getInt("max");
								}
								if (client_kind_temp.sensor==0){//kind has command codes
									JSONArray arr_codes = (JSONArray) jobj.get("code");
									for (int j2=0; j2<arr_codes.length(); j2++) {
										client_code_temp = new ClientCode();
										JSONObject jobj_code = (JSONObject) arr_codes.get(j2);
										client_code_temp.title = jobj_code.getString("title");
										client_code_temp.command = jobj_code.getString("command");
										client_code_temp.client_code = j2;
										client_code_temp.client_kind = i;
										client_code_temp.kindex = j2;
										db.addClientCode(client_code_temp);
									}
								}
								db.addClientKind(client_kind_temp);
							}
							
							arr = (JSONArray) json.get("icon");
							for (int i = 0; i < arr.length(); i++) {
								Icon icon = new Icon();
								icon.kindex = i;
									
								// Icons are stored as button_<name> in the external files folder;
								// one is downloaded only when missing and only if the name does
								// not resolve outside that folder.
								icon.name = arr.get(i).toString();
								db.addIcon(icon);
								
								File dir = getExternalFilesDir(null);
								Objects.requireNonNull(dir);
								String filename = dir.toString() + "/" + "button_" + icon.name;
								File file = new File(filename);
								if(!file.exists() && isInsideDir(dir, file)){
                                    C.consoleLog("download http://www.iot-hub.example/media/button/" + icon.name);
									Func.downloadFile("http://www.iot-hub.example/media/button/" + icon.name, file.getAbsolutePath());
								}
							}
							
							// Set only after a non-null reply, so a failed request is retried on
							// the next pass.
							data_read = true;
						}
					}
						
					// On the pass where connectivity returns, every client of the current hub
					// uploads its locally stored value, since uploads are skipped while offline.
					if (C.internet && !we_have_internet_connection) {
						if (server_index!=0) {//register client value in server
                            C.consoleLog("save all client current value in server after internet connected");
							filter = "where (server_index='" + server_index + "')";
							List<Client> clients = db.searchClient(filter);
							for (int i=0; i<clients.size(); i++) {
								Client client = clients.get(i);
                                C.consoleLog("save " + client.name + " value in server. value: " + client.value);
								SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
								String mobile = preferences.getString("mobile", "");
								String password = preferences.getString("password", "");
								int session = preferences.getInt("session", 0);
								JSONObject j = new JSONObject();
								j.accumulate("action", "set_client_value");
								j.accumulate("mobile", mobile);
								j.accumulate("password", password);
								j.accumulate("kindex", String.valueOf(client.kindex));
								j.accumulate("session", String.valueOf(session));
								j.accumulate("value", String.valueOf(client.value));
								Func.sendData(j, "https://www.iot-hub.example/data/v2");
							}
						}
					}
					we_have_internet_connection = C.internet;

					//routins are checked once per second
					if (!new_client_value && second!=0) {
						if(server_index!=0) {
							// Routines for this hub plus every routine that changes a program's
							// status, whatever hub it names.
							filter = "where ((server_index='" + server_index + "') or (execute_program_index<>'0'))";
							list_routin = db.searchRoutin(filter);
								
							for (int j=0; j<list_routin.size(); j++) {
								routin_temp = list_routin.get(j);
								filter = "where (kindex='" + routin_temp.program_index + "')";
								list_program = db.searchProgram(filter);
								// get(0) on a missing program throws and ends this pass.
								program_temp = list_program.get(0);
								if (program_temp.status != routin_temp.program_status) {continue;}//routin only runs when its program has the required status
								client_temp = new Client();
								client_code_temp = new ClientCode();
								client_kind_temp = new ClientKind();
								// Routines that drive a device load its client row, kind and the
								// code whose index equals the routine's command; that code's
								// command text is what gets sent. Routines without a client keep
								// new empty objects.
								if (routin_temp.client_index!=0) {
									filter = "where (kindex='" + routin_temp.client_index + "')";
									list_client_temp = db.searchClient(filter);
									client_temp = list_client_temp.get(0);

									filter = "where (kindex='" + client_temp.kind + "')";
									list_client_kind = db.searchClientKind(filter);
									client_kind_temp = list_client_kind.get(0);

									filter = "where ((client_kind='" + client_temp.kind + "') and (client_code='" + routin_temp.command + "'))";
									list_client_code = db.searchClientCode(filter);
									client_code_temp = list_client_code.get(0);//contain title and actual command
								}
								String[] date_cond_split;
								if (routin_temp.last_routin_index==0) {// check cdate when routin does not depend on another routin
									date_cond_split = splitDateCond(routin_temp.cdate);
									if (date_cond_split[0].equals("time")) {//cycle time after program execution
										// A cycle needs the program to have run: the target is
										// execute_date plus N seconds, and the routine fires on
										// the pass whose second equals it. With an execute date at
										// hh:10:00 and time-30 it fires at hh:10:30; an empty
										// execute date never fires.
										if (program_temp.execute_date.length()!=0) {
											Calendar c = strToDateTime(program_temp.execute_date);
											c.setTimeInMillis(c.getTimeInMillis() + Integer.parseInt(date_cond_split[1])*1000);
											is_next_execute_date_ok = compareDate(Calendar.getInstance(), c);
											// For -when commands the device is told ahead: when
											// the target lies exactly the kind's priod seconds
											// from now, it is stored as next_execute_date, which
											// the when report handler later turns into a
											// countdown.
											if (client_code_temp.command.contains("-when")){
												Calendar st = Calendar.getInstance();
												st.setTimeInMillis(Calendar.getInstance().getTimeInMillis()+client_kind_temp.priod*1000);
												if (compareDate(c, st)) {
													routin_temp.next_execute_date = c.getTimeInMillis();
													db.runSql("update routin set next_execute_date='"+routin_temp.next_execute_date+"' where (kindex='"+routin_temp.kindex+"')");
                                                    C.consoleLog("routin execute in: " +
															String.format(Locale.ENGLISH, "%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" +
															String.format(Locale.ENGLISH, "%02d", c.get(Calendar.MINUTE)) + ":" +
															String.format(Locale.ENGLISH, "%02d", c.get(Calendar.SECOND)));
												}
											}
										}else{
											is_next_execute_date_ok = false;
										}
									}else {
										// The weekday and solar year, month and day are checked
										// against the routine's week and first three fields, the
										// wall-clock hour, minute and second against the last
										// three; any miss clears the flag.
										is_next_execute_date_ok = isMatchTime(current_week, routin_temp.week);
										if (!isMatchTime(solar_calendar.get(Calendar.YEAR), date_cond_split[0])) {
											is_next_execute_date_ok = false;
										}
										if (!isMatchTime(solar_calendar.get(Calendar.MONTH), date_cond_split[1])) {
											is_next_execute_date_ok = false;
										}
										if (!isMatchTime(solar_calendar.get(Calendar.DAY_OF_MONTH), date_cond_split[2])) {
											is_next_execute_date_ok = false;
										}
										if (!isMatchTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), date_cond_split[3])) {
											is_next_execute_date_ok = false;
										}
										if (!isMatchTime(Calendar.getInstance().get(Calendar.MINUTE), date_cond_split[4])) {
											is_next_execute_date_ok = false;
										}
										if (!isMatchTime(Calendar.getInstance().get(Calendar.SECOND), date_cond_split[5])) {
											is_next_execute_date_ok = false;
										}
										if (client_code_temp.command.contains("-when")){
											//look ahead for the coming execution time within the kind period
											for (int offset_i=0; offset_i<client_kind_temp.priod; offset_i++){
												Calendar st = Calendar.getInstance();
												st.setTimeInMillis(Calendar.getInstance().getTimeInMillis() + offset_i*1000);
												if (!isMatchTime(current_week, routin_temp.week)) {continue;}
												if (!isMatchTime(solar_calendar.get(Calendar.YEAR), date_cond_split[0])) {continue;}
												if (!isMatchTime(solar_calendar.get(Calendar.MONTH), date_cond_split[1])) {continue;}
												if (!isMatchTime(solar_calendar.get(Calendar.DAY_OF_MONTH), date_cond_split[2])) {continue;}
												if (!isMatchTime(st.get(Calendar.HOUR_OF_DAY), date_cond_split[3])) {continue;}
												if (!isMatchTime(st.get(Calendar.MINUTE), date_cond_split[4])) {continue;}
												if (!isMatchTime(st.get(Calendar.SECOND), date_cond_split[5])) {continue;}
												routin_temp.next_execute_date = st.getTimeInMillis();
												db.runSql("update routin set next_execute_date='"+routin_temp.next_execute_date+"' where (kindex='"+routin_temp.kindex+"')");
                                                C.consoleLog("routin execute in: " +
														String.format(Locale.ENGLISH, "%02d", st.get(Calendar.HOUR_OF_DAY)) + ":" +
														String.format(Locale.ENGLISH, "%02d", st.get(Calendar.MINUTE)) + ":" +
														String.format(Locale.ENGLISH, "%02d", st.get(Calendar.SECOND)));
											}
										}
									}
										
								} else {
									// A chained routine fires seconds after the routine named by
									// last_routin_index last ran, using the same exact-second
									// match, and never before that routine has run once.
									filter = "where (kindex='" + routin_temp.last_routin_index + "')";
									List<Routin> list_last_routin = db.searchRoutin(filter);// read last routin info
									if (list_last_routin.get(0).execute_date.length()==0) {continue;}//if last routin did not run yet, then do not run current routin.
									Calendar c = strToDateTime(list_last_routin.get(0).execute_date);
									c.setTimeInMillis(c.getTimeInMillis() + routin_temp.seconds*1000);
									is_next_execute_date_ok = compareDate(Calendar.getInstance(), c);
									if (client_code_temp.command.contains("-when")){
										Calendar st = Calendar.getInstance();
										st.setTimeInMillis(Calendar.getInstance().getTimeInMillis()+client_kind_temp.priod*1000);
										if (compareDate(c, st)) {
											routin_temp.next_execute_date = c.getTimeInMillis();
											db.runSql("update routin set next_execute_date='"+routin_temp.next_execute_date+"' where (kindex='"+routin_temp.kindex+"')");
                                            C.consoleLog("routin execute in: " +
													String.format(Locale.ENGLISH, "%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" +
													String.format(Locale.ENGLISH, "%02d", c.get(Calendar.MINUTE)) + ":" +
													String.format(Locale.ENGLISH, "%02d", c.get(Calendar.SECOND)));
										}
									}
								}
								// When timing fails the conditions are not examined, so their
								// stored reference values stay unchanged this second.
								if (!is_next_execute_date_ok) {continue;}

								//check routin conditions, a condition passes only when the client value has just changed across it
								filter = "where (routin_index='" + routin_temp.kindex + "')";
								// Each condition compares the client's value now with the value
								// stored at the previous check (client_value) and passes only on a
								// crossing. For >= 30: stored 28, now 31 passes; stored 32, now 35
								// fails, since it was already past. For == only the current value
								// is tested, but the unchanged-value guard still makes it
								// edge-triggered. All conditions must pass; a routine with none
								// runs.
								list_routin_cond = db.searchRoutinCond(filter);
								boolean routin_cond_ok = true;
								int client_index_cond = 0;
								for (int c2=0; c2<list_routin_cond.size(); c2++){
									RoutinCond routin_cond = list_routin_cond.get(c2);
									filter = "where (kindex='" + routin_cond.client_index + "')";
									Client client_cond = db.searchClient(filter).get(0);
									// An unknown sensor value (-9999) or an unchanged one fails
									// the condition and skips the update below, so the stored
									// reference stays as last seen.
									if (client_cond.value==-9999 || client_cond.value==routin_cond.client_value) {
										routin_cond_ok = false;
										continue;
									}
									int routin_cond_status = 0;
									if (routin_cond.cond.equals("==") && client_cond.value==routin_cond.value) {
										routin_cond_status = 1;
									}
									if (routin_cond.cond.equals("!=")) {
										if(client_cond.value!=routin_cond.value){
											routin_cond_status = 1;
										}
										if (routin_cond.client_value!=routin_cond.value) {
											routin_cond_status = 0;
										}
									}

									if (routin_cond.cond.equals(">=")) {
										if(client_cond.value>=routin_cond.value){
											routin_cond_status = 1;
										}
										if (routin_cond.client_value>=routin_cond.value) {
											routin_cond_status = 0;
										}
									}
									if (routin_cond.cond.equals("<=")) {
										if(client_cond.value<=routin_cond.value){
											routin_cond_status = 1;
										}
										if (routin_cond.client_value<=routin_cond.value) {
											routin_cond_status = 0;
										}
									}

									if (routin_cond.cond.equals(">")) {
										if(client_cond.value>routin_cond.value){
											routin_cond_status = 1;
										}
										if (routin_cond.client_value>routin_cond.value) {
											routin_cond_status = 0;
										}
									}
									if (routin_cond.cond.equals("<")) {
										if(client_cond.value<routin_cond.value){
											routin_cond_status = 1;
										}
										if (routin_cond.client_value<routin_cond.value) {
											routin_cond_status = 0;
										}
									}

									if (routin_cond_status==0) {
										routin_cond_ok = false;
									}
									// client_index_cond ends up naming the client of the last
									// condition that passed; the alarm branch reports its value.
									if (routin_cond_status!=0){
										client_index_cond = client_cond.kindex;
									}
									// The current value becomes the reference for the next
									// second's crossing test, whether or not this routine fires.
									db.runSql("update routin_cond set client_value='"+client_cond.value+"' where (kindex='"+routin_cond.kindex+"')");
								}
								if (!routin_cond_ok) {continue;}

								// Three outcomes: a client command, an alarm or push when there is
								// no target program, or setting another program's status.
								if (routin_temp.client_index!=0){
									// The hub is tuned to the client's channel in mode 0, the
									// command is tried up to 12 times 8 ms apart until the device
									// answers ok, then the hub returns to its own channel in mode
									// 1.
									sendStream("channel-" + client_temp.channel, false);
									setNRFMode(0);
									//resend command until answer
									response = "cancel";
									int attempt = 0;
									for (; attempt<12; attempt++) {
										if (sendStream(client_code_temp.command, false).equals("ok")) {
											db.runSql("update client set state='1', state_cdate='"+Calendar.getInstance().getTimeInMillis()+"' where (kindex='" + client_temp.kindex + "')");
											response = "ok";
											break;
										}
										sleep(8);
									}
									sendStream("channel-" + server_channel, false);
									setNRFMode(1);
									// Turns the loop index into a try count for the log: success
									// on the first try logs 1, and if all 12 fail the loop leaves
									// 12 and the log shows 13.
									attempt++;
                                    C.consoleLog("send cron command (" +
													client_code_temp.command + 
													") in " + attempt + 
													" period: " + client_temp.name + " result: " + response);
									//save command executing date
									routin_temp.execute_date = Calendar.getInstance().get(Calendar.YEAR) + "/" +
																String.format(Locale.ENGLISH, "%02d", (Calendar.getInstance().get(Calendar.MONTH) + 1)) + "/" +
																String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "-" +
																String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" +
																String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.MINUTE)) + ":" +
																String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.SECOND));
									// Stored as Y/MM/DD-hh:mm:ss from the Gregorian clock, the
									// form strToDateTime reads back for chained routines.
									db.runSql("update routin set execute_date='" + routin_temp.execute_date + "' where (kindex='" + routin_temp.kindex + "')");

									if (C.internet) {
										setRoutinExecuteDateTask(routin_temp.execute_date, routin_temp.kindex);
									}
									
									// A -reset command leaves the client's value alone; any other
									// command's code index becomes the new value.
									if(!client_code_temp.command.contains("-reset")) {
										//also set value for client
										if (C.internet){
											setClientValueTask(client_temp.kindex, routin_temp.command);
										}
										client_temp.value = routin_temp.command;
										db.runSql("update client set value='"+client_temp.value+"' where (kindex='"+client_temp.kindex+"')");
										// The snapshot is updated too, so the send pass does not
										// see this as a user change and send the command a second
										// time.
										for (int i2=0; i2<list_client.size(); i2++) {
											if (list_client.get(i2).kindex==client_temp.kindex) {list_client.get(i2).value = client_temp.value;}
										}
										// Buttons bound to this client show down when their down
										// command equals the new value and up when their up
										// command does.
										db.runSql("update button set value='down' where ((client_index='"+client_temp.kindex+"') and (command_down='"+client_temp.value+"'))");
										db.runSql("update button set value='up' where ((client_index='"+client_temp.kindex+"') and (command_up='"+client_temp.value+"'))");
									}
								}else if(routin_temp.execute_program_index==0){
									int value=0;
									if (client_index_cond!=0) {
										value = db.searchClient("where (kindex='" + client_index_cond + "')").get(0).value;
									}
									// Payload alarm,<program name>,<client kindex>,<value>, the
									// same comma form the sync handler splits when the service
									// relays a pm; with no passing client condition both numbers
									// are 0.
									final String alarm_mobile_data = "alarm," + program_temp.name + "," + client_index_cond + "," + value;
									// Command 1 pushes, 0 shows the Alarm screen, 2 does both, and
									// 3 ends the alarm through the service.
									if (routin_temp.command==1 || routin_temp.command==2) {//push notification
                                        if(C.internet) {
											Runnable r = new Runnable() {
												public void run() {
													try {
														SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
														String mobile = preferences.getString("mobile", "");
														String password = preferences.getString("password", "");
														int session = preferences.getInt("session", 0);
														JSONObject j = new JSONObject();
														j.accumulate("action", "push");
														j.accumulate("mobile", mobile);
														j.accumulate("password", password);
														j.accumulate("session", String.valueOf(session));
														j.accumulate("data", alarm_mobile_data);
														Func.sendData(j, "https://www.iot-hub.example/data/v2");
													}catch (Exception e){
														C.consoleLog(e);
													}
												}
											};
                                            new Thread(r).start();
                                        }
									}else if (routin_temp.command==3) {
										endAlarm();
									}
									if (routin_temp.command==0 || routin_temp.command==2) {//alarm
										// Alarm.is_alarm_shown keeps a second Alarm screen from
										// opening over one already shown.
										if (!Alarm.is_alarm_shown) {
											Intent intent = new Intent(context, Alarm.class);
											intent.putExtra("pm", program_temp.name);
											startActivity(intent);
										}
									}
								}else{
									// command is the program's new status; buttons bound to that
									// program show up for status 0 and down otherwise. The
									// program's execute_date becomes now, which restarts any
									// time-N cycles measured from it.
									filter = "where (kindex='" + routin_temp.execute_program_index + "')";
									list_program = db.searchProgram(filter);
									Program program_execute = list_program.get(0);
									final String execute_date = Calendar.getInstance().get(Calendar.YEAR) + "/" +
																String.format(Locale.ENGLISH, "%02d", (Calendar.getInstance().get(Calendar.MONTH) + 1)) + "/" +
																String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) + "-" +
																String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + ":" +
																String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.MINUTE)) + ":" +
																String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.SECOND));
									final int status = routin_temp.command;
									final int kindex = routin_temp.execute_program_index;
									
									//for update button
									String value = (status == 0 ? "up" : "down");
                                    C.consoleLog("set program status: " + program_execute.name + " > " + routin_temp.command);
                                    
									db.runSql("update button set value='" + value + "' where (program_index='" + kindex + "')");
									db.runSql("update program set status='" + status + "', execute_date='" + execute_date + "' where (kindex='" + kindex + "')");
									
									db.runSql("update routin set execute_date='"+escapeSql(execute_date)+"' where (kindex='"+routin_temp.kindex+"')");
									// Online, both the routine's run time and the new program
									// status go to the service; offline they stay local.
									if (C.internet){
										setRoutinExecuteDateTask(execute_date, routin_temp.kindex);
                                        Runnable r = new Runnable() {
											public void run() {
												try {
													SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
													String mobile = preferences.getString("mobile", "");
													String password = preferences.getString("password", "");
													int session = preferences.getInt("session", 0);
													JSONObject j = new JSONObject();
													j.accumulate("action", "set_program_status");
													j.accumulate("mobile", mobile);
													j.accumulate("password", password);
													j.accumulate("session", String.valueOf(session));
													j.accumulate("status", String.valueOf(status));
													j.accumulate("kindex", String.valueOf(kindex));
													j.accumulate("execute_date", execute_date);
													Func.sendData(j, "https://www.iot-hub.example/data/v2");
												}catch (Exception e){
													C.consoleLog(e);
												}
											}
										};
                                        new Thread(r).start();
									}
								}
							}
						}
					}


					// Regular pass: start a sync if allowed. When new_client_value is set, the
					// else branch instead forces the send pass in this same pass.
					if (!new_client_value){
						//synchronize with server
						if (C.internet && !checking) {
							SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
							final String mobile = preferences.getString("mobile", "");
							final String password = preferences.getString("password", "");
							final int session = preferences.getInt("session", 0);
							// Sync needs a saved password; checking is raised before the thread
							// starts so the next pass does not start another.
							if (password.length()>0) {
								checking = true;
								check_counter = 0;
								Runnable r = new Runnable() {
									public void run() {
										// The page count before the sync tells whether pages
										// appear for the first time, which opens Board below.
										int page_count = db.searchPage("").size();
										try {
											String filter;
											JSONObject j = new JSONObject();
											j.accumulate("action", "check");
											j.accumulate("mobile", mobile);
											j.accumulate("password", password);
											j.accumulate("session", session);
											j.accumulate("cdate", cdate);
											JSONObject json = Func.sendData(j, "https://www.iot-hub.example/data/v2", false);

											// Only an ok reply changes anything; the session and
											// cdate from the reply are stored before the tables
											// are merged.
											if (json!=null && json.getString("message").equals("ok")) {
                                                C.consoleLog("internet true and check server: " + json.getString("message"));
													
												SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
												editor.putInt("session", json.getInt("session"));
												editor.apply();

												cdate = json.getString("cdate");
												
												// pm carries a relayed message: end_alarm is
												// rebroadcast locally as alarm_ended, and
												// alarm,<program>,<client>,<value> is passed to
												// C.sendNotification with a title, text and picture.
												String alarm_mobile_data = json.getString("pm");
												if(alarm_mobile_data.length()>0){
                                                    C.consoleLog("pm: " + alarm_mobile_data);
													String[] arr = alarm_mobile_data.split(",");
													//send notification
													if (arr[0].equals("end_alarm")) {
														Intent intent1 = new Intent("alarm_ended");
														LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
													}else if (arr[0].equals("alarm")) {
														String program_name = arr[1];
														int client_index = Integer.parseInt(arr[2]);
														int value = Integer.parseInt(arr[3]);
														Client client_alarm;
														String alarm_text = "";
														String image_alarm_file = "";
														// This thread opens its own TableMain and closes it
														// after the lookup.
														TableMain tm = new TableMain(context);
														tm.open();

														Bitmap big_picture = null;
														if (client_index!=0) {
															client_alarm = tm.searchClient("where (kindex='"+client_index+"')").get(0);

															// The client's kind picks the image index and
															// whether the value is shown; unlisted kinds use 33
															// and no value. With kind 3, a message value of 0
															// shows the stored value, say 24, plus the kind's
															// unit, while a message value of 18 shows 18.
															int image_index = 33;
															boolean show_value = false;
															if (client_alarm.kind==2) {
																show_value = true;
																image_index = 27;
															}else if (client_alarm.kind==3) {
																show_value = true;
																image_index = 26;
															}else if (client_alarm.kind==4) {
																show_value = true;
																image_index = 28;
															}else if (client_alarm.kind==5) {
																show_value = true;
																image_index = 10;
															}else if (client_alarm.kind==10) {
																show_value = false;
																image_index = 0;
															}else if (client_alarm.kind==11) {
																show_value = false;
																image_index = 19;
															}else if (client_alarm.kind==12) {
																show_value = true;
																image_index = 15;
															}

															if (show_value && client_alarm.value!=-9999) {
																ClientKind client_kind_alarm = tm.searchClientKind("where (kindex='" + client_alarm.kind + "')").get(0);
																alarm_text = (value==0?client_alarm.value:value) + client_kind_alarm.unit;
															} else {
																alarm_text = "";
															}
															File dir = getExternalFilesDir(null);
															Objects.requireNonNull(dir);
															// The picture is the downloaded icon
															// button_<index>.png; when that file is missing
															// big_picture stays null.
															image_alarm_file = dir.toString() + "/" + "button_" + image_index +".png";
															File file = new File(image_alarm_file);
                                                            if(file.exists()){
                                                                big_picture = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                            }
														}
														tm.close();
														Intent intent = new Intent(context, Initial.class);
														// A random extra makes each notification's intent
														// carry different extras from the last one.
														intent.putExtra("rand", new Random().nextInt());
														C.sendNotification(context, program_name, alarm_text, big_picture, intent);
													}
												}

												// Merge used for every table below: each row in the
												// reply is inserted if its kindex is new or updated
												// in place, and its kindex joins a list of
												// exclusions; afterwards rows not in the reply are
												// deleted. For pages 3 and 5 the delete is where
												// ((kindex<>'3') and (kindex<>'5')); an empty array
												// deletes the whole table.
												JSONArray arr = (JSONArray) json.get("page");
												String filter_page = "";
												String filter_button = "";
												for (int i = 0; i < arr.length(); i++) {
													Page page = new Page();
													JSONObject jobj = (JSONObject) arr.get(i);
													page.kindex = jobj.getInt("kindex");
													
													page.name = jobj.getString("name");
													page.color = jobj.getInt("color");
													page.icon = jobj.getInt("icon");
													page.im = jobj.getString("im");
													// Page and button images are stored as
													// page_im_<name> and button_im_<name>, downloaded
													// once when missing and only when the name stays
													// inside the folder.
													if(page.im.length()>0){
														File dir = getExternalFilesDir(null);
														Objects.requireNonNull(dir);
														String filename = dir.toString() + "/" + "page_im_" + page.im;
														File file = new File(filename);
														if(!file.exists() && isInsideDir(dir, file)){
                                                            C.consoleLog("download http://www.iot-hub.example/media/page_im/" + page.im);
															Func.downloadFile("http://www.iot-hub.example/media/page_im/" + page.im, file.getAbsolutePath());
														}
													}

													filter = "where (kindex='" + page.kindex + "')";
													if (db.dbCount("page", filter) == 0) {
														db.addPage(page);
													} else {
														db.runSql("update page set im='"+escapeSql(page.im)+"', name='" + escapeSql(page.name) + "', color='" + page.color + "', icon='" + page.icon + "' where (kindex='" + page.kindex + "')");
													}
													if (filter_page.length()>0) {
														filter_page += " and ";
													}
													filter_page += "(kindex<>'" + page.kindex + "')";
													
													JSONArray arr_button = (JSONArray) jobj.get("button");

													for (int b = 0; b < arr_button.length(); b++) {
														Button button = new Button();
														JSONObject jobj_b = (JSONObject) arr_button.get(b);
														button.kindex = jobj_b.getInt("kindex");
														button.name = jobj_b.getString("name");
														button.color = jobj_b.getInt("color");
														button.icon = jobj_b.getInt("icon");
														button.command_down = jobj_b.getInt("command_down");
														button.command_up = jobj_b.getInt("command_up");
														button.program_index = jobj_b.getInt("program_index");
														button.client_index = jobj_b.getInt("client_index");
														button.kind = jobj_b.getInt("kind");
														button.page_index = jobj_b.getInt("page_index");
														button.value = jobj_b.getString("value");
														button.mobile_position = jobj_b.getInt("mobile_position");
														button.desktop_position = jobj_b.getInt("desktop_position");
														button.im = jobj_b.getString("im");
														if(button.im.length()>0){
															File dir = getExternalFilesDir(null);
															Objects.requireNonNull(dir);
															String filename = dir.toString() + "/" + "button_im_" + button.im;
															File file = new File(filename);
															if(!file.exists() && isInsideDir(dir, file)){
                                                                C.consoleLog("download http://www.iot-hub.example/media/button_im/" + button.im);
																Func.downloadFile("http://www.iot-hub.example/media/button_im/" + button.im, file.getAbsolutePath());
															}
														}
														filter = "where (kindex='" + button.kindex + "')";
														if (db.dbCount("button", filter) == 0) {
															db.addButton(button);
														} else {
															db.runSql("update button set im='"+escapeSql(button.im)+"', desktop_position='"+button.desktop_position+"', mobile_position='"+button.mobile_position+"', value='"+escapeSql(button.value)+"', page_index='"+button.page_index+"', kind='"+button.kind+"', client_index='"+button.client_index+"', program_index='"+button.program_index+"', name='"+escapeSql(button.name)+"', color='"+button.color+"', icon='"+button.icon+"', command_down='"+button.command_down+"', command_up='"+button.command_up+"' where (kindex='" + button.kindex + "')");
														}
														if (filter_button.length() > 0) {
															filter_button += " and ";
														}
														filter_button += "(kindex<>'" + button.kindex + "')";
													}
												}
												// Buttons from every page share one exclusion list,
												// so a button is deleted only when no page in the
												// reply lists it.
												if (filter_page.length()>0) {
													db.runSql("delete from page where (" + filter_page + ")");
												} else {
													db.runSql("delete from page");
												}
												if (filter_button.length()>0) {
													db.runSql("delete from button where (" + filter_button + ")");
												} else {
													db.runSql("delete from button");
												}
												
												arr = (JSONArray) json.get("program");
												String filter_program = "";
												for (int i = 0; i < arr.length(); i++) {
													Program program = new Program();
													JSONObject jobj = (JSONObject) arr.get(i);
													program.kindex = jobj.getInt("kindex");
													program.status = jobj.getInt("status");
													program.execute_date = jobj.getString("execute_date");
													program.name = jobj.getString("name");
													filter = "where (kindex='" + program.kindex + "')";
													if (db.dbCount("program", filter) == 0) {
														db.addProgram(program);
													} else {
														db.runSql("update program set status='" + program.status + "', execute_date='" + escapeSql(program.execute_date) + "',name='"+escapeSql(program.name)+"' where (kindex='" + program.kindex + "')");
													}
													if (filter_program.length()>0) {
														filter_program += " and ";
													}
													filter_program += "(kindex<>'" + program.kindex + "')";
												}
												if (filter_program.length()>0) {
													db.runSql("delete from program where (" + filter_program + ")");
												} else {
													db.runSql("delete from program");
												}
												
												// Routines and their conditions merge the same way;
												// an existing condition's client_value is not in its
												// update, so the crossing reference survives syncs.
												arr = (JSONArray) json.get("routin");
												String filter_routin = "";
												String filter_routin_cond = "";
												for (int i = 0; i < arr.length(); i++) {
													Routin routin = new Routin();
													JSONObject jobj = (JSONObject) arr.get(i);
													routin.kindex = jobj.getInt("kindex");
													routin.program_index = jobj.getInt("program_index");
													routin.execute_program_index = jobj.getInt("execute_program_index");
													routin.server_index = jobj.getInt("server_index");
													routin.week = jobj.getString("week");
													routin.program_status = jobj.getInt("program_status");
													routin.cdate = jobj.getString("cdate");
													routin.client_index = jobj.getInt("client_index");
													routin.command = jobj.getInt("command");
													routin.last_routin_index = jobj.getInt("last_routin_index");
													routin.seconds = jobj.getInt("seconds");
													routin.execute_date = jobj.getString("execute_date");

													filter = "where (kindex='" + routin.kindex + "')";
													if (db.dbCount("routin", filter) == 0) {
														db.addRoutin(routin);
													} else {
														db.runSql("update routin set execute_program_index='"+routin.execute_program_index+"', execute_date='"+escapeSql(routin.execute_date)+"', seconds='"+routin.seconds+"', last_routin_index='"+routin.last_routin_index+"', command='"+routin.command+"', client_index='"+routin.client_index+"', cdate='"+escapeSql(routin.cdate)+"', program_status='"+routin.program_status+"', week='"+escapeSql(routin.week)+"', server_index='"+routin.server_index+"', program_index='"+routin.program_index+"' where (kindex='"+routin.kindex+"')");
													}
													
													if (filter_routin.length()>0) {
														filter_routin += " and ";
													}
													filter_routin += "(kindex<>'" + routin.kindex + "')";
													
													JSONArray arr2 = (JSONArray) jobj.get("cond");
													
													for (int i2 = 0; i2 < arr2.length(); i2++) {
														RoutinCond routin_cond = new RoutinCond();
														JSONObject jobj_c = (JSONObject) arr2.get(i2);
														routin_cond.kindex = jobj_c.getInt("kindex");
														routin_cond.client_index = jobj_c.getInt("client_index");
														routin_cond.value = jobj_c.getInt("value");
														routin_cond.routin_index = jobj_c.getInt("routin_index");
														routin_cond.cond = jobj_c.getString("cond");
														filter = "where (kindex='" + routin_cond.kindex + "')";
														if (db.dbCount("routin_cond", filter) == 0) {
															db.addRoutinCond(routin_cond);
														} else {
															db.runSql("update routin_cond set client_index='"+routin_cond.client_index+"', value='"+routin_cond.value+"', routin_index='"+routin_cond.routin_index+"', cond='"+escapeSql(routin_cond.cond)+"' where (kindex='"+routin_cond.kindex+"')");
														}
														if (filter_routin_cond.length()>0) {
															filter_routin_cond += " and ";
														}
														filter_routin_cond += "(kindex<>'" + routin_cond.kindex + "')";
													}
												}
												if (filter_routin.length()>0) {
													db.runSql("delete from routin where (" + filter_routin + ")");
												} else {
													db.runSql("delete from routin");
												}
												
												if (filter_routin_cond.length()>0) {
													db.runSql("delete from routin_cond where (" + filter_routin_cond + ")");
												} else {
													db.runSql("delete from routin_cond");
												}
												
												//servers
												arr = (JSONArray) json.get("server");
												String filter_server  = "";
												for (int i = 0; i < arr.length(); i++) {
													Server server = new Server();
													JSONObject jobj = (JSONObject) arr.get(i);
													server.kindex = jobj.getInt("kindex");
													server.channel = jobj.getString("channel");
													server.serial = jobj.getString("serial");
													server.name = jobj.getString("name");
													server.cdate = jobj.getString("cdate");
													server.kind = jobj.getInt("kind");
												
													filter = "where (kindex='" + server.kindex + "')";
													if (db.dbCount("server", filter) == 0) {
														db.addServer(server);
													} else {
														// A server's name and cdate are saved only when the
														// row is new; updates change channel, serial and
														// kind.
														db.runSql("update server set channel='"+escapeSql(server.channel)+"', serial='"+escapeSql(server.serial)+"', kind='"+server.kind+"' where (kindex='"+server.kindex+"')");
													}
													if (filter_server.length()>0) {
														filter_server += " and ";
													}
													filter_server += "(kindex<>'" + server.kindex + "')";
												}
												if (filter_server.length()>0) {
													db.runSql("delete from server where (" + filter_server + ")");
												} else {
													db.runSql("delete from server");
												}
												// The connected hub's serial is matched against the
												// merged servers to set server_index and
												// server_channel; this is how a hub found before its
												// server row existed becomes active. The values are
												// logged only when there was no index before.
												int server_index_cache = server_index;
												List<Server> list_server = db.searchServer("");
												for (int i=0; i<list_server.size(); i++) {
													if (list_server.get(i).serial.equals(server_serial)){
														server_index = list_server.get(i).kindex;
														server_channel = list_server.get(i).channel;
														if (server_index_cache==0) {
                                                            C.consoleLog("server_index: " + server_index);
															C.consoleLog("server_channel: " + server_channel);
														}
														break;
													}
												}	
												
												//clients
												arr = (JSONArray) json.get("client");
												String filter_client  = "";
												for (int i = 0; i < arr.length(); i++) {
													Client client = new Client();
													JSONObject jobj = (JSONObject) arr.get(i);
													client.kindex = jobj.getInt("kindex");
													client.server_index = jobj.getInt("server_index");
													client.channel = jobj.getString("channel");
													client.serial = jobj.getString("serial");
													client.cdate = jobj.getString("cdate");
													client.name = jobj.getString("name");
													client.kind = jobj.getInt("kind");
													client.value = jobj.getInt("value");
													client.sensor = jobj.getInt("sensor");
													client.max_value = jobj.getInt("max_value");
													client.button_index = jobj.getInt("button_index");
													client.button_index_dbl = jobj.getInt("button_index_dbl");
													client.button_index_press = jobj.getInt("button_index_press");
													filter = "where (kindex='" + client.kindex + "')";
													if (db.dbCount("client", filter) == 0) {
														db.addClient(client);
													} else {
														// Client value comes from the service here, so a
														// value set remotely lands in the table and the send
														// pass delivers it to the device.
														db.runSql("update client set cdate='"+escapeSql(client.cdate)+"', button_index_press='"+client.button_index_press+"', button_index_dbl='"+client.button_index_dbl+"', button_index='"+client.button_index+"', max_value='"+client.max_value+"', sensor='"+client.sensor+"', value='"+client.value+"', kind='"+client.kind+"', name='"+escapeSql(client.name)+"', server_index='"+client.server_index+"', channel='"+escapeSql(client.channel)+"', serial='"+escapeSql(client.serial)+"' where (kindex='"+client.kindex+"')");
													}
													if (filter_client.length()>0) {
														filter_client += " and ";
													}
													filter_client += "(kindex<>'" + client.kindex + "')";
												}
												if (filter_client.length()>0) {
													db.runSql("delete from client where (" + filter_client + ")");
												} else {
													db.runSql("delete from client");
												}
												// The send pass runs on a later loop pass, since
												// this sync runs on its own thread.
												compare_client_value = true;
											}
										} catch (Exception e) {
                                            // Any failure, including a null reply or a missing
                                            // field, is logged without detail; checking is still
                                            // cleared below.
                                            C.consoleLog("error in check server");
										}

										// The first sync that brings pages opens Board, unless it
										// is already open.
										if (page_count==0 && db.searchPage("").size()>0 && !Board.is_run) {
											Intent intent = new Intent(context, Board.class);
											startActivity(intent);
										}
                                    	checking = false;
                                    }
                                };
                              
                            	new Thread(r).start();
							}
						}

						// Counts new seconds while a sync is pending; after eight, checking is
						// cleared so a hung request cannot block syncing indefinitely.
						if (checking && second!=0) {
							check_counter++;
                            if (check_counter==8) {
                                C.consoleLog("we must reset check_server counter");
                                checking = false;
                            }
                        }
					} else {
                        // User request path: sync and routines wait, and compare_client_value
                        // makes the send pass below run in this same pass.
                        C.consoleLog("new_client_value==true send immediate command");
						new_client_value = false;
						compare_client_value = true;
					}
						
					//send commands for clients whose value has changed
					if (compare_client_value) {
						// Each snapshot client is reloaded; sensors and clients of other hubs are
						// skipped, and the code for the current value is sent if the value changed
						// since the snapshot. A missing code row throws and ends the pass before
						// the snapshot is refreshed.
						for (int i=0; i<list_client.size(); i++) {
							filter = "where (kindex='" + list_client.get(i).kindex + "')";
							list_client_temp = db.searchClient(filter);
							if (list_client_temp.size()==0) {continue;}
							client_temp = list_client_temp.get(0);
							
							if(client_temp.sensor==1 || client_temp.server_index!=server_index) {continue;}
							
							filter = "where ((client_kind='"+client_temp.kind+"') and (client_code='"+client_temp.value+"'))";
							list_client_code = db.searchClientCode(filter);
							client_code_temp = list_client_code.get(0);
							
							// Same channel, mode and 12-try exchange as routine commands.
							if(client_temp.value!=list_client.get(i).value) {
								sendStream("channel-" + client_temp.channel, false);
								setNRFMode(0);
								//resend command until answer
								response = "cancel";
								int attempt = 0;
								for (; attempt<12; attempt++) {
									if (sendStream(client_code_temp.command, false).equals("ok")) {
										db.runSql("update client set state='1', state_cdate='"+Calendar.getInstance().getTimeInMillis()+"' where (kindex='"+client_temp.kindex+"')");
										response = "ok";
										break;
									}
									sleep(8);
								}
								sendStream("channel-" + server_channel, false);
								setNRFMode(1);
								attempt++;
								C.consoleLog("send user command (" + client_code_temp.command + ") in " + attempt + " period: " + client_temp.name + " result: " + response);
								// The outcome is reported as 1 for ok or 2 otherwise, unless
								// another user change arrived meanwhile.
								if (C.internet && !new_client_value) {
									setCommandResultTask(response.equals("ok") ? "1" : "2", client_temp.kindex);
								}
							}
							// Clients whose current code is a -reset are set back to value 0
							// locally and on the service after every send pass, changed or not, so
							// the next reset request shows as a change again.
							if (client_temp.sensor==0 && client_code_temp.command.contains("-reset")) {
								db.runSql("update client set value='0' where (kindex='"+client_temp.kindex+"')");
								if (C.internet){
									setClientValueTask(client_temp.kindex, 0);
								}
							}
						}
						// The snapshot is refreshed after sending, so each change is sent once.
						list_client = db.searchClient("");
						compare_client_value = false;
					}

					//read data sent by clients to the hub
					String data = "";
					// Polled every pass, about eight times a second, while a hub is known and no
					// user change is waiting.
					if (!new_client_value && server_index!=0) {
						data = sendStream("data", false);
					}
					// Replies longer than 3 characters are split on dashes as
					// prefix-type-channel-arg; the prefix is ignored and the channel picks the
					// client among this hub's clients.
					if (data.length()>3) {
						C.consoleLog("................ " + data);
						String[] data_split = data.split("-");
						if (data_split.length>1) {
							filter = "where (server_index='" + server_index + "')";
							List<Client> clients = db.searchClient(filter);
							// arg 0, 1 and 2 select the client's button_index, button_index_dbl
							// and button_index_press; any other arg selects none.
							if (data_split[1].equals("button") && data_split.length>=4) {
								for (int i=0; i<clients.size(); i++) {
									Client client = clients.get(i);
									if (client.channel.equals(data_split[2])) {
										db.runSql("update client set state='1', state_cdate='"+Calendar.getInstance().getTimeInMillis()+"' where (kindex='"+client.kindex+"')");
										int button_index;
										if (data_split[3].equals("0")) {
											button_index = client.button_index;
										}else if (data_split[3].equals("1")) {
											button_index = client.button_index_dbl;
										}else if (data_split[3].equals("2")) {
											button_index = client.button_index_press;
										}else{
											button_index = 0;
										}
										if (button_index!=0) {
											// client.state_cdate was read before the update above,
											// so it holds the previous contact time; a report
											// within 1000 ms of it is treated as a repeat and only
											// logged.
											if (Calendar.getInstance().getTimeInMillis() - client.state_cdate > 1000.0) {
												Button button = db.searchButton("where (kindex='" + button_index + "')").get(0);
												int delay;
												// If Board is not open it is started, and the button
												// broadcast is delayed 1000 ms to give it time to
												// register.
												if (!Board.is_run) {
													Intent intent = new Intent(context, Board.class);
													startActivity(intent);
													delay = 1000;
												}else{
													delay = 0;
												}
												final Intent intent = new Intent("button");
												intent.putExtra("page_index", button.page_index);
												intent.putExtra("button_index", button.kindex);
												handler.postDelayed(new Runnable(){
													public void run(){
														LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
													}
												}, delay);
												break;
											}
											C.consoleLog("repeated value!");
										}
										break;
									}
								}
							}
							// The client asks how long until its -when routines fire. seconds is
							// the time to next_execute_date plus one: 4.3 s ahead gives
							// |floor(-4.3)| + 1 = 6. A past or cleared next_execute_date sends 0.
							if (data_split[1].equals("when") && data_split.length>=3) {
								for (int i=0; i<clients.size(); i++) {
									Client client = clients.get(i);
									if (!client.channel.equals(data_split[2])) {continue;}
									db.runSql("update client set state='1', state_cdate='"+Calendar.getInstance().getTimeInMillis()+"' where (kindex='"+client.kindex+"')");
									List<Routin> list_when = db.searchRoutin("where (client_index='" + client.kindex + "')");
									for (int i2=0; i2<list_when.size(); i2++) {
										Routin routin = list_when.get(i2);
										int seconds = Math.abs((int) Math.floor((Calendar.getInstance().getTimeInMillis() - routin.next_execute_date) / 1000.0)) + 1;
										if (routin.next_execute_date - Calendar.getInstance().getTimeInMillis() > 0.0) {
											Calendar instance = Calendar.getInstance();
											instance.setTimeInMillis((long) routin.next_execute_date);
											C.consoleLog("the time to execute is: " +
													String.format(Locale.ENGLISH, "%02d", instance.get(Calendar.HOUR_OF_DAY)) + ":" +
													String.format(Locale.ENGLISH, "%02d", instance.get(Calendar.MINUTE)) + ":" +
													String.format(Locale.ENGLISH, "%02d", instance.get(Calendar.SECOND)));
											C.consoleLog("seconds: " + seconds + "s");
										}else{
											seconds = 0;
										}
										sleep(128);
										sendStream("channel-" + client.channel, false);
										setNRFMode(0);
										for (int i3=0; i3<12; i3++) {
											// The countdown goes out as 1-<seconds> with up to 12
											// tries; success clears next_execute_date so the same
											// countdown is not sent again.
											if (sendStream("1-" + seconds, true).equals("ok")) {
												db.runSql("update routin set next_execute_date='0' where (kindex='" + routin.kindex + "')");
												break;
											}
											sleep(8);
										}
										sendStream("channel-" + server_channel, false);
										setNRFMode(1);
									}
								}
							}
							// The device's state, capped at 1, replaces the client value when
							// different, updating bound buttons and the service.
							if (data_split[1].equals("check") && data_split.length>=4) {
								for (int i=0; i<clients.size(); i++) {
									Client client = clients.get(i);
									if (client.channel.equals(data_split[2])) {
										db.runSql("update client set state='1', state_cdate='"+Calendar.getInstance().getTimeInMillis()+"' where (kindex='"+client.kindex+"')");
										int value = Integer.parseInt(data_split[3]);
										if (value>1) {
											value = 1;
										}
										if (client.value!=value) {
											db.runSql("update client set value='"+value+"' where (kindex='"+client.kindex+"')");
											db.runSql("update button set value='down' where ((command_down='"+value+"') and (client_index='"+client.kindex+"'))");
											db.runSql("update button set value='up' where ((command_up='"+value+"') and (client_index='"+client.kindex+"'))");
											if (C.internet) {
												setClientValueTask(client.kindex, value);
											}
										}
									}
								}
							}
							// Kind 2 readings are offset by -55 and kind 4 readings inverted
							// against 100, so raw 80 gives 25 for kind 2 and raw 30 gives 70 for
							// kind 4. Values are stored with a fresh contact time and uploaded
							// except for kinds 10 and 11.
							if (data_split[1].equals("sensor") && data_split.length>=4) {
								for (int i=0; i<clients.size(); i++) {
									Client client = clients.get(i);
									if (client.channel.equals(data_split[2])) {
										int value = Integer.parseInt(data_split[3]);
										if (client.kind==2) {
											value -= 55;
										}else if (client.kind==4) {
											value = 100 - value;
										}
										db.runSql("update client set value='"+value+"', state='1', state_cdate='"+Calendar.getInstance().getTimeInMillis()+"' where (kindex='"+client.kindex+"')");
										C.consoleLog("sensor value is " + client.name + " value: " + value);
										if (C.internet && (client.kind!=10 && client.kind!=11)) {
											setClientValueTask(client.kindex, value);
										}
									}
								}
							}
						}
					}

					//check client connections, one client every other second or all clients on request
					if (!new_client_value && second!=0 && server_index!=0) {
						// Runs on even seconds, or at once when send_channel_all_clients is set;
						// clients are taken oldest cdate first.
						if (Calendar.getInstance().get(Calendar.SECOND)%2==0 || send_channel_all_clients) {
							List<Client> clients = db.searchClient("where (server_index='" + server_index + "') order by cdate asc");
							setNRFMode(0);
							if (!send_channel_all_clients && clients.size()>0) {
								String state = "ok";
								// current_client wraps to 0 at the end of the list or after
								// clients were removed, so each even second probes the next
								// client.
								if (current_client>=clients.size()) {
									current_client = 0;
								}
								Client client = clients.get(current_client);
								current_client_state_check = client.kindex;
								sendStream("channel-" + client.channel, false);
								// A probe is one try of server-<hub channel> on the client's
								// channel; ok increments connection_count and refreshes state and
								// contact time.
								if (sendStream("server-" + server_channel, false).equals("ok")) {
									client.state_cdate = Calendar.getInstance().getTimeInMillis();
									db.runSql("update client set connection_count=connection_count+1, state='1', state_cdate='"+client.state_cdate+"' where (kindex='"+client.kindex+"')");
								}else{
									state = "cancel";
								}
								C.consoleLog(client.name + ": " + state);
								ClientKind kind = db.searchClientKind("where (kindex='" + client.kind + "')").get(0);
								// A client silent for more than twice its kind's period is marked
								// disconnected, and a sensor's value becomes -9999, which routine
								// conditions treat as unknown. With priod 30, 61 seconds of
								// silence trips it; kinds with period 0 and clients never heard
								// from are exempt.
								if (kind.priod!=0 && ((int) Math.floor((Calendar.getInstance().getTimeInMillis() - client.state_cdate) / 1000.0) > kind.priod*2 && client.state_cdate!=0.0)) {
									if (client.sensor==1) {
										client.value = -9999;
										C.consoleLog("reset sensor value: " + client.name);
									}
									db.runSql("update client set state='0', value='"+client.value+"' where (kindex='"+client.kindex+"')");
								}
								current_client++;
							}else if (send_channel_all_clients) {
								C.consoleLog("send server channel to all clients");
								for (int i=0; i<clients.size(); i++) {
									Client client = clients.get(i);
									current_client_state_check = client.kindex;
									sendStream("channel-" + client.channel, false);
									String state = "cancel";
									for (int i2=0; i2<12; i2++) {
										if (sendStream("server-" + server_channel, false).equals("ok")) {
											db.runSql("update client set state='1', state_cdate='"+Calendar.getInstance().getTimeInMillis()+"' where (kindex='"+client.kindex+"')");
											state = "ok";
											break;
										}
										sleep(8);
									}
									C.consoleLog(client.name + ": " + state);
								}
								C.consoleLog("server channel to all clients sent!");
								send_channel_all_clients = false;
							}
							// Both probe paths leave the hub on its own channel in mode 1.
							sendStream("channel-" + server_channel, false);
							setNRFMode(1);
						}
					}
					if (second!=0) {
						// With no hub connected, the search is retried quietly on the UI thread at
						// second 0 of each minute.
						if (server_serial.length()==0 && Calendar.getInstance().get(Calendar.SECOND)==0) {
							runOnUiThread(new Runnable(){
								public void run(){
									if (context==null) {return;}
									resetStream(false);
								}
							});
						}
					}
				} catch (Exception e) {
                    C.consoleLog(e);
				}
			}
		}
	};

	/**
	 * A TCP connect to port 53 of the service's host with a 2 s timeout sets C.internet true on
	 * success and false on any failure, once per second until context is null.
	 */
	Thread internet = new Thread() {
		public void run() {
			while (true){
				try {
					if (context==null) {break;}
					try{
						Socket soc = new Socket();
						SocketAddress sockaddr = new InetSocketAddress("iot-hub.example", 53);
						soc.connect(sockaddr,2000);
						soc.close();
						C.internet = true;
					}catch(Exception e) {
						C.internet = false;
					}
					sleep(1000);
				}catch (Exception e){
					C.consoleLog(e);
				}
			}
		}
	};
	/**
	 * The running exam thread, kept so a new exam or Back can interrupt it.
	 */
	private Thread exam = null;
}
