package com.altebex.fingerprintscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Random;

public class Main extends Activity {

	private boolean analyzingFingerprint = false;
	private boolean shouldUserPass = false;
	private boolean disableBackButton;
	private boolean showInstructions;
	private boolean disableSounds;
	private ImageView ivScanLine;
	private AdView mAdView;
	private TextView status;
	private SoundPool soundPool;
	private int loopSoundId;
    private int[] soundPoolMap; 
	private Animation scanBarAnim;
	private Handler resetHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features that are
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		// We read the current preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		disableBackButton = settings.getBoolean("disableBackButton", false);
		showInstructions = settings.getBoolean("showInstructions", true);
		disableSounds = settings.getBoolean("disableSounds", false);

		ivScanLine = findViewById(R.id.scanLine);
		status = findViewById(R.id.statusText);

		// Load sounds
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
		// The index is the number passed to playSound: 0 for the scan sound, 2 for denied, 3 for
		// granted and 4 for scanning.
		soundPoolMap = new int[5];
		soundPoolMap[0] = soundPool.load(this, R.raw.soundscan, 1);
		soundPoolMap[1] = 0;
		soundPoolMap[2] = soundPool.load(this, R.raw.accessdenied, 1);
		soundPoolMap[3] = soundPool.load(this, R.raw.accessgranted, 1);
		soundPoolMap[4] = soundPool.load(this, R.raw.scanning, 1);

		// Load the animations
		scanBarAnim = AnimationUtils.loadAnimation(this, R.anim.scanbar);
		
		scanBarAnim.setAnimationListener(new AnimationListener(){
	    	public void onAnimationEnd(Animation myAnim){
	    		Handler myHandler = new Handler();
	    		// Posting defers the cleanup until after this callback returns, rather than
	    		// clearing the animation from inside its own end callback.
	    		myHandler.post(scanFinished);
	    	}
	    	public void onAnimationRepeat(Animation arg0) {
	        }
	    	public void onAnimationStart(Animation arg0) {
	        }
        });

