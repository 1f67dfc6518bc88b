/*
 * Ties the scanner screen's lifecycle to the camera driver. onCreate builds the CameraManager, a
 * decode HandlerThread and the CaptureHandler that links them. onResume opens the camera when the
 * permission is held, onPause turns the torch off and closes the camera, and onDestroy ends the
 * decode thread.
 */
package com.google.zxing.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.widget.TextView;

import com.example.krtirp.R;
import com.google.zxing.client.android.oldcamera.CameraManager;

import decoding.CameraDriver;
import decoding.CaptureHandler;

/**
 * The barcode-scanning screen: the camera preview with the hint view above the viewfinder square,
 * where each decoded text is shown.
 */
public final class CaptureActivity extends Activity {
	/** The screen orientation the activity runs in, an ActivityInfo.SCREEN_ORIENTATION_* value. */
	public int screenOrientation;
	/** The view above the viewfinder square: the hint, then each decoded text. */
	public TextView statusView;
	private CameraDriver driver;
	private HandlerThread decodeThread;

	public static boolean isInMultiWindowMode(Activity activity) {
		return activity.isInMultiWindowMode();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		statusView = findViewById(R.id.status_view);
		// Only portrait counts as portrait; square or undefined orientations fall through to
		// landscape.
		screenOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		CameraManager cameraManager = new CameraManager(this);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// The CaptureHandler runs on the main looper, while its DecodeHandler gets the decode
		// thread's looper, so decoding runs off the UI thread.
		cameraManager.handler = new CaptureHandler(this, cameraManager, decodeThread.getLooper());
		driver = cameraManager;
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the permission is granted the camera cannot be opened; the grant resumes the activity again.
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			driver.openDriver();
	}

	@Override
	protected void onPause() {
		// The torch is switched off while the camera is still open; closeDriver comes after.
		driver.turnOffTorch();
		driver.closeDriver();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Quitting drops any pending decode messages, and the thread is never restarted, so no
		// scan can run after this.
		decodeThread.quit();
		super.onDestroy();
	}
}
