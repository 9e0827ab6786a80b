/*
 * Copies a given AnimationDrawable's frames, durations and one-shot flag, then on start schedules
 * onAnimationFinish once, after the frames' summed durations.
 */
package com.altebex.fingerprintscanner;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

// Plays the frames of the given animation and calls onAnimationFinish once they have all played.
public abstract class AixAnimationDrawable extends AnimationDrawable {

	public AixAnimationDrawable(AnimationDrawable animation) {
		for (int i = 0; i < animation.getNumberOfFrames(); i++) {
			addFrame(animation.getFrame(i), animation.getDuration(i));
		}
		setOneShot(animation.isOneShot());
	}

	@Override
	public void start() {
		super.start();
		int totalDuration = 0;
		for (int i = 0; i < getNumberOfFrames(); i++) {
			totalDuration += getDuration(i);
		}
		// new Handler() needs a Looper on the calling thread, and the callback fires once per
		// start even when the animation repeats.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				onAnimationFinish();
			}
		}, totalDuration);
	}

	abstract void onAnimationFinish();
}
