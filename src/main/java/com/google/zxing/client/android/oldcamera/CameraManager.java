/*
 * Opens the device's legacy camera, picks a preview size close to the screen's shape, shows the
 * preview on a SurfaceView placed behind the activity's views, and maps a centered square scan
 * area from screen to preview coordinates. openDriver opens a back-facing camera, or camera 0,
 * sets the resolution and parameters, then calls startPreview, which creates or reuses the
 * surface. The surface callbacks attach the camera and call adjustSurfaceLayout, which scales the
 * surface and sizes the status view above the scan square. requestPreviewFrame asks for one frame
 * for a decode handler, and closeDriver releases the camera and clears the cached rects.
 */
package com.google.zxing.client.android.oldcamera;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.example.krtirp.R;
import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import camerasupport.AutoFocusHelper;
import camerasupport.CameraConfigurationHelper;
import camerasupport.FramePreviewCallback;
import camerasupport.PreviewSizeComparator;

import decoding.CameraDriver;
import decoding.CaptureHandler;
import decoding.DecodeHandler;

public final class CameraManager implements SurfaceHolder.Callback, CameraDriver {
	public Camera camera;
	public AutoFocusHelper autoFocusManager;
	public boolean previewing;
	public final CameraConfigurationHelper configManager;
	public final FramePreviewCallback previewCallback;
	public final CaptureActivity activity;
	/**
	 * Stays -1 until a camera is chosen; getCameraDisplayOrientation reads it, so it must be set
	 * before that method runs.
	 */
	public int cameraId = -1;
	/**
	 * Reused in place by getFramingRect; callers get this same instance back, not a copy.
	 */
	public final Rect framingRect = new Rect();
	/**
	 * Cached preview-space rect; null or empty means it must be computed again.
	 */
	public Rect framingRectInPreview = new Rect();
	/**
	 * Set only by adjustSurfaceLayout; getFramingRect returns null until then.
	 */
	public Point screenResolution;
	public SurfaceView surfaceView;
	/**
	 * surfaceWidth and surfaceHeight hold the last size applied to the surface; both start at 0,
	 * so the first layout pass always applies.
	 */
	public int surfaceWidth, surfaceHeight, displayOrientation = 0;
	public CaptureHandler handler;

	/**
	 * The helper and frame callback are built once and kept across every open and close of the
	 * camera.
	 */
	public CameraManager(CaptureActivity activity) {
		this.activity = activity;
		configManager = new CameraConfigurationHelper(4, activity);
		previewCallback = new FramePreviewCallback(configManager, this);
	}

	/**
	 * Autofocus is stopped before the camera is released. The surface is kept, and previewing is
	 * reset so a later openDriver can start preview again.
	 */
	public final synchronized void closeDriver() {
		if (autoFocusManager != null) {
			autoFocusManager.stop();
			autoFocusManager = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
			// Clear the framing rects each time the camera is closed.
			framingRect.setEmpty();
			framingRectInPreview.setEmpty();
		}
	}

