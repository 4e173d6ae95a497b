/*
 * Runs the two-step phone registration. The first panel takes an 11-character mobile, a name and a
 * password, and posts them with action "set_mobile" on a worker thread. An "ok" reply stores the
 * returned user_index and switches to a second panel for a 4-character SMS code. That code is
 * posted with action "sms_code" and the stored user_index. On "ok", the mobile and password are
 * saved to the "setting" preferences and the activity finishes with RESULT_OK. Once RECEIVE_SMS is
 * granted, an SMS receiver can fill in the code and submit it.
 */
package mobile.mahavira.zorex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public class SetMobile extends MainCompactActivity {
	/**
	 * Set to null in onDestroy and used as a "destroyed" flag: the receiver, the delayed runnable
	 * and onClick all return early once it is null.
	 */
	private Context                                          context    = SetMobile.this;
	private final Handler                                    handler    = new Handler();
	/**
	 * Stays 0 until a successful set_mobile reply. It is written on that worker thread and later
	 * read by the sms_code request thread.
	 */
	private       int                                        user_index = 0;
	/**
	 * Reads an incoming SMS and, if its first line ends in a 4-character code after a colon, fills
	 * and submits the code panel.
	 */
	private final BroadcastReceiver sms_receiver                        = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context , Intent intent) {
			// Ignores broadcasts that arrive after onDestroy.
			if (SetMobile.this.context == null) {return;}
			if (intent == null) {return;}
			if (intent.getAction() == null) {return;}
			if ( ! intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {return;}
			Bundle bundle                     = intent.getExtras();
			// Each PDU is one part of a possibly multi-part message, and the bodies are joined in
			// order to rebuild the whole text.
			Object[] pdus                     = (Object[]) bundle.get("pdus");
			SmsMessage[] sms                  = new SmsMessage[pdus.length];
			for (int i = 0 ; i < pdus.length ; i ++) {
				sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}
			StringBuilder builder = new StringBuilder();
			for (SmsMessage i: sms) {
				builder.append(i.getMessageBody());
			}
			// Turning CR into LF makes both "\r\n" and a lone "\r" act as line breaks. For
			// example, "Code:1234\r\nBye" gives the first line "Code:1234".
			String body = builder.toString().replace("\r" , "\n");
			// the first line is expected as "<text>:<4-digit code>"
			String[] lines = body.split("\n");
			// Trace: "Code: 1234" splits into ["Code", " 1234"], which trims to "1234" (length 4)
			// and is accepted. "a:b:1234" has three parts and is ignored.
			String[] arr   = lines[0].split(":");
			if (arr.length == 2) {
				String sms_code = arr[1].trim();
				if (sms_code.length() == 4) {
					((EditText) findViewById(R.id.edittext_sms_code)).setText(sms_code);
					// The click goes through onClick's lin_sms_cod branch, so the filled code is
					// checked and sent exactly as a manual tap would be.
					findViewById(R.id.lin_sms_cod).performClick();
				}
			}
		}
	};
	
	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inherited style mode, later passed to C.setFullscreen in onResume.
		st_mode = MODE_STYLE_SECOND;
		
		setContentView(R.layout.set_mobile);
		// Tag 0 means the password is hidden. onClick flips it between 0 and 1.
		findViewById(R.id.lin_show_password).setTag(0);
		((EditText) findViewById(R.id.edittext_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction (TextView t, int action_id, KeyEvent e) {
				// Only IME_ACTION_GO submits the first step, but true is returned for every
				// action, so all editor actions on this field are consumed.
				switch (action_id) {
					case EditorInfo.IME_ACTION_GO:
						findViewById(R.id.lin_set_mobile).performClick();
				}
				return true;
			}
		});
		
		((EditText) findViewById(R.id.edittext_sms_code)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction (TextView t, int action_id, KeyEvent e) {
				// Same handling as the password field: Go submits the code, and every action is
				// consumed.
				switch (action_id) {
					case EditorInfo.IME_ACTION_GO:
						findViewById(R.id.lin_sms_cod).performClick();
				}
				return true;
			}
		});
		
		// The header shows step 1 of 2. It is rebuilt with 2 when the code panel appears, and
		// reset by onBackPressed.
		String header = getString(R.string.s67) + " (1 " + getString(R.string.s70) + " 2)";
		((TextView) findViewById(R.id.txt_header)).setText(header);
		
		// Focuses the mobile field and shows the keyboard 500 ms after creation. The null check
		// skips this if the activity was destroyed in the meantime.
		handler.postDelayed(new Runnable() {
			@Override
			public void run () {
				if (context == null) {return;}
				Func.showKeypad(context , findViewById(R.id.edittext_mobile));
				findViewById(R.id.edittext_mobile).requestFocus();
			}
		} , 500);
		
		// Tag 0 means the SMS receiver is not registered. It becomes 1 after either registration
		// path.
		findViewById(R.id.lin_set_mobile).setTag(0);
		Func.applyTypeface(Func.getParentView(findViewById(R.id.lin_back)) , Func.getTypeface(context));
	}
	
	@Override
	public void onDestroy () {
		if (ContextCompat.checkSelfPermission(context , Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// so the tag gates this call.
			if ((int) findViewById(R.id.lin_set_mobile).getTag() == 1) {
				unregisterReceiver(sms_receiver);
			}
		}
		context = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume () {
		C.setFullscreen(getWindow() , context , st_mode);
		super.onResume();
	}
	
	@Override
	public void onRequestPermissionsResult (final int requestCode , String permissions[] , int[] grantResults) {
		// Request code 0 matches the request made in onClick. On denial the tag stays 0, and the
		// code has to be typed by hand.
		if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			registerReceiver(sms_receiver , new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
			findViewById(R.id.lin_set_mobile).setTag(1);
		}
		super.onRequestPermissionsResult(requestCode , permissions , grantResults);
	}
	
	@Override
	public void onBackPressed () {
		// Back on the code panel returns to the first panel instead of closing the activity.
		if (findViewById(R.id.scroll_sms_code).getVisibility() == View.VISIBLE) {
			findViewById(R.id.scroll_sms_code).setVisibility(View.GONE);
			findViewById(R.id.scroll_set_mobile).setVisibility(View.VISIBLE);
			findViewById(R.id.edittext_mobile).requestFocus();
			String header = getString(R.string.s67) + " (1 " + getString(R.string.s70) + " 2)";
			((TextView) findViewById(R.id.txt_header)).setText(header);
		} else {super.onBackPressed();}
	}
	
	public void onClick (View v) {
		if (context == null) {return;}
		if (v.getId() == R.id.lin_back) {onBackPressed();}
		if (v.getId() == R.id.lin_show_password) {
			// Flips the tag: 0 becomes 1 (show as plain text), and 1 becomes 0 (mask as password).
			int tag = ((Integer) findViewById(R.id.lin_show_password).getTag());
			tag = tag == 0 ? 1 : 0;
			if (tag == 0) {
				((EditText) findViewById(R.id.edittext_password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				((ImageView) findViewById(R.id.im_show_password)).setImageResource(R.drawable.hide);
			} else if (tag == 1) {
				((EditText) findViewById(R.id.edittext_password)).setInputType(InputType.TYPE_CLASS_TEXT);
				((ImageView) findViewById(R.id.im_show_password)).setImageResource(R.drawable.show);
			}
			// Changing the input type can replace the field's typeface, so the custom font is
			// applied again after each toggle.
			Func.setFont(context , findViewById(R.id.edittext_password) , "bakh.ttf");
			findViewById(R.id.lin_show_password).setTag(tag);
		}
		if (v.getId() == R.id.lin_set_mobile) {
			final String mobile = ((EditText) findViewById(R.id.edittext_mobile)).getText().toString();
			// Checks run in order: mobile exactly 11 characters, then a non-empty name, then a
			// non-empty password. The first failure focuses that field and stops before any
			// network call.
			if (mobile.length() != 11) {
				findViewById(R.id.edittext_mobile).requestFocus();
				return;
			}
			final String name = ((EditText) findViewById(R.id.edittext_name)).getText().toString();
			if (name.length() == 0) {
				findViewById(R.id.edittext_name).requestFocus();
				return;
			}
			final String password = ((EditText) findViewById(R.id.edittext_password)).getText().toString();
			if (password.length() == 0) {
				findViewById(R.id.edittext_password).requestFocus();
				return;
			}
			if ( ! C.internet) {
				((TextView) findViewById(R.id.txt_set_mobile)).setText(R.string.s24);
				return;
			}
			
			((TextView) findViewById(R.id.txt_set_mobile)).setText(R.string.s31);
			findViewById(R.id.progress_set_mobile).setVisibility(View.VISIBLE);
			// The receiver is registered before the request is sent. Without the permission,
			// registration is left to onRequestPermissionsResult once access is granted.
			if (ContextCompat.checkSelfPermission(context , Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
				registerReceiver(sms_receiver , new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
				findViewById(R.id.lin_set_mobile).setTag(1);
			} else {
				ActivityCompat.requestPermissions(this , new String[] {Manifest.permission.RECEIVE_SMS} , 0);
			}
			// The network call runs off the UI thread. All view changes go back through
			// runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run () {
					try {
						JSONObject send = new JSONObject();
						send.accumulate("action" , "set_mobile");
						send.accumulate("mobile" , mobile);
						send.accumulate("password" , password);
						send.accumulate("name" , name);
						JSONObject get      = Func.sendData(send , "https://www.backend.example/data/v2");
						// A reply without "message" throws JSONException and takes the catch path.
						// Any message other than "ok" only hides the progress bar.
						final String notify = get.getString("message");
						if (notify.equals("ok")) {
							user_index = get.getInt("user_index");
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run () {
								findViewById(R.id.progress_set_mobile).setVisibility(View.GONE);
								if (notify.equals("ok")) {
									findViewById(R.id.scroll_set_mobile).setVisibility(View.GONE);
									findViewById(R.id.scroll_sms_code).setVisibility(View.VISIBLE);
									findViewById(R.id.edittext_sms_code).requestFocus();
									((TextView) findViewById(R.id.txt_sms_code)).setText(R.string.s30);
									String header = getString(R.string.s67) + " (2 " + getString(R.string.s70) + " 2)";
									((TextView) findViewById(R.id.txt_header)).setText(header);
								}
							}
						});
					} catch (Exception e) {
						// Any failure, whether network or JSON parsing, hides the progress bar and
						// shows the s24 text in the first panel.
						C.consoleLog(e);
						runOnUiThread(new Runnable() {
							@Override
							public void run () {
								findViewById(R.id.progress_set_mobile).setVisibility(View.GONE);
								((TextView) findViewById(R.id.txt_set_mobile)).setText(R.string.s24);
							}
						});
					}
				}
			}).start();
		}
		if (v.getId() == R.id.lin_sms_cod) {
			final String sms_code = ((EditText) findViewById(R.id.edittext_sms_code)).getText().toString();
			// The code must be exactly 4 characters, the same length the SMS receiver accepts.
			if (sms_code.length() != 4) {
				findViewById(R.id.edittext_sms_code).requestFocus();
				return;
			}
			if ( ! C.internet) {
				((TextView) findViewById(R.id.txt_sms_code)).setText(R.string.s24);
				return;
			}
			
			((TextView) findViewById(R.id.txt_sms_code)).setText(R.string.s30);
			findViewById(R.id.progress_sms_code).setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run () {
					try {
						JSONObject send = new JSONObject();
						send.accumulate("action" , "sms_code");
						send.accumulate("sms_code" , sms_code);
						// user_index is sent as a string, taken from the earlier set_mobile reply.
						send.accumulate("user_index" , String.valueOf(user_index));
						JSONObject get      = Func.sendData(send , "https://www.backend.example/data/v2");
						final String notify = get.getString("message");
						runOnUiThread(new Runnable() {
							@Override
							public void run () {
								findViewById(R.id.progress_sms_code).setVisibility(View.GONE);
								// A wrong code clears the field for re-entry. Messages other than
								// this one and "ok" only hide the progress bar.
								if (notify.equals("invalid.sms_code")) {
									((TextView) findViewById(R.id.txt_sms_code)).setText(R.string.s28);
									((EditText) findViewById(R.id.edittext_sms_code)).setText("");
								} else if (notify.equals("ok")) {
									// The first panel's fields are hidden but still hold the
									// values that were sent.
									String mobile   = ((EditText) findViewById(R.id.edittext_mobile)).getText().toString();
									String password = ((EditText) findViewById(R.id.edittext_password)).getText().toString();
									SharedPreferences.Editor editor = getSharedPreferences("setting" , MODE_PRIVATE).edit();
									editor.putString("mobile" , mobile);
									editor.putString("password" , password);
									editor.apply();
									
									Func.hideKeypad(context , findViewById(R.id.edittext_sms_code));
									Intent i = new Intent();
									// The empty intent carries no data. The caller can rely only
									// on RESULT_OK.
									setResult(RESULT_OK , i);
									finish();
								}
							}
						});
					} catch (Exception e) {
						C.consoleLog(e);
						runOnUiThread(new Runnable() {
							@Override
							public void run () {
								findViewById(R.id.progress_sms_code).setVisibility(View.GONE);
								((TextView) findViewById(R.id.txt_sms_code)).setText(R.string.s24);
							}
						});
					}
				}
			}).start();
		}
	}
}
