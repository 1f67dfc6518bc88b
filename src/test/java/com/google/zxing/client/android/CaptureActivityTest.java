/*
 * Robolectric tests that drive CaptureActivity through its lifecycle on shadow cameras. They check
 * camera choice, preview size, settings, autofocus, torch, layout and the decode loop end to end.
 * start registers the cameras, grants the permission and plays the surface callbacks. chooseSize
 * reruns the configuration with new sizes, and frame pushes one NV21 frame through both loopers.
 */
package com.google.zxing.client.android;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.example.krtirp.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.oldcamera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CaptureActivityTest {
	ActivityController<CaptureActivity> controller;
	CaptureActivity activity;
	CameraManager manager;
	FrameLayout main;
	ShadowSurfaceView.FakeSurfaceHolder holder;

	/** A camera whose next setParameters calls fail, as some devices' do. */
	@Implements(Camera.class)
	public static class FailingCamera extends ShadowCamera {
		/**
		 * Static, so one count serves every FailingCamera. It goes down on every call, past zero:
		 * with 1, the first call throws and later calls pass, leaving it negative.
		 */
		static int failures;

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			if (failures-- > 0)
				throw new RuntimeException("setParameters failed");
			super.setParameters(parameters);
		}
	}

	/** Starts the screen with the given cameras (facing, orientation pairs), as a device would. */
	void start(int... cameras) {
		// Arguments come in facing and orientation pairs; the camera id is the pair's index, so
		// the first pair is camera 0.
		for (int i = 0; i < cameras.length; i += 2) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = cameras[i];
			info.orientation = cameras[i + 1];
			ShadowCamera.addCameraInfo(i / 2, info);
		}
		// The permission is granted before setup, so onResume opens the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		main = activity.findViewById(R.id.main_layout);
		// Without a camera, index 0 holds no SurfaceView, so the surface steps are skipped and
		// manager keeps its value from any earlier start.
		if (main.getChildAt(0) instanceof SurfaceView) {
			// The window system's part: the surface is created, then sized.
			holder = shadowOf((SurfaceView) main.getChildAt(0)).getFakeSurfaceHolder();
			// The first surface callback is taken to be the CameraManager.
			manager = (CameraManager) holder.getCallbacks().iterator().next();
			for (SurfaceHolder.Callback callback : holder.getCallbacks())
				callback.surfaceCreated(holder);
			// 1080x1920 is the configured screen: 360dp by 640dp at xxhdpi, which is 3x.
			holder.emitSurfaceChanged(PixelFormat.OPAQUE, 1080, 1920);
		}
	}

	/** Gives the open camera these preview sizes and runs openDriver's configuration again. */
	Point chooseSize(int... sizes) {
		// The supported size list starts afresh, so only the given sizes are offered.
		ShadowCamera.ShadowParameters parameters = shadowOf(manager.camera.getParameters());
		parameters.initSupportedPreviewSizes();
		for (int i = 0; i < sizes.length; i += 2)
			parameters.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		manager.openDriver();
		return manager.configManager.cameraResolution;
	}

	/** Hands one frame to the camera and runs the decode and the capture loop. */
	void frame(byte[] data) {
		shadowOf(manager.camera).invokePreviewCallback(data);
		// Idles every looper so the decode thread's message runs, then idles the main looper again
		// for the restart_preview reply it posts.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A 640x480 NV21 frame, white, with a QR code of the given text at its centre. */
	static byte[] qrFrame(String text) throws Exception {
		// NV21 takes 1.5 bytes per pixel: 640*480 = 307200 luminance bytes plus half as many
		// chroma bytes, 460800 in all.
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, (byte) 255);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 200; x++)
					if (code.get(x, y))
						data[(140 + y) * 640 + 220 + x] = 0;
		}
		return data;
	}

	@Test
	public void scanShowsDecodedText() throws Exception {
		start(CAMERA_FACING_BACK, 90);
		String hint = activity.statusView.getText().toString();
		frame(qrFrame(null));
		assertEquals(hint, activity.statusView.getText().toString());
		frame(qrFrame("krtirp-42"));
		assertEquals("krtirp-42", activity.statusView.getText().toString());
	}

	@Test
	public void resumeOpensFirstBackCameraAndStartsPreview() {
		start(CAMERA_FACING_FRONT, 270, CAMERA_FACING_BACK, 90);
		// Camera 1, the back one, is opened even though the front camera has the lower id.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(90, shadowOf(manager.camera).getDisplayOrientation());
		assertSame(manager.surfaceView, main.getChildAt(0));
		assertSame(holder, shadowOf(manager.camera).getPreviewDisplay());
		assertTrue(shadowOf(manager.camera).isPreviewing());
		assertTrue(shadowOf(manager.camera).hasRequestedAutoFocus());
		// restart_preview reached the CaptureHandler, which asked for a frame
		assertNotNull(manager.previewCallback.previewHandler);
	}

	@Test
	public void withoutBackCameraTakesCameraZeroAndWithoutCameraOpensNothing() {
		// With no cameras the layout keeps its single child and nothing is opened.
		start();
		assertEquals(1, main.getChildCount());
		controller.pause(); // turnOffTorch and closeDriver without a camera
		start(CAMERA_FACING_FRONT, 270);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(manager.camera).isPreviewing());
	}

	@Test
	public void previewSizeMatchesScreenElseClosestRatioElseDefault() {
		start(CAMERA_FACING_BACK, 90);
		// Offered only 320x240 and 4000x3000, the result is 640x480, a size not in the list. Next,
		// 16:9 1280x720, the ratio of the 1080x1920 screen, beats the larger 4000x3000. Last, an
		// exact screen match beats 2048x1152.
		assertEquals(new Point(640, 480), chooseSize(320, 240, 4000, 3000));
		assertEquals(new Point(1280, 720), chooseSize(800, 600, 960, 540, 1280, 720, 4000, 3000));
		assertEquals(new Point(1080, 1920), chooseSize(2048, 1152, 1080, 1920));
	}

	@Test
	@Config(shadows = FailingCamera.class)
	public void settingsAreAppliedAndOnFailureRestoredThenSafeMode() {
		start(CAMERA_FACING_BACK, 90);
		Camera.Parameters parameters = manager.camera.getParameters();
		// The camera starts in fixed with auto supported, so the auto read below can only come
		// from setDesiredCameraParameters.
		shadowOf(parameters).setSupportedFocusModes("fixed", "auto");
		parameters.setFocusMode("fixed");
		chooseSize(1920, 1080);
		assertEquals("auto", manager.camera.getParameters().getFocusMode());
		assertEquals(1920, manager.camera.getParameters().getPreviewSize().width);

		manager.camera.getParameters().setFocusMode("fixed");
		// With one failed setParameters, the next try is in safe mode: the focus stays fixed, yet
		// the preview size still becomes 1280.
		FailingCamera.failures = 1;
		chooseSize(1280, 720);
		assertEquals("fixed", manager.camera.getParameters().getFocusMode());
		assertEquals(1280, manager.camera.getParameters().getPreviewSize().width);
	}

	@Test
	public void autofocusRepeatsWhileOpenAndStopsOnClose() {
		start(CAMERA_FACING_BACK, 90);
		ShadowCamera camera = shadowOf(manager.camera);
		// Ending a pass clears the shadow's request flag; the next pass is only posted, 2000 ms
		// later.
		camera.invokeAutoFocusCallback(true, manager.camera);
		assertFalse(camera.hasRequestedAutoFocus());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(camera.hasRequestedAutoFocus());
		controller.pause();
		assertFalse(camera.hasRequestedAutoFocus());
	}

	@Test
	public void pauseClosesCameraAndResumePreviewsAgain() throws Exception {
		start(CAMERA_FACING_BACK, 90);
		Camera first = manager.camera;
		first.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		controller.pause();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, first.getParameters().getFlashMode());
		assertTrue(shadowOf(first).isReleased());
		// A closed driver has no framing rect, which DecodeHandler answers with a null result.
		assertNull(manager.getFramingRectInPreview());
		// Resized while closed: the hint keeps its height, and a close before the next frame works
		shadowOf(activity).setInMultiWindowMode(true);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 1080, 1920);
		// The hint keeps the same 210 height as in the full-screen layout, even in multi-window
		// mode while the camera is closed.
		assertEquals(210, activity.statusView.getLayoutParams().height);
		// A resume followed straight away by a pause closes the camera again before any frame
		// arrives.
		controller.resume().pause();

		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(manager.camera).isPreviewing());
		assertSame(holder, shadowOf(manager.camera).getPreviewDisplay());
		// Two children, as after the first open, so reopening added no further view.
		assertEquals(2, main.getChildCount());
		frame(qrFrame("again"));
		assertEquals("again", activity.statusView.getText().toString());
	}

	@Test
	public void displayOrientationAtEachRotation() {
		start(CAMERA_FACING_FRONT, 270, CAMERA_FACING_BACK, 0);
		// Back sensor at 0: (0 - 90*rotation + 360) % 360. Front sensor at 270 is mirrored: at
		// rotation 1, (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
		int[] back = { 0, 270, 180, 90 }, front = { 90, 0, 270, 180 };
		for (int rotation = 0; rotation < 4; rotation++) {
			shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
			// cameraId is set directly, so both cameras' orientations are computed without
			// reopening.
			manager.cameraId = 1;
			assertEquals(back[rotation], manager.getCameraDisplayOrientation());
			manager.cameraId = 0;
			assertEquals(front[rotation], manager.getCameraDisplayOrientation());
		}
	}

	@Test
	public void framingRectIsCentredSquareMappedIntoPreview() {
		start(CAMERA_FACING_BACK, 90);
		// The square is as wide as the 1080 screen and centred in its height: (1920 - 1080) / 2 =
		// 420 from the top.
		assertEquals(new Rect(0, 420, 1080, 1500), manager.getFramingRect());
		assertEquals(new Rect(0, 140, 480, 500), manager.getFramingRectInPreview());
		start(CAMERA_FACING_BACK, 0);
		assertEquals(new Rect(0, 105, 640, 375), manager.getFramingRectInPreview());
	}

	@Test
	public void surfaceChangeCoversScreenAndPlacesHintAboveSquare() {
		start(CAMERA_FACING_BACK, 90);
		// 1440 = 1920 * 3 / 4: the 4:3 preview, turned, at full screen height, so it is wider than
		// the 1080 screen.
		assertEquals(1440, manager.surfaceView.getLayoutParams().width);
		assertEquals(1920, manager.surfaceView.getLayoutParams().height);
		FrameLayout.LayoutParams hint = (FrameLayout.LayoutParams) activity.statusView.getLayoutParams();
		assertEquals(15, hint.leftMargin);
		// The hint spans 210 to 420, ending where the square starts at 420.
		assertEquals(210, hint.topMargin);
		assertEquals(210, hint.height);
		assertEquals(View.VISIBLE, activity.statusView.getVisibility());

		activity.statusView.setVisibility(View.GONE);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 1080, 1920);
		// A hidden hint stays hidden across a surface change, but in multi-window mode it is shown
		// again.
		assertEquals(View.GONE, activity.statusView.getVisibility());
		shadowOf(activity).setInMultiWindowMode(true);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 1080, 1920);
		// 168: the action bar's height, between the visible frame's top and the content's
		assertEquals(new Point(1080, 1920 + 168), manager.screenResolution);
		assertEquals(View.VISIBLE, activity.statusView.getVisibility());

		start(CAMERA_FACING_BACK, 0); // preview not turned against the screen
		// 2560 = 1920 * 4 / 3: the unturned 4:3 preview at full height.
		assertEquals(2560, manager.surfaceView.getLayoutParams().width);
		assertEquals(1920, manager.surfaceView.getLayoutParams().height);
	}

	@Test
	public void landscapeTakesLandscapeMargins() {
		RuntimeEnvironment.setQualifiers("+land");
		start(CAMERA_FACING_BACK, 90);
		FrameLayout.LayoutParams hint = (FrameLayout.LayoutParams) activity.statusView.getLayoutParams();
		// Landscape swaps the portrait margins: 210 on the left and 15 on top.
		assertEquals(210, hint.leftMargin);
		assertEquals(15, hint.topMargin);
	}
}