		// When user clicks on the fingerprint pad
		ImageView scanBox = findViewById(R.id.scanBox);
		scanBox.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first touch of a gesture starts a scan. Returning true keeps the rest
				// of the gesture away from other handlers.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					startScanningProcess();
				}
				return true;
			}
		});
		
		// If this is the first time we run the app, let's show an alert explaining how to
		// use this app
		if(showInstructions){
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
	    	dlgAlert.setMessage(R.string.instructions);
	    	dlgAlert.setTitle(R.string.instructionsTitle);
	    	dlgAlert.setPositiveButton("OK", null);
	    	dlgAlert.setCancelable(true);
	    	dlgAlert.create().show();
	    	
	    	// We set that the instructions was shown so the next time the user doesn't see it.
	    	Editor editor = settings.edit();
			// After this is written, the dialog is shown only on the first launch.
			editor.putBoolean("showInstructions", false);
			editor.commit();
		}
		
		// We load the banner
		mAdView = findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	}

	@Override
	public void onDestroy() {

		if (mAdView != null) {
			// If we have an instance of the ad view, then we destroy the banner before exiting.
			mAdView.destroy();
		}
		soundPool.release();
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		
		// Check on configuration when app is resumed.
		
		// We check the preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// These are read again here because the Preferences screen can change them while this
		// activity is paused.
		disableBackButton = settings.getBoolean("disableBackButton", false);
		showInstructions = settings.getBoolean("showInstructions", true);
		disableSounds = settings.getBoolean("disableSounds", false);
		
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		
		// We do nothing if the user has disabled the back button using the Menu -> Options,
		// otherwise, we treat it as normal
		if(!disableBackButton){
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// We inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
		
        	case R.id.preferences:
            	
            	// When the user clicks on the options, we just create an intent of our preferences.
            	Intent intent = new Intent(this, Preferences.class);
        		startActivity(intent);
        		
            	break;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onTouchEvent(MotionEvent event) {

		if(event.getAction() == MotionEvent.ACTION_DOWN) {

			int y = (int)event.getY();

			// A touch on the hidden strip near the top of the screen
			if (y >= 10 && y <= 60) {
				
				// The next scan will be granted access
				shouldUserPass = true;
			}
		}

		return super.onTouchEvent(event);
	}
	
	private Runnable scanFinished = new Runnable() {
		public void run() {
			ivScanLine.setVisibility(View.GONE);
			ivScanLine.clearAnimation();
			status.setText(R.string.scanComplete);
			stopScanBarSoundLoop();

			Handler handler = new Handler();
			// This leaves the "scan complete" text on screen for one second before the analysis
			// starts.
			handler.postDelayed(new Runnable() {
				public void run() {
					analyzeFingerprint();
				}

			}, 1000); 
		}
	};

	private void resetScan(){
		
		ivScanLine.setVisibility(View.GONE);
		ivScanLine.clearAnimation();
		status.setText(R.string.scanFinger);
		stopScanBarSoundLoop();

		findViewById(R.id.analyzeBox).setBackgroundDrawable(null);
		
		status.setTextColor(Color.WHITE);
		findViewById(R.id.accepted).setVisibility(View.INVISIBLE);
	}
	
	private void startScanningProcess(){
		// This guard stops a second tap from restarting a scan that is still in progress.
		if(!analyzingFingerprint) {
			
			// A reset still pending from the last denied scan would stop this one.
			resetHandler.removeCallbacksAndMessages(null);
			resetScan();
			
			analyzingFingerprint = true;
			
			ivScanLine.setVisibility(View.VISIBLE);
			ivScanLine.startAnimation(scanBarAnim);
			status.setText(R.string.scanning);
			
			playSound(0);
			playSound(4);
		}
	}

	private void analyzeFingerprint(){
		status.setText(R.string.analyzing);

		final ImageView analyzeBox = findViewById(R.id.analyzeBox);
		analyzeBox.setVisibility(View.VISIBLE);

		// The outcome is chosen inside onAnimationFinish, and analyzingFingerprint is cleared
		// there, so until it runs the pad ignores further taps.
		AixAnimationDrawable anim = new AixAnimationDrawable((AnimationDrawable) getResources().getDrawable(R.anim.analyze)) {
			void onAnimationFinish() {
				Random randomGenerator = new Random();
				// nextInt(10) gives 0 to 9, so the name is "finger1" to "finger10".
				String name = "finger" + (randomGenerator.nextInt(10) + 1);
				int resource = Main.this.getResources().getIdentifier(name, "drawable","com.altebex.fingerprintscanner");
				analyzeBox.setBackgroundResource(resource);
				if (shouldUserPass){
					accessGranted();
				} else {
					accessDenied();
				}
				analyzingFingerprint = false;
			}
		};
		
		analyzeBox.setBackgroundDrawable(anim);
		anim.start();
	}

	private void accessGranted(){
		status.setTextColor(Color.GREEN);
		status.setText(R.string.accessGranted);
		playSound(3);
		ImageView ivStatus = findViewById(R.id.accepted);
		ivStatus.setBackgroundResource(R.drawable.accepted);
		ivStatus.setVisibility(View.VISIBLE);
		shouldUserPass = false;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After a successful scan, the activity closes three seconds later.
				finish();
			}
		}, 3000); 
	}

	private void accessDenied(){
		status.setTextColor(Color.rgb(255, 36, 0));
		status.setText(R.string.accessDenied);
		playSound(2);
		ImageView ivStatus = findViewById(R.id.accepted);
		ivStatus.setBackgroundResource(R.drawable.denied);
		ivStatus.setVisibility(View.VISIBLE);
		shouldUserPass = false;
		
		resetHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After a denied scan, the pad returns to its idle state three seconds later,
				// unless a new scan has started and cancelled this.
				resetScan();
			}
		}, 3000); 
	}

	public void playSound(int sound) {
		
		// We take the current music volume and play the given sound
		if(!disableSounds){
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			// By dividing one floating point number by another, we will correctly set the volume
			float volume = streamVolumeCurrent / streamVolumeMax;
			soundPool.play(soundPoolMap[sound], volume, volume, 1, 0, 1f);
		}
	}

	public void playScanBarSoundLoop() {
		
		// We take the current music volume and loop the scan bar sound
		if(!disableSounds){
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// By dividing one floating point number by another, we will correctly set the volume
			float volume = streamVolumeCurrent / streamVolumeMax;

			stopScanBarSoundLoop();
			loopSoundId = soundPool.play(soundPoolMap[1], volume, volume, 1, -1, 1f);
		}
	}

	private void stopScanBarSoundLoop(){
		if(!disableSounds){
			soundPool.stop(loopSoundId);
		}
	}
}
