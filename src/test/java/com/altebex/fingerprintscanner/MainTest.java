/*
 * Drives the Main activity under Robolectric through its scan cycle: launch state, instructions
 * dialog, scanning, analysing, a denied or granted result, and the preferences. Each test starts
 * Main with launch(), then sends touches and moves the main looper's virtual clock with wait(), so
 * the delayed steps run in order without real time passing. Sounds are checked through the shadow
 * of Main's private soundPool, and images through the resource each background drawable was
 * inflated from.
 */
package com.altebex.fingerprintscanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<Main> controller;
	private Main main;

	// Starts Main from the manifest's launcher intent, as the launcher does.
	private void launch() {
		// Going through the launch intent also proves the manifest declares Main as the launcher,
		// and setup() takes it through create, start, resume and visible.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		main = controller.get();
	}

	/**
	 * The return type is inferred from the caller's assignment, so a wrong id or type fails with a
	 * ClassCastException at the call site.
	 */
	private <T extends View> T view(int id) {
		return main.findViewById(id);
	}

	private String status() {
		return ((TextView) view(R.id.statusText)).getText().toString();
	}

	/**
	 * Only an ACTION_DOWN at x 100 is sent, with no matching up event; y matters, since the grant
	 * test touches the decor view at 30.
	 */
	private static void touch(View target, float y) {
		target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
	}

	/**
	 * Runs every posted task that falls due within this much virtual time, AixAnimationDrawable's
	 * finish callback included.
	 */
	private static void wait(int milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	private ShadowSoundPool sounds() {
		// Main keeps its SoundPool in a private field named soundPool, read by reflection, so
		// renaming that field breaks these tests.
		return shadowOf((SoundPool) ReflectionHelpers.getField(main, "soundPool"));
	}

	/**
	 * Tells the denied image from the accepted one, and names the finger picture, by the resource
	 * id the background was inflated from.
	 */
	private int backgroundId(int viewId) {
		return shadowOf(view(viewId).getBackground()).getCreatedFromResId();
	}

	@Test
	public void launchShowsTheIdlePadAndLoadsTheBanner() {
		launch();
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(View.VISIBLE, view(R.id.scanBox).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.analyzeBox).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.accepted).getVisibility());
		assertEquals(View.GONE, view(R.id.scanLine).getVisibility());
		assertEquals(main.getString(R.string.scanFinger), status());
		assertEquals(Color.WHITE, ((TextView) view(R.id.statusText)).getCurrentTextColor());
		AdView adView = view(R.id.adView);
		// The AdView stub keeps whatever loadAd was given and clears it on destroy, so these two
		// asserts show Main loads an ad and destroys the banner when it is destroyed.
		assertNotNull(adView.request);
		controller.destroy();
		assertNull(adView.request);
	}

	@Test
	public void instructionsShowOnTheFirstLaunchOnly() {
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.instructionsTitle), shadowOf(dialog).getTitle().toString());
		assertEquals(main.getString(R.string.instructions), shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Showing the dialog writes false to showInstructions, so the second launch in the same
		// test finds the flag and shows nothing.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showInstructions", true));

		// Without the reset, getLatestAlertDialog would still return the first dialog.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aTouchOnThePadScansAndASecondTouchIsIgnored() {
		launch();
		touch(view(R.id.scanBox), 100);
		assertEquals(View.VISIBLE, view(R.id.scanLine).getVisibility());
		assertNotNull(view(R.id.scanLine).getAnimation());
		assertEquals(main.getString(R.string.scanning), status());
		assertTrue(sounds().wasResourcePlayed(R.raw.soundscan));
		assertTrue(sounds().wasResourcePlayed(R.raw.scanning));

		wait(2000);
		assertEquals(main.getString(R.string.scanComplete), status());
		// Clearing the played sounds first lets the next assert show that the second touch played
		// nothing.
		sounds().clearPlayed();
		touch(view(R.id.scanBox), 100);
		assertEquals(main.getString(R.string.scanComplete), status());
		assertFalse(sounds().wasResourcePlayed(R.raw.soundscan));
	}

	@Test
	public void aScanIsAnalysedDeniedAndThenReset() {
		launch();
		touch(view(R.id.scanBox), 100);
		// Timeline from the touch: the scan ends by 2 s, analysis shows by 3 s, the denied result
		// by 4.8 s, and the pad resets 3 s later, by 7.8 s.
		wait(2000);
		assertEquals(View.GONE, view(R.id.scanLine).getVisibility());
		wait(1000);
		assertEquals(main.getString(R.string.analyzing), status());
		assertTrue(view(R.id.analyzeBox).getBackground() instanceof AixAnimationDrawable);

		wait(1800);
		assertEquals(main.getString(R.string.accessDenied), status());
		assertEquals(Color.rgb(255, 36, 0), ((TextView) view(R.id.statusText)).getCurrentTextColor());
		assertTrue(sounds().wasResourcePlayed(R.raw.accessdenied));
		assertEquals(View.VISIBLE, view(R.id.accepted).getVisibility());
		assertEquals(R.drawable.denied, backgroundId(R.id.accepted));
		String finger = main.getResources().getResourceEntryName(backgroundId(R.id.analyzeBox));
		// The finger image differs from run to run, so only the name pattern finger1 to finger10
		// is checked, and the message argument names the one that failed.
		assertTrue(finger, finger.matches("finger([1-9]|10)"));

		wait(3000);
		assertEquals(main.getString(R.string.scanFinger), status());
		assertEquals(Color.WHITE, ((TextView) view(R.id.statusText)).getCurrentTextColor());
		assertEquals(View.INVISIBLE, view(R.id.accepted).getVisibility());
		touch(view(R.id.scanBox), 100);
		assertEquals(main.getString(R.string.scanning), status());

		// The reset due three seconds after a denied result does not stop a scan started before it.
		wait(5000);
		assertEquals(main.getString(R.string.accessDenied), status());
		// The third touch comes 5.5 s after the second, so the second scan's reset falls 2.3 s
		// into the new one; at 2.7 s in, the status must still read scanComplete.
		wait(500);
		touch(view(R.id.scanBox), 100);
		wait(2700);
		assertEquals(main.getString(R.string.scanComplete), status());
	}

	@Test
	public void aTouchOnTheTopStripGrantsTheNextScanAndFinishes() {
		launch();
		// A touch at y 30 on the decor view before any scan makes the next result granted instead
		// of denied.
		touch(main.getWindow().getDecorView(), 30);
		touch(view(R.id.scanBox), 100);
		wait(5000);
		assertEquals(main.getString(R.string.accessGranted), status());
		assertEquals(Color.GREEN, ((TextView) view(R.id.statusText)).getCurrentTextColor());
		assertTrue(sounds().wasResourcePlayed(R.raw.accessgranted));
		assertEquals(R.drawable.accepted, backgroundId(R.id.accepted));
		// A granted result finishes Main 3 s later, where a denial only resets the pad.
		assertFalse(main.isFinishing());
		wait(3000);
		assertTrue(main.isFinishing());
	}

	/**
	 * Each call clicks the menu item again and builds a fresh Preferences activity, whose
	 * checkboxes write to the default shared preferences that Main reads.
	 */
	private CheckBoxPreference openPreference(String key) {
		shadowOf(main).clickMenuItem(R.id.preferences);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		return (CheckBoxPreference) preferences.findPreference(key);
	}

	@Test
	public void theMenuOpensThePreferencesScreen() {
		launch();
		// showInstructions is unchecked here because the first launch already wrote false to it.
		assertFalse(openPreference("disableBackButton").isChecked());
		assertFalse(openPreference("showInstructions").isChecked());
		assertFalse(openPreference("disableSounds").isChecked());
	}

	@Test
	public void disableBackButtonTakesEffectOnResume() {
		launch();
		openPreference("disableBackButton").setChecked(true);
		// Main reads the preference on resume, so a pause and resume is needed before
		// onBackPressed sees the change.
		controller.pause().resume();
		main.onBackPressed();
		assertFalse(main.isFinishing());

		openPreference("disableBackButton").setChecked(false);
		controller.pause().resume();
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void soundsPlayAtTheMusicVolumeUnlessDisabled() {
		launch();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
		touch(view(R.id.scanBox), 100);
		// max / 3 is integer division done before the float cast: if max were 15, the volume is 5
		// and the expected left volume is 5 / 15 = 0.333.
		assertEquals((max / 3) / (float) max, sounds().getResourcePlaybacks(R.raw.soundscan).get(0).leftVolume, 0.001);

		// Ten seconds lets the whole denied cycle, about 7.8 s, finish, so the pad is idle before
		// the next scan.
		wait(10000);
		sounds().clearPlayed();
		openPreference("disableSounds").setChecked(true);
		controller.pause().resume();
		touch(view(R.id.scanBox), 100);
		// Five seconds covers the denied result at 4.8 s, so neither the scan sound nor the denial
		// sound may have played.
		wait(5000);
		assertFalse(sounds().wasResourcePlayed(R.raw.soundscan));
		assertFalse(sounds().wasResourcePlayed(R.raw.accessdenied));
	}
}
