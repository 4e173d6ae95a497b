/*
 * Shows and edits the app settings kept in the "setting" preferences. onCreate loads them, and
 * onBackPressed writes them back; nothing else here saves them. Bell and beep choices are indexes
 * into bell_arr and beep_arr, and a beep of -1 means none. One ListView with a shadow overlay is
 * reused as the picker for both. The media field holds the current preview: a bell loops until
 * stopped, while a beep plays once and releases itself. padd and opc are only displayed, refreshed
 * in onResume, and edited by starting Board with an "action" extra.
 */
package mobile.mahavira.zorex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class Setting extends MainCompactActivity {
	/**
	 * Fallback for "opc" when it has never been stored. It is shown as a percentage.
	 */
	public static final int    DEFAULT_OPC = 30;
	/**
	 * Saved bell and beep values are positions in these arrays, so reordering them changes which
	 * sound a stored index plays. Labels show the index plus one.
	 */
	public static       int[]  bell_arr    = {R.raw.bell1 , R.raw.bell2 , R.raw.bell3 , R.raw.bell4 , R.raw.bell5 , R.raw.bell6 , R.raw.bell7};
	public static       int[]  beep_arr    = {R.raw.beep1 , R.raw.beep2 , R.raw.beep3 , R.raw.beep4 , R.raw.beep5};
	private             Context context    = Setting.this;
	/**
	 * In-memory selections. They reach preferences only in onBackPressed.
	 */
	private             int    bell        = 0;
	private             int    beep        = 0;
	/**
	 * The current preview player, or null when none is held.
	 */
	private             MediaPlayer media  = null;
	
	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		st_mode = MODE_STYLE_SECOND;
		
		setContentView(R.layout.setting);
		SharedPreferences pref = getSharedPreferences("setting" , MODE_PRIVATE);
		// show_label is stored as an int, 1 or 0, and defaults to 1, so the switch starts checked.
		int show_label         = pref.getInt("show_label" , 1);
		bell = pref.getInt("bell" , 0);
		beep = pref.getInt("beep" , 0);
		boolean boot       = pref.getBoolean("boot" , false);
		boolean fullscreen = pref.getBoolean("fullscreen" , false);
		
		if (show_label == 1) {
			((SwitchCompat) findViewById(R.id.switch_setting_show_label)).setChecked(true);
		}
		
		// The label number is bell + 1, so index 0 shows as 1.
		String str_bell = getString(R.string.s33) + " " + (bell + 1);
		((TextView) findViewById(R.id.txt_setting_bell)).setText(str_bell);
		// Tag 0 means the bell preview is idle, and 1 means it is playing.
		findViewById(R.id.im_setting_bell).setTag(0);
		
		String str_beep = getString(R.string.s85) + " " + (beep + 1);
		// A beep of -1 would otherwise read as 0, so it shows the s36 text instead.
		str_beep = beep == -1 ? getString(R.string.s36) : str_beep;
		((TextView) findViewById(R.id.txt_setting_beep)).setText(str_beep);
		findViewById(R.id.im_setting_beep).setTag(0);
		
		if (boot) {
			((SwitchCompat) findViewById(R.id.switch_setting_boot)).setChecked(true);
		}
		if (fullscreen) {
			((SwitchCompat) findViewById(R.id.switch_setting_fullscreen)).setChecked(true);
		}
		Func.applyTypeface(Func.getParentView(findViewById(R.id.lin_back)) , Func.getTypeface(context));
	}
	
	@Override
	public void onResume () {
		C.setFullscreen(getWindow() , context , st_mode);
		SharedPreferences pref = getSharedPreferences("setting" , MODE_PRIVATE);
		// The default comes from R.dimen.padd through getDimension, truncated to int. These values
		// are re-read on every resume because Board may have changed them.
		int padd = pref.getInt("padd" , (int) getResources().getDimension(R.dimen.padd));
		int opc  = pref.getInt("opc" , DEFAULT_OPC);
		
		String str_padd = getString(R.string.s74) + " (" + padd + ")";
		((TextView) findViewById(R.id.btn_padd)).setText(str_padd);
		
		String str_opc = getString(R.string.s78) + " (%" + opc + ")";
		((TextView) findViewById(R.id.btn_opc)).setText(str_opc);
		super.onResume();
	}
	
	@Override
	public void onDestroy () {
		// Cleared first so completion listeners stop restarting playback or touching views after
		// destruction.
		context = null;
		if (media != null) {
			media.stop();
			media.release();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed () {
		// Back while the picker is open only closes the picker. Nothing is saved, and the screen
		// stays open.
		if (findViewById(R.id.listview).getVisibility() == View.VISIBLE) {
			findViewById(R.id.listview).setVisibility(View.GONE);
			findViewById(R.id.lin_shadow).setVisibility(View.GONE);
			return;
		}
		// Only stops the preview here. Release is left to onDestroy.
		if (media != null) {
			media.stop();
		}
		
		boolean show_label = ((SwitchCompat) findViewById(R.id.switch_setting_show_label)).isChecked();
		boolean boot       = ((SwitchCompat) findViewById(R.id.switch_setting_boot)).isChecked();
		boolean fullscreen = ((SwitchCompat) findViewById(R.id.switch_setting_fullscreen)).isChecked();
		
		// Switch states are read at save time, so any row taps made earlier are captured.
		SharedPreferences.Editor editor = getSharedPreferences("setting" , MODE_PRIVATE).edit();
		editor.putInt("bell" , bell);
		editor.putInt("beep" , beep);
		editor.putInt("show_label" , show_label ? 1 : 0);
		editor.putBoolean("boot" , boot);
		editor.putBoolean("fullscreen" , fullscreen);
		editor.apply();
		super.onBackPressed();
	}
	
	public void onClick (final View v) {
		if (context == null) {return;}
		
		if (v.getId() == R.id.lin_back) {onBackPressed();}
		// Tapping the shadow behind the picker closes it through the same path as back.
		if (v.getId() == R.id.lin_shadow) {onBackPressed();}
		
		if (v.getId() == R.id.btn_padd) {
			// The chosen value is read back in onResume when this screen returns.
			Intent intent = new Intent(context , Board.class);
			intent.putExtra("action" , "num_padd");
			startActivity(intent);
		}
		
		if (v.getId() == R.id.btn_opc) {
			Intent intent = new Intent(context , Board.class);
			intent.putExtra("action" , "num_opc");
			startActivity(intent);
		}
		
		if (v.getId() == R.id.lin_im_setting_bell) {
			// The tag decides between starting a looping preview (0) and stopping it (1).
			int tag = (int) findViewById(R.id.im_setting_bell).getTag();
			
			if (tag == 0) {
				findViewById(R.id.im_setting_bell).setTag(1);
				((ImageView) findViewById(R.id.im_setting_bell)).setImageResource(R.drawable.media_stop);
				
				media = MediaPlayer.create(context , bell_arr[bell]);
				media.start();
				
				// the bell keeps repeating until stopped
				media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// Restarting on completion makes the bell loop until tag 1 stops it.
					public void onCompletion (MediaPlayer mediaPlayer) {
						if (context == null) {return;}
						mediaPlayer.start();
					}
				});
			} else if (tag == 1) {
				findViewById(R.id.im_setting_bell).setTag(0);
				((ImageView) findViewById(R.id.im_setting_bell)).setImageResource(R.drawable.media_start);
				if (media != null) {
					media.stop();
					media.release();
					// Nulled after release so onDestroy does not stop or release it a second time.
					media = null;
				}
			}
		}
		
		if (v.getId() == R.id.lin_setting_bell) {
			// The list is rebuilt on each open. kindex carries the sound index, so the choice does
			// not depend on the row position.
			final RowSet adapter = new RowSet(context);
			for (int i = 0 ; i < bell_arr.length ; i ++) {
				Row item = new Row();
				item.name = getString(R.string.s33) + " " + (i + 1);
				item.kindex = i;
				adapter.arr.add(item);
			}
			((ListView) findViewById(R.id.listview)).setAdapter(adapter);
			
			((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick (AdapterView<?> parent , View view , int position , long id) {
					bell = adapter.arr.get(position).kindex;
					findViewById(R.id.listview).setVisibility(View.GONE);
					findViewById(R.id.lin_shadow).setVisibility(View.GONE);
					
					String str_bell = getString(R.string.s33) + " " + (bell + 1);
					((TextView) findViewById(R.id.txt_setting_bell)).setText(str_bell);
				}
			});
			
			findViewById(R.id.listview).setVisibility(View.VISIBLE);
			findViewById(R.id.lin_shadow).setVisibility(View.VISIBLE);
		}
		
		if (v.getId() == R.id.lin_im_setting_beep) {
			// No preview when none is selected.
			if (beep == - 1) {return;}
			int tag = (int) findViewById(R.id.im_setting_beep).getTag();
			
			if (tag == 0) {
				((ImageView) findViewById(R.id.im_setting_beep)).setImageResource(R.drawable.media_stop);
				
				media = MediaPlayer.create(context , beep_arr[beep]);
				media.start();
				
				media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion (MediaPlayer mediaPlayer) {
						if (context == null) {return;}
						// A beep plays once and then frees itself. The field is cleared only if it
						// still points to this player, so a newer preview is not dropped.
						mediaPlayer.reset();
						mediaPlayer.release();
						if (media == mediaPlayer) {media = null;}
						((ImageView) findViewById(R.id.im_setting_beep)).setImageResource(R.drawable.media_start);
					}
				});
			}
		}
		
		if (v.getId() == R.id.lin_setting_beep) {
			final RowSet adapter = new RowSet(context);
			// The "none" row comes first with kindex -1. So position 0 maps to -1, and position 1
			// maps to beep index 0.
			Row none = new Row();
			none.name = getString(R.string.s36);
			none.kindex = - 1;
			adapter.arr.add(none);
			for (int i = 0 ; i < beep_arr.length ; i ++) {
				Row item = new Row();
				item.name = getString(R.string.s85) + " " + (i + 1);
				item.kindex = i;
				adapter.arr.add(item);
			}
			((ListView) findViewById(R.id.listview)).setAdapter(adapter);
			
			((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick (AdapterView<?> parent , View view , int position , long id) {
					beep = adapter.arr.get(position).kindex;
					findViewById(R.id.listview).setVisibility(View.GONE);
					findViewById(R.id.lin_shadow).setVisibility(View.GONE);
					
					String str = getString(R.string.s85) + " " + (beep + 1);
					str = beep == - 1 ? getString(R.string.s36) : str;
					((TextView) findViewById(R.id.txt_setting_beep)).setText(str);
					
					// Choosing a real beep plays it right away as a one-shot preview that releases
					// itself like the button preview.
					if (beep == - 1) {return;}
					media = MediaPlayer.create(context , beep_arr[beep]);
					media.start();
					
					media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion (MediaPlayer mediaPlayer) {
							if (context == null) {return;}
							mediaPlayer.reset();
							mediaPlayer.release();
							if (media == mediaPlayer) {media = null;}
						}
					});
				}
			});
			
			findViewById(R.id.listview).setVisibility(View.VISIBLE);
			findViewById(R.id.lin_shadow).setVisibility(View.VISIBLE);
		}
		
		// The whole row toggles its switch. The new value is stored only on back.
		if (v.getId() == R.id.lin_setting_boot) {
			boolean checked = ((SwitchCompat) findViewById(R.id.switch_setting_boot)).isChecked();
			checked = ! checked;
			((SwitchCompat) findViewById(R.id.switch_setting_boot)).setChecked(checked);
		}
		if (v.getId() == R.id.lin_setting_fullscreen) {
			boolean checked = ((SwitchCompat) findViewById(R.id.switch_setting_fullscreen)).isChecked();
			checked = ! checked;
			((SwitchCompat) findViewById(R.id.switch_setting_fullscreen)).setChecked(checked);
		}
		
		if (v.getId() == R.id.lin_setting_show_label) {
			boolean checked = ((SwitchCompat) findViewById(R.id.switch_setting_show_label)).isChecked();
			checked = ! checked;
			((SwitchCompat) findViewById(R.id.switch_setting_show_label)).setChecked(checked);
		}
	}
}
