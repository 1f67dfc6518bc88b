/*
 * Camera operations used by the activity and both handlers; CameraManager implements them.
 */
package decoding;

import android.graphics.Rect;

/** The camera driver as the activity and the decoding handlers call it. */
public interface CameraDriver {
	void openDriver();

	void closeDriver();

	void turnOffTorch();

	void requestPreviewFrame(DecodeHandler decodeHandler);

	Rect getFramingRectInPreview();

	int getCameraDisplayOrientation();
}
