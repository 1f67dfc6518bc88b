/*
 * Applies camera settings: the preview size chosen elsewhere, the auto focus mode, and the torch
 * flash mode. The static torch methods read or write the flash mode through the camera's
 * Parameters and setParameters.
 */
package camerasupport;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.client.android.CaptureActivity;

import java.util.List;

/** Holds the chosen camera resolution and puts the settings on the camera. */
public final class CameraConfigurationHelper {
	public final Context context;
	/** The preview size that CameraManager.openDriver chose. */
	public Point cameraResolution;

	public CameraConfigurationHelper(int flags, CaptureActivity activity) {
		context = activity;
	}

	/**
	 * Puts cameraResolution as the preview size and, unless in safe mode, the auto focus mode where
	 * the camera supports it.
	 */
	public void setDesiredCameraParameters(boolean safeMode, Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		if (!safeMode) {
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		// cameraResolution must be set before this call, or reading its x throws.
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		camera.setParameters(parameters);
	}

	public static boolean getTorchState(Camera camera) {
		// A null camera counts as torch off instead of throwing.
		return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	public static void setTorch(boolean on, Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		// Turning the torch off always writes FLASH_MODE_OFF, not whatever mode the camera had
		// before the torch.
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}
}
