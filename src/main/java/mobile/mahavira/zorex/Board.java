/*
 * Runs a full-screen control board whose pages of buttons come from the TableMain database, with
 * each page shown by a BoardChild fragment in a ViewPager, and lets buttons be pressed by voice or
 * by local "button" broadcasts. onCreate opens the database, restores the padding, opacity and
 * page settings from the "setting" preferences, builds the pager through listPage, starts a
 * half-second status loop on the main Handler and starts the cron thread. Cron polls the database
 * every two seconds and posts page rebuilds or button and sensor refreshes to the UI thread.
 * onDestroy sets context to null, which is the signal every deferred callback and loop checks
 * before doing work.
 */
package mobile.mahavira.zorex;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Board extends MainCompactActivity implements RecognitionListener{
	/**
	 * Static flag set true at the end of onCreate and false in onDestroy.
	 */
	public static boolean is_run=false;
	private FragmentStatePagerAdapter adapter=null;
	/**
	 * Set to null in onDestroy; the status loop, animation callbacks, delayed runnables and cron
	 * all test it to stop working after the activity is gone.
	 */
	private Context context=this;
	private final Handler handler=new Handler();private SpeechRecognizer speech=null;
	private TableMain db;
	/**
	 * Pager position of the visible page; saved under "page" in onDestroy and restored in
	 * onCreate.
	 */
	private int cur_page=0;
	/**
	 * speech_enabled is the user's voice toggle from onClick; answer holds the clips, one of which
	 * is picked at random and played before listening starts.
	 */
	private boolean speech_enabled=false;private final int[] answer={R.raw.answer1,R.raw.answer2,R.raw.answer3};
	private Intent reco_intent;
	//---------------------------------------------------------------------------------------------------
	protected void onCreate(Bundle saved_state){
		super.onCreate(saved_state);
		setContentView(R.layout.board);
		//----------------
		db=new TableMain(context);db.open();
		//----------------
		String version_name="";
		try{
			PackageInfo pInfo=context.getPackageManager().getPackageInfo(getPackageName(), 0);
			version_name=pInfo.versionName;
		}catch(Exception err){
			C.consoleLog(err);
		}
			
		((TextView)findViewById(R.id.txt_version)).setText(version_name);
		//--------------
		DisplayMetrics dim=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dim);
		//---------------------
		int min_wid=dim.widthPixels;
		if(dim.widthPixels>dim.heightPixels) min_wid=dim.heightPixels;
		// The speech bubble is a square half the shorter screen side, so it fits in either
		// orientation; a 1080x1920 screen gives 540 px.
		int img_wid=min_wid/2;
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)findViewById(R.id.lin_speech).getLayoutParams();
		params.width=img_wid;params.height=img_wid;
		findViewById(R.id.lin_speech).setLayoutParams(params);
		//---------------------
		final TextView txt_date=findViewById(R.id.txt_date);
		final TextView txt_power=findViewById(R.id.txt_power);
		final ImageView im_internet=findViewById(R.id.im_internet);
		final ImageView im_speech=findViewById(R.id.im_speech);
		//------
		im_speech.setTag(3);
		im_internet.setTag(-1);
		txt_date.setTag(0);
		//-----------------------settings
		final SharedPreferences sp=getSharedPreferences("setting",MODE_PRIVATE);
		// Falls back to the padd dimension when no padding has been saved; the picker below allows
		// 2 to 30.
		final int padd=sp.getInt("padd",(int)context.getResources().getDimension(R.dimen.padd));
		C.consoleLog("padd: "+padd);
		cur_page=sp.getInt("page",0);
		// Only the lower bound is checked here; listPage also clamps cur_page to the number of
		// pages.
		if(cur_page<0) cur_page=0;
		//------------------
		final NumberPicker num_padd=findViewById(R.id.num_padd);
		num_padd.setMinValue(2);num_padd.setMaxValue(30);
		num_padd.setValue(padd);
		//------------------
		final Runnable runnable_num_padd=new Runnable(){
			public void run(){
				int npadd=num_padd.getValue();
				SharedPreferences.Editor editor=getSharedPreferences("setting",MODE_PRIVATE).edit();
				editor.putInt("padd",npadd);
				editor.apply();
				// Only the visible page is reloaded, when there is one.
				if(adapter.getCount()==0) return;
				BoardChild bc=(BoardChild)adapter.getItem(cur_page);
				bc.reloadPage();
			}
		};
		//------------------
		num_padd.setOnValueChangedListener(new OnValueChangeListener(){
			public void onValueChange(NumberPicker picker,int old,int new_val){
				// Each change cancels the pending save and reposts it 500 ms later, so scrolling
				// through several values writes and reloads once, after the picker settles.
				handler.removeCallbacks(runnable_num_padd);
				handler.postDelayed(runnable_num_padd,500);
			}
		});
		//------------------
		int opc=sp.getInt("opc",Setting.DEFAULT_OPC);
		final NumberPicker num_opc=findViewById(R.id.num_opc);
		num_opc.setMinValue(0);num_opc.setMaxValue(10);
		// Opacity is stored as a percent in steps of ten while the picker holds an index 0 to 10;
		// a stored 70 shows as index 7, "70%", and saving multiplies the index back by 10.
		num_opc.setValue(opc/10);
		num_opc.setDisplayedValues(new String[]{"0%","10%","20%","30%","40%","50%","60%","70%","80%","90%","100%"});
		//------------------
		final Runnable runnable_num_opc=new Runnable(){
			public void run(){
				int nopc=num_opc.getValue();
				SharedPreferences.Editor editor=getSharedPreferences("setting",MODE_PRIVATE).edit();
				editor.putInt("opc",nopc*10);
				editor.apply();
				if(adapter.getCount()==0) return;
				BoardChild bc=(BoardChild)adapter.getItem(cur_page);
				bc.reloadPage();
			}
		};
		//------------------
		num_opc.setOnValueChangedListener(new OnValueChangeListener(){
			public void onValueChange(NumberPicker picker,int old,int new_val){
				handler.removeCallbacks(runnable_num_opc);
				handler.postDelayed(runnable_num_opc,500);
			}
		});
		//-----------------------
		String action=getIntent().getStringExtra("action");if(action==null) action="";
		if(action.equals("num_padd")) num_padd.setVisibility(View.VISIBLE);
		else if(action.equals("num_opc")) num_opc.setVisibility(View.VISIBLE);
		//--------------
		listPage();
		//---------
		handler.post(new Runnable(){
		@SuppressWarnings("deprecation")
		public void run(){
			if(context==null) return;
			//-------
			String txt=String.format(Locale.ENGLISH,"%02d",(Main.solar_calendar.get(Calendar.MONTH)))+"/";
			txt+=String.format(Locale.ENGLISH,"%02d",Main.solar_calendar.get(Calendar.DAY_OF_MONTH))+"-";
			txt+=String.format(Locale.ENGLISH,"%02d",(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))+":";
			txt+=String.format(Locale.ENGLISH,"%02d",(Calendar.getInstance().get(Calendar.MINUTE)))+":";
			txt+=String.format(Locale.ENGLISH,"%02d",(Calendar.getInstance().get(Calendar.SECOND)));
			txt_date.setText(txt);
			//-------
			if((Integer)txt_date.getTag()==0){
				txt_date.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
				int txt_wid=txt_date.getMeasuredWidth();
				txt_date.setWidth(txt_wid+15);
				txt_date.setTag(1);
			}
			//-------
			IntentFilter ifilter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver only returns the current sticky battery intent; nothing
			// stays registered.
			Intent battery=registerReceiver(null,ifilter);
			//--------------
			int level=-1;if(battery!=null) level=battery.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
			int scale=-1;if(battery!=null) scale=battery.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
			int status=-1;if(battery!=null) status=battery.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);
			// For example level 45 on scale 100 gives 45%.
			int percent_power=(int)((level/(double)scale)*100);
			boolean power_connected=(status==BatteryManager.BATTERY_PLUGGED_AC ||
						status==BatteryManager.BATTERY_PLUGGED_USB);
			if(power_connected) txt_power.setBackgroundResource(R.drawable.power_connected);
			else txt_power.setBackgroundResource(R.drawable.power);
			txt="";txt+=" "+percent_power+"%";
			txt_power.setText(txt);
			//---------
			if(C.internet){
				// Comparing the tag first keeps the image from being reset on every tick when the
				// state has not changed.
				if((Integer)im_internet.getTag()!=1){
					im_internet.setImageResource(R.drawable.internet_connected);
					im_internet.setTag(1);
				}
			}else{
				if((Integer)im_internet.getTag()!=0){
					im_internet.setImageResource(R.drawable.internet_disconnected);
					im_internet.setTag(0);
				}
			}
			//---------------------------
			if(!speech_enabled){
				im_speech.setImageResource(R.drawable.speech_disabled);
				im_speech.setTag(3);
			}else{
				// The frame cycles 3, 1, 2, 3 on successive ticks, a full cycle every 1.5 seconds;
				// when speech is off the tag goes back to 3 so the next cycle starts at frame 1.
				int speech_index=(Integer)im_speech.getTag();
				if(speech_index==3) speech_index=1;
				else speech_index++;
				if(speech_index==1) im_speech.setImageResource(R.drawable.speech1);
				if(speech_index==2) im_speech.setImageResource(R.drawable.speech2);
				if(speech_index==3) im_speech.setImageResource(R.drawable.speech3);
				im_speech.setTag(speech_index);
			}
			//-------
			handler.postDelayed(this,500);
		}});
		//-------
		cron.start();
		//---------------------------------------------------------
		reco_intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		reco_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"fa");
		reco_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,"fa");
		reco_intent.putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,"fa");
		reco_intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,"fa");
		reco_intent.putExtra(RecognizerIntent.EXTRA_RESULTS,"fa");
		reco_intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,"fa");
		reco_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		//---------------------------------------------------------
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//---------------------------------------------------------
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,new IntentFilter("button"));
		//---------------------
		is_run=true;
		//---------------------
		Func.applyTypeface(
		Func.getParentView(findViewById(R.id.txt_page_name)),Func.getTypeface(context));
	}
	//---------------------------------------------------------------------------------------------------
	public void onBackPressed(){
		if(findViewById(R.id.num_padd).getVisibility()==View.VISIBLE) finish();
		else if(findViewById(R.id.num_opc).getVisibility()==View.VISIBLE) finish();
		else super.onBackPressed();
	}
	//---------------------------------------------------------------------------------------------------
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
		for(int i=0;i<adapter.getCount();i++){
			BoardChild bc=(BoardChild)adapter.getItem(i);
			bc.reloadPage();
		}
	}
	//---------------------------------------------------------------------------------------------------
	public void onRequestPermissionsResult(int code,@NonNull String[] permissions,@NonNull int[] grants){
		// Request code 0 is the one onClick uses; when recording is granted the click is replayed
		// so speech starts without a second tap.
		if(code==0 && grants.length>0 && grants[0]==PackageManager.PERMISSION_GRANTED) findViewById(R.id.im_speech).performClick();
		super.onRequestPermissionsResult(code,permissions,grants);
	}
	//---------------------------------------------------------------------------------------------------
	public void onResume(){
		C.setFullscreen(getWindow(),context,st_mode);
		super.onResume();
	}	
	//---------------------------------------------------------------------------------------------------
	public void onDestroy(){
		// Unregistering, saving the page, closing the database and interrupting cron come before
		// context is nulled; the null context is what finally ends the cron loop and pending
		// callbacks.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		//---------------------
		SharedPreferences.Editor editor=getSharedPreferences("setting",MODE_PRIVATE).edit();
		editor.putInt("page",cur_page);
		editor.apply();
		//---------------------
		db.close();
		//---------------------
		if(!cron.isInterrupted()) cron.interrupt();
		//----------------------
		context=null;
		//----------------------
		if(speech!=null){
			speech.stopListening();
			speech.cancel();speech.destroy();
		}
		//----------------------
		muteVolume(false);
		//----------------------
		is_run=false;
		//----------------------
		super.onDestroy();
	}
	//---------------------------------------------------------------------------------------------------
	public void onClick(View v){
		if(context==null) return;
		//-----------------------------
		if(v.getId()==R.id.im_speech){
			// Turning speech off cancels the recognizer; since speech_enabled is false by then,
			// setListeningEnabled does not restart it.
			if(speech_enabled){
				speech_enabled=false;
				setListeningEnabled(false);
				muteVolume(false);
			}else{
				int perm_info=ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO);
				if(perm_info==PackageManager.PERMISSION_GRANTED){
					speech_enabled=true;
					muteVolume(false);
					//------------------
					final MediaPlayer media=MediaPlayer.create(context,answer[new Random().nextInt(answer.length)]);media.start();
					media.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						public void onCompletion(MediaPlayer mp){
							media.reset();media.release();
							if(context==null || !speech_enabled) return;
							//---------------------------
							muteVolume(true);
							setListeningEnabled(true);
						}
					});
				}else{//-----------------------------------------------request permission
					ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.RECORD_AUDIO},0);
				}
			}
		}
	}
	//----------------------------------------ERROR
	@Override
	public void onError(int errorCode){
		// No match stops and reuses the current recognizer, a network error destroys it and
		// creates a new one; other error codes are ignored.
		if(errorCode==SpeechRecognizer.ERROR_NO_MATCH) setListeningEnabled(false);
		if(errorCode==SpeechRecognizer.ERROR_NETWORK) setListeningEnabled(true);
	}
	//----------------------------------------RESULTS
	@Override public void onBeginningOfSpeech(){}
	@Override public void onBufferReceived(byte[] buffer){}
	@Override public void onEndOfSpeech(){}
	@Override public void onEvent(int param,Bundle bundle){}
	@Override public void onPartialResults(Bundle results){}
	@Override public void onReadyForSpeech(Bundle params){}
	@Override public void onRmsChanged(float rmsdB){}
	//----------------------------------------
	@Override
	public void onResults(Bundle bundle){
		// All recognition candidates are joined with " - " for the log and the on-screen bubble.
		ArrayList<String> arr_result=bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		//--------------
		String all_str="";for(int i=0;i<arr_result.size();i++){
			if(all_str.length()>0) all_str+=" - ";
			all_str+=arr_result.get(i).trim();
		}
		//--------------
		C.consoleLog(all_str);
		//--------------
		String str_mobile="09000000001|09000000002|09000000003|09000000004|09000000005";
		SharedPreferences sp=getSharedPreferences("setting",MODE_PRIVATE);
		String mobile=sp.getString("mobile","");
		if(Arrays.asList(str_mobile.split("\\|")).contains(mobile)) showSpeech(all_str);
		//----------
		boolean must_break=false;for(int i=0;i<arr_result.size();i++){
			String this_str=arr_result.get(i).trim();
			//-----------------------------------
			int cur_page_kindex=-1;
			int cur_button_kindex=-1;
			//-----------------------------------
			List<Page> arr_page=db.searchPage("");
			for(int p=0;p<arr_page.size();p++){
				// The icon field is reused as a sort key, 0 for the current position and 1 for the
				// rest; Collections.sort is stable, so with cur_page 2 and pages A, B, C, D the
				// search order becomes C, A, B, D.
				if(cur_page==p) arr_page.get(p).icon=0;
				else arr_page.get(p).icon=1;
			}
			Collections.sort(arr_page,new Comparator<Page>(){
			@Override public int compare(Page p1,Page p2){
				return Integer.compare(p1.icon,p2.icon);
			}});
			//-----------------------------------
			for(int p=0;p<arr_page.size();p++){
				Page page=arr_page.get(p);
				//---------------------------
				List<Button> arr_button=db.searchButton("where (page_index='"+page.kindex+"')");
				for(int b=0;b<arr_button.size();b++){
					Button button=arr_button.get(b);
					//---------------------------
					if(containsName(this_str,button.name)){
						cur_page_kindex=page.kindex;
						cur_button_kindex=button.kindex;
						must_break=true;break;
					}
				}
				if(must_break){must_break=false;break;}
			}
			//---------------------
			if(cur_page_kindex!=-1){
				muteVolume(false);
				boardChild(cur_page_kindex).doTouch(cur_button_kindex);
				muteVolume(true);
				setListeningEnabled(false);
				return;
			}
		}
		//---------------------
		setListeningEnabled(false);
	}
	//----------------------------------------OTHER
	private boolean containsName(String str1,String str2){
		// Removes the tatweel character, maps alef with madda to plain alef and drops spaces in
		// both strings before the substring test, so "Hall Light" matches "Hall Light on"; a
		// button name that becomes empty matches any text.
		str1=str1.replace("ـ","");
		str2=str2.replace("ـ","");
		str1=str1.replace("آ","ا");
		str2=str2.replace("آ","ا");
		str1=str1.replace(" ","");
		str2=str2.replace(" ","");
		return str1.contains(str2);
	}
	//----------------------------------------showSpeech
	private void showSpeech(String txt){
		((TextView)findViewById(R.id.txt_speech)).setText(txt);
		//-------------
		final View lin_speech=findViewById(R.id.lin_speech);
		// Sequence: hide, collapse to zero in 8 ms, grow back over 500 ms, hold for 1000 ms, then
		// grow to double size while fading out and hide again; each step stops if context is null.
		lin_speech.setVisibility(View.GONE);
		//--------------
		lin_speech.animate().setDuration(8).scaleX(0f).scaleY(0f).alpha(0f).setListener(new AnimatorListenerAdapter(){
		public void onAnimationEnd(Animator animation){
			super.onAnimationEnd(animation);
			if(context==null) return;
			//-------------
			lin_speech.clearAnimation();
			lin_speech.setVisibility(View.VISIBLE);
			//-------------
			lin_speech.animate().setDuration(500).scaleX(1f).scaleY(1f).alpha(1f).setListener(new AnimatorListenerAdapter(){
			public void onAnimationEnd(Animator animation){
				super.onAnimationEnd(animation);
				if(context==null) return;
				//---------------
				lin_speech.clearAnimation();
				//---------------
				handler.postDelayed(new Runnable(){
				public void run(){
					if(context==null) return;
					//------------------
					lin_speech.animate().setDuration(500).scaleX(2f).scaleY(2f).alpha(0f).setListener(new AnimatorListenerAdapter(){
					public void onAnimationEnd(Animator animation){
						super.onAnimationEnd(animation);
						if(context==null) return;
						//----------------
						lin_speech.clearAnimation();
						lin_speech.setVisibility(View.GONE);
					}});
				}},1000);
			}});
		}});
	}
	//----------------------------------------setListeningEnabled
	private void setListeningEnabled(boolean enabled){
		// Passing false stops and reuses the existing recognizer, passing true destroys it and
		// creates a new one; in both cases listening restarts whenever speech_enabled is still
		// true.
		if(speech!=null){//---------------------CANCEL SPEECH
			speech.stopListening();
			speech.cancel();
		}
		//------------------DESTROY SPEECH
		if(enabled && speech!=null) speech.destroy();
		//------------------CREATE
		if(enabled && speech_enabled){
			speech=SpeechRecognizer.createSpeechRecognizer(context);
			speech.setRecognitionListener(Board.this);
		}
		//---------------START
		if(speech_enabled) speech.startListening(reco_intent);
	}
	//----------------------------------------muteVolume
	private void muteVolume(boolean mute){
		// From API 23 the four streams are muted or unmuted with adjustStreamVolume; older
		// versions use setStreamMute with the same flag.
		AudioManager audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if(Build.VERSION.SDK_INT>=23){
			if(mute){
				audio.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,AudioManager.ADJUST_MUTE,0);
				audio.adjustStreamVolume(AudioManager.STREAM_ALARM,AudioManager.ADJUST_MUTE,0);
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_MUTE,0);
				audio.adjustStreamVolume(AudioManager.STREAM_SYSTEM,AudioManager.ADJUST_MUTE,0);
			}else{
				audio.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,AudioManager.ADJUST_UNMUTE,0);
				audio.adjustStreamVolume(AudioManager.STREAM_ALARM,AudioManager.ADJUST_UNMUTE,0);
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_UNMUTE,0);
				audio.adjustStreamVolume(AudioManager.STREAM_SYSTEM,AudioManager.ADJUST_UNMUTE,0);
			}
		}else{
			audio.setStreamMute(AudioManager.STREAM_NOTIFICATION,mute);
			audio.setStreamMute(AudioManager.STREAM_ALARM,mute);
			audio.setStreamMute(AudioManager.STREAM_MUSIC,mute);
			audio.setStreamMute(AudioManager.STREAM_SYSTEM,mute);
		}
	}
	//---------------------------------------------------------------------------------------------------
	private final BroadcastReceiver receiver=new BroadcastReceiver(){
	// page_index carries a page kindex, not a pager position; boardChild converts it, and a
	// missing extra (-1) is ignored.
	public void onReceive(Context mcontext,Intent intent){
		int page_index=intent.getIntExtra("page_index",-1);
		int button_index=intent.getIntExtra("button_index",-1);
		//-----------------
		if(page_index!=-1) boardChild(page_index).doTouch(button_index);
	}};
	//----------------------------------------boardChild
	private BoardChild boardChild(int page_kindex){
		// Maps a page kindex to its pager position, using the same kindex ordering as listPage; an
		// unknown kindex falls back to position 0 and a duplicate kindex resolves to the last
		// match.
		List<Page> page_arr=db.searchPage("order by kindex asc");
		int pindex=0;for(int i=0;i<page_arr.size();i++){
			Page page=page_arr.get(i);if(page.kindex==page_kindex) pindex=i;
		}
		//--------------
		return (BoardChild)adapter.getItem(pindex);
	}
	//---------------------------------------------------------------------------------------------------
	private void listPage(){
		// Called from onCreate and again from cron whenever the button count changes, so
		// everything here is rebuilt from scratch; with no pages cur_page becomes -1 and then 0.
		final List<Page> page_arr=db.searchPage("order by kindex asc");
		if(cur_page>page_arr.size()-1) cur_page=page_arr.size()-1;
		if(cur_page<0) cur_page=0;
		//---------------------------
		LinearLayout.LayoutParams layout_pbutton=new LinearLayout.LayoutParams(
		((int)getResources().getDimension(R.dimen.padd))/2,
		((int)getResources().getDimension(R.dimen.padd))/2);
		layout_pbutton.setMargins(0,((int)getResources().getDimension(R.dimen.padd))/4,
		((int)getResources().getDimension(R.dimen.padd))/4,0);
		//---------------------------
		final ImageView[] im_arrow=new ImageView[page_arr.size()];
		LinearLayout lin_arrow=findViewById(R.id.lin_arrow);
		// Clearing first keeps a rebuild from adding a second row of dots.
		lin_arrow.removeAllViews();
		//-------------
		for(int i=0;i<page_arr.size();i++){
			im_arrow[i]=new ImageView(context);
			if(i==cur_page) im_arrow[i].setImageResource(R.drawable.circle_arrow_hover);
			else im_arrow[i].setImageResource(R.drawable.circle_arrow);
			//-------------
			im_arrow[i].setLayoutParams(layout_pbutton);
			lin_arrow.addView(im_arrow[i]);
		}
		//---------------------------
		final BoardChild[] board_arr=new BoardChild[page_arr.size()];
		for(int i=0;i<board_arr.length;i++){
			Bundle bu=new Bundle();bu.putInt("page",i);
			board_arr[i]=new BoardChild();
			board_arr[i].setArguments(bu);
		}
		//---------------------------
		adapter=new FragmentStatePagerAdapter(getSupportFragmentManager()){
			@Override
			public Fragment getItem(int i){return board_arr[i];}
			//-----------
			@Override
			public int getCount(){return page_arr.size();}
		};
		//---------------------------
		final ViewPager pager=findViewById(R.id.viewpager);
		pager.setAdapter(adapter);
		//--------------------
		final Runnable runnable=new Runnable(){
		public void run(){
			if(context==null) return;
			//-------------
			for(int i=0;i<adapter.getCount();i++){
				BoardChild bc=(BoardChild)adapter.getItem(i);
				bc.can_down=true;
			}
		}};
		//--------------------
		pager.setOnPageChangeListener(new SimpleOnPageChangeListener(){
			public void onPageScrolled(int index,float posi,int px){
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable,128);
				//-------------
				for(int i=0;i<adapter.getCount();i++){
					BoardChild bc=(BoardChild)adapter.getItem(i);
					bc.can_down=false;
				}
			}
			public void onPageSelected(int index){
				if(page_arr.size()==0) return;
				//-------------------
				im_arrow[cur_page].setImageResource(R.drawable.circle_arrow);
				im_arrow[index].setImageResource(R.drawable.circle_arrow_hover);
				cur_page=index;
				((TextView)findViewById(R.id.txt_page_name)).setText(page_arr.get(cur_page).name);
			}
		});
		//---------------------------
		pager.setOffscreenPageLimit(page_arr.size());
		pager.setCurrentItem(cur_page);
		//------------
		if(page_arr.size()>0) ((TextView)findViewById(R.id.txt_page_name)).setText(page_arr.get(cur_page).name);
		else ((TextView)findViewById(R.id.txt_page_name)).setText("");
	}
	//----------------------------------------CHECK CHANGES
	private final Thread cron=new Thread(){
	public void run(){
	C.consoleLog("board cron started");
		List<Button> buttons=db.searchButton("");
		List<Client> clients=db.searchClient("");
		//----------------------
		while(context!=null){
		// Any exception, including the interrupt from onDestroy, is logged and the loop continues
		// after the same pause; it ends only when context becomes null.
		try{
		//...............................
		boolean must_restart=false;
		// A different number of buttons means pages or buttons were added or removed, so the whole
		// pager is rebuilt instead of single buttons being refreshed.
		if(db.dbCount("button","")!=buttons.size()) must_restart=true;
		//...............................
		if(must_restart){
			C.consoleLog("must update board");
			runOnUiThread(new Runnable(){
			public void run(){
				listPage();
			}});
		}else{
			for(int i=0;i<buttons.size();i++){//---------BUTTON
				final Button b1=buttons.get(i);
				// Kind 1 buttons are compared by their value string against the row with the same
				// kindex; kind 2 buttons are compared through the value of their client.
				if(b1.kind==1){
					List<Button> temp1=db.searchButton("where (kindex='"+b1.kindex+"')");
					if(temp1.size()>0){
					final Button b2=temp1.get(0);
					if(!(b1.value).equals(b2.value)){
						C.consoleLog("update button color");
						runOnUiThread(new Runnable(){
						public void run(){
							boardChild(b2.page_index).updateButtonColor(b2);
						}});
					}}
				}else if(b1.kind==2){//---------SENSOR
					// If the snapshot has no client with this index, an empty Client is compared
					// instead.
					Client c1=new Client();for(int z=0;z<clients.size();z++){
					if(clients.get(z).kindex==b1.client_index) c1=clients.get(z);}
					List<Client> temp2=db.searchClient("where (kindex='"+b1.client_index+"')");
					if(temp2.size()>0){
					final Client c2=temp2.get(0);
					if(c1.value!=c2.value){
						C.consoleLog("update sensor value in board: "+c1.name);
						runOnUiThread(new Runnable(){
						public void run(){
							boardChild(b1.page_index).updateSensorValue(b1,c2);
						}});
					}}
				}
			}
		}
		//................................
		buttons=db.searchButton("");
		clients=db.searchClient("");
		sleep(2000);
		//................................
		}catch(Exception err){
		C.consoleLog(err);
		try{sleep(2000);}catch(InterruptedException e){}
		}
		}
	}};
//-------------------------------------------------------------------------------------------------
}
