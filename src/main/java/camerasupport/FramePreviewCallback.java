/*
 * A one-shot bridge from the camera's preview callback to a Handler. A caller arms it by setting
 * previewHandler and previewMessage, and the next frame is posted with the width in arg1 and the
 * height in arg2.
 */
package camerasupport;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

import com.google.zxing.client.android.oldcamera.CameraManager;

/** Hands one preview frame, with the camera resolution, to previewHandler as message previewMessage. */
public final class FramePreviewCallback implements Camera.PreviewCallback {
	private final CameraConfigurationHelper configManager;
	public Handler previewHandler;
	public int previewMessage;

	public FramePreviewCallback(CameraConfigurationHelper configManager, CameraManager cameraManager) {
		this.configManager = configManager;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Handler handler = previewHandler;
		if (handler != null) {
			Point resolution = configManager.cameraResolution;
			handler.obtainMessage(previewMessage, resolution.x, resolution.y, data).sendToTarget();
			// Clearing the handler disarms the callback, so later frames are dropped until someone
			// arms it again.
			previewHandler = null;
		}
	}
}