	/**
	 * The callback is one-shot, so each call delivers at most one frame, tagged with the decode
	 * message id. If the camera is closed or preview is stopped, the request is dropped with no
	 * signal to the caller.
	 */
	public final synchronized void requestPreviewFrame(DecodeHandler decodeHandler) {
		if (camera != null && previewing) {
			previewCallback.previewHandler = decodeHandler;
			previewCallback.previewMessage = R.id.decode;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public final synchronized void turnOffTorch() {
		if (CameraConfigurationHelper.getTorchState(camera) && camera != null) {
			CameraConfigurationHelper.setTorch(false, camera);
		}
	}

	/**
	 * Returns the clockwise rotation that makes the preview upright for the current display
	 * rotation. Back camera with sensor 90 and display at 90: (90-90+360)%360 = 0. Front camera
	 * with sensor 270 and display at 0: 270, then mirrored to (360-270)%360 = 90.
	 */
	public final int getCameraDisplayOrientation() {
		int degrees = 0, rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Calculates a square framing rect centered on the screen, with a side equal to the
	 * shorter screen dimension.
	 *
	 * @return The rectangle in window coordinates, or null before the camera and screen size are known.
	 */
	public final synchronized Rect getFramingRect() {

		if (camera == null || screenResolution == null) {
			// Called early, before init even finished
			return null;
		}
		// The side is the shorter screen dimension. For 1080x1920 that gives width 1080,
		// leftOffset 0 and topOffset 420, so the rect is (0,420,1080,1500).
		int width = screenResolution.x < screenResolution.y ? screenResolution.x : screenResolution.y;
		int leftOffset = (screenResolution.x - width) / 2;
		int topOffset = (screenResolution.y - width) / 2;
		framingRect.set(leftOffset, topOffset, leftOffset + width, topOffset + width);
		return framingRect;
	}

	/**
	 * Like {@link #getFramingRect} but coordinates are in terms of the preview frame,
	 * not UI / screen.
	 */
	public final synchronized Rect getFramingRectInPreview() {
		if (framingRectInPreview == null || framingRectInPreview.height() == 0 || framingRectInPreview.width() == 0) {
			// The empty rect is created before the early returns, so a failed attempt leaves it
			// empty and the next call tries again.
			framingRectInPreview = new Rect();
			Rect rect = getFramingRect();
			if (rect == null) {
				return null;
			}
			Point cameraResolution = configManager.cameraResolution;
			if (cameraResolution == null) {
				// Called early, before init even finished
				return null;
			}
			// With a 90 or 270 rotation the camera's width and height are swapped so they line up
			// with the screen's axes.
			int width = cameraResolution.x, height = cameraResolution.y, orientation = getCameraDisplayOrientation();
			if (orientation == 90 || orientation == 270) {
				width = cameraResolution.y;
				height = cameraResolution.x;
			}
			// Each edge is scaled by the preview-to-screen ratio on its axis. Screen 1080x1920,
			// camera 1280x720, orientation 90: width 720 and height 1280, so (0,420,1080,1500)
			// becomes (0,280,720,1000).
			framingRectInPreview.set(rect.left * width / screenResolution.x, rect.top * height / screenResolution.y, rect.right * width / screenResolution.x,
					rect.bottom * height / screenResolution.y);
		}
		return framingRectInPreview;
	}

	/**
	 * Not synchronized. If a camera is already open it is reused, but the resolution, parameters
	 * and preview start are run again. With no cameras the method returns before any preview work.
	 */
	public final void openDriver() {
		Camera theCamera = this.camera;
		if (theCamera == null) {
			int cameraId;
			if (Camera.getNumberOfCameras() == 0) {
				cameraId = -1;
			} else {
				for (cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
						break;
				}
				// The loop reaches the camera count only when no back-facing camera exists; camera
				// 0 is used then.
				if (cameraId >= Camera.getNumberOfCameras())
					cameraId = 0; // default
			}
			if (cameraId < 0)
				theCamera = null;
			else {
				theCamera = Camera.open(cameraId);
				this.cameraId = cameraId;
			}
			if (theCamera == null)
				return; // fail
			// this.cameraId is assigned just above because getCameraDisplayOrientation reads the
			// field.
			theCamera.setDisplayOrientation(getCameraDisplayOrientation());
			this.camera = theCamera;
		}

		// Choose the camera resolution from the screen size and the supported preview sizes
		Camera.Parameters parameters = theCamera.getParameters();
		Display display = ((WindowManager) configManager.context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// The screen is forced into landscape terms, because preview sizes are compared long side
		// against short side below.
		if (screenWidth < screenHeight) {
			Log.i("CameraConfiguration", "Display reports portrait orientation; assuming this is incorrect");
			int swap = screenWidth;
			screenWidth = screenHeight;
			screenHeight = swap;
		}
		Point screenSize = new Point(screenWidth, screenHeight);
		Log.i("CameraConfiguration", "Screen resolution: " + screenSize);

		List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		Point bestSize;
		if (supportedPreviewSizes == null) {
			Log.w("CameraConfiguration", "Device returned no supported preview sizes; using default");
			Camera.Size defaultSize = parameters.getPreviewSize();
			bestSize = new Point(defaultSize.width, defaultSize.height);
		} else {
			List<Camera.Size> sortedSizes = new ArrayList<>(supportedPreviewSizes);
			// Order matters. The first exact match wins, and among equal ratio differences the
			// earlier size is kept, because the test below is a strict less-than.
			Collections.sort(sortedSizes, new PreviewSizeComparator());
			if (Log.isLoggable("CameraConfiguration", Log.INFO)) {
				StringBuilder sizesText = new StringBuilder();
				for (Camera.Size size : sortedSizes) {
					sizesText.append(size.width).append('x').append(size.height).append(' ');
				}
				Log.i("CameraConfiguration", "Supported preview sizes: " + sizesText);
			}

			float screenRatio = (float) screenSize.x / screenSize.y;
			float bestRatioDifference = Float.POSITIVE_INFINITY;
			boolean exactMatch = false;
			bestSize = null;
			for (Camera.Size size : sortedSizes) {
				int sizeWidth = size.width;
				int sizeHeight = size.height;
				int pixels = sizeWidth * sizeHeight;
				// Sizes outside this pixel-count range are never chosen.
				if (pixels < 163840 || pixels > 2621440) {
					continue;
				}
				// Compare in landscape terms
				boolean portrait = sizeWidth < sizeHeight;
				int longSide = portrait ? sizeHeight : sizeWidth;
				int shortSide = portrait ? sizeWidth : sizeHeight;
				if (longSide == screenSize.x && shortSide == screenSize.y) {
					bestSize = new Point(sizeWidth, sizeHeight);
					Log.i("CameraConfiguration", "Found preview size exactly matching screen size: " + bestSize);
					exactMatch = true;
					break;
				}
				// Screen 1920x1080 has a ratio of about 1.778. A 1280x720 size differs by 0 and a
				// 640x480 size by about 0.444, so the 1280x720 size wins.
				float ratioDifference = Math.abs((float) longSide / shortSide - screenRatio);
				if (ratioDifference < bestRatioDifference) {
					bestSize = new Point(sizeWidth, sizeHeight);
					bestRatioDifference = ratioDifference;
				}
			}
			if (!exactMatch) {
				// Every size was filtered out, so the camera's current preview size is used.
				if (bestSize == null) {
					Camera.Size defaultSize = parameters.getPreviewSize();
					bestSize = new Point(defaultSize.width, defaultSize.height);
					Log.i("CameraConfiguration", "No suitable preview sizes, using default: " + bestSize);
				}
				Log.i("CameraConfiguration", "Found best approximate preview size: " + bestSize);
			}
		}
		configManager.cameraResolution = bestSize;
		Log.i("CameraConfiguration", "Camera resolution: " + configManager.cameraResolution);

		// Keep the current parameters so they can be restored if configuring fails
		Camera.Parameters savedParameters = theCamera.getParameters();
		// The flattened string is a snapshot taken before the desired settings are applied. If
		// applying them throws, the snapshot is restored and the call is tried again with true. A
		// second failure is ignored, and preview still starts.
		String flattenedParameters = savedParameters == null ? null : savedParameters.flatten();
		try {
			configManager.setDesiredCameraParameters(false, theCamera);
		} catch (RuntimeException re) {
			if (flattenedParameters != null) {
				Camera.Parameters restoredParameters = theCamera.getParameters();
				restoredParameters.unflatten(flattenedParameters);
				try {
					theCamera.setParameters(restoredParameters);
					configManager.setDesiredCameraParameters(true, theCamera);
				} catch (RuntimeException ignored) {
				}
			}
		}
		// A new autofocus helper is made for each open; closeDriver stops it.
		autoFocusManager = new AutoFocusHelper(theCamera);
		startPreview();
		// The handler, if one exists, gets a restart message with no delay so decoding can resume
		// on the new preview.
		if (handler != null)
			handler.sendEmptyMessageDelayed(R.id.restart_preview, 0);
	}

	/**
	 * Adds the preview surface to the layout and tells the camera to start drawing preview frames.
	 */
	private synchronized void startPreview() {
		// The previewing flag stops preview from being started twice. The surface is added once and
		// kept across closeDriver; a reopened camera is attached to it.
		if (camera != null && !previewing) {
			// The holder already exists, so its creation callback will not fire again; it is
			// called here directly to attach the reopened camera.
			if (surfaceView != null) {
				surfaceCreated(surfaceView.getHolder());
			} else {
				surfaceView = new SurfaceView(activity);
				SurfaceHolder holder = surfaceView.getHolder();
				holder.addCallback(this);
				// On older Android versions camera preview needs push buffers; newer versions
				// ignore this setting.
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				FrameLayout.LayoutParams surfaceLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				surfaceLayoutParams.gravity = Gravity.CENTER;
				FrameLayout mainLayout = activity.findViewById(R.id.main_layout);
				// Index 0 puts the surface under every other child of main_layout, so overlays
				// draw on top of the preview.
				mainLayout.addView(surfaceView, 0, surfaceLayoutParams);
			}
			// For a new surface the camera gets its display later, when the holder reports
			// surfaceCreated.
			camera.startPreview();
			previewing = true;
		}
	}

	/**
	 * Runs on every surface change but does nothing unless the measured screen size differs from
	 * the last one. In multi-window mode the gap between the visible frame and the content view is
	 * added to the height.
	 */
	public final void adjustSurfaceLayout() {
		int statusBarHeight = 0;
		if (CaptureActivity.isInMultiWindowMode(activity)) {
			// Gap between the visible window frame and the content view
			Rect rectWindow = new Rect();
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectWindow);
			statusBarHeight = rectWindow.top;
			View view = window.findViewById(Window.ID_ANDROID_CONTENT);
			int topMargin = view.getTop();
			statusBarHeight = Math.abs(topMargin - statusBarHeight);
		}

		DisplayMetrics dm = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		int width = dm.widthPixels, height = dm.heightPixels + statusBarHeight;
		if (screenResolution == null || width != screenResolution.x || height != screenResolution.y) {
			screenResolution = new Point(width, height);

			// The camera choice from openDriver is repeated here. With no camera, 90 degrees is
			// assumed.
			int cameraId;
			if (Camera.getNumberOfCameras() == 0) {
				cameraId = -1;
			} else {
				for (cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
						break;
				}
				if (cameraId >= Camera.getNumberOfCameras())
					cameraId = 0; // default
			}
			if (cameraId < 0)
				displayOrientation = 90;
			else {
				this.cameraId = cameraId;
				displayOrientation = getCameraDisplayOrientation();
			}
			try {
				camera.setDisplayOrientation(displayOrientation);
			} catch (RuntimeException e) { // the camera may be missing or already released
			}

			// Scale the surface so the preview keeps the camera's aspect ratio while covering the screen
			Point cameraResolution = configManager.cameraResolution;
			// configManager.cameraResolution must already be set by openDriver, or this
			// dereference fails.
			float previewWidth = cameraResolution.x, previewHeight = cameraResolution.y;
			float screenWidth = width, screenHeight = height;
			float previewRatio = previewWidth / previewHeight;
			int newWidth = width, newHeight = height;
			// The surface is enlarged on one axis so the preview covers the screen; the overflow
			// is centered and cropped. Orientation 90, screen 1080x1920, camera 1280x960: ratio
			// 1.333 is below 1.778, so newWidth = 960/1280*1920 = 1440.
			if (displayOrientation == 90 || displayOrientation == 270) {
				// preview is rotated against the screen, so compare with the transposed screen ratio
				if (previewRatio > screenHeight / screenWidth) {
					newHeight = (int) (screenWidth * previewRatio);
				} else {
					newWidth = (int) (previewHeight / previewWidth * screenHeight);
				}
			} else {
				// Landscape screen 1920x1080 with a 1440x1080 preview: 1.333 is below 1.778, so
				// newHeight = 1080/1440*1920 = 1440.
				if (previewRatio > screenWidth / screenHeight) {
					newWidth = (int) (screenHeight * previewRatio);
				} else {
					newHeight = (int) (previewHeight / previewWidth * screenWidth);
				}
			}

			// The surface is relaid out and the status view resized only when the computed size
			// actually changes.
			if (surfaceWidth != newWidth || surfaceHeight != newHeight) {
				FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)surfaceView.getLayoutParams();
				mParams.gravity = Gravity.CENTER;
				mParams.width = newWidth;
				surfaceWidth = newWidth;
				mParams.height = newHeight;
				surfaceHeight = newHeight;
				surfaceView.setLayoutParams(mParams);
				surfaceView.requestLayout();

				synchronized (this) {
					// Setting the cache to null forces a full recompute below. That recompute also
					// refreshes framingRect, which the height calculation reads next. While the camera
					// is closed there is no rect, and the hint keeps its size.
					framingRectInPreview = null;
					if (getFramingRectInPreview() == null)
						return;
					final Rect rect = framingRect;

					// The margins depend on which axis is short: the wide 70 dp margins go on the
					// sides in landscape and above the view in portrait.
					final boolean isPortraitMode = activity.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							|| activity.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activity.statusView.getLayoutParams();
					if (isPortraitMode) {
						layoutParams.leftMargin = layoutParams.rightMargin = Math.round(activity.getResources().getDisplayMetrics().density * 5);
						layoutParams.topMargin = Math.round(activity.getResources().getDisplayMetrics().density * 70);
					} else {
						layoutParams.leftMargin = layoutParams.rightMargin = Math.round(activity.getResources().getDisplayMetrics().density * 70);
						layoutParams.topMargin = Math.round(activity.getResources().getDisplayMetrics().density * 5);
					}

					// The status view fills the space from its top margin down to the top of the
					// scan square. Portrait at density 3 with rect.top 420 and no bottom margin:
					// 420 - 210 = 210 pixels.
					layoutParams.height = rect.top - layoutParams.topMargin - layoutParams.bottomMargin;
					activity.statusView.setLayoutParams(layoutParams);
					activity.statusView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * A surface resize, or the first size after creation, recomputes the layout.
	 */
	@Override
	public final void surfaceChanged(SurfaceHolder sh, int fmt, int w, int h) {
		adjustSurfaceLayout();
	}

	/**
	 * Links the camera to the surface. If this throws IOException, only the stack trace is
	 * printed, and preview has no display.
	 */
	@Override
	public final void surfaceCreated(SurfaceHolder sh) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(sh);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * The camera is not released here; closeDriver does that, and the surface is reused.
	 */
	@Override
	public final void surfaceDestroyed(SurfaceHolder src) {
	}
}
