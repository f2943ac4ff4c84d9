package com.lorrario.core;

import android.content.Intent;

/**
 * Hears the lifecycle calls of MainActivity once added with MainActivity.addActivityListener.
 * Each call does nothing unless overridden.
 */
public abstract class ActivityListener {
	public void onCreate() {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
