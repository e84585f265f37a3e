/*
 * Starts the Cordova page at launchUrl and owns one partial wake lock, made on the first
 * acquireLock and not reference-counted.
 */
package com.bookbeo.starbusmetro;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}

	/* Keeps the device running through a download; one release ends it, however many downloads took it. */
	public void acquireLock() {
		if(wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity:download");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	public void releaseLock() {
		// The isHeld check makes repeat releases, and releases after a timeout, do nothing; before
		// any acquire the lock is null, so nothing happens.
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
