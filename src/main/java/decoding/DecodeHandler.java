/*
 * The background half of the scan loop. Each decode message gets exactly one restart_preview
 * reply, even when the rect is missing or no code is found. That one reply is what keeps the loop
 * running.
 */
package decoding;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.krtirp.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * Decodes preview frames off the main thread. On R.id.decode (NV21 bytes, width, height) it looks
 * for a barcode inside the framing rect and sends R.id.restart_preview, with the text or null, to
 * the CaptureHandler.
 */
public final class DecodeHandler extends Handler {
	private final CameraDriver driver;
	private final Handler captureHandler;

	public DecodeHandler(Looper looper, CameraDriver driver, Handler captureHandler) {
		super(looper);
		this.driver = driver;
		this.captureHandler = captureHandler;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what != R.id.decode)
			return;
		byte[] data = (byte[]) message.obj;
		// arg1 and arg2 give the frame's size as the camera delivers it, before any turn.
		int width = message.arg1, height = message.arg2, orientation = driver.getCameraDisplayOrientation();
		Rect rect = driver.getFramingRectInPreview();
		String text = null;
		if (rect != null) {
			// The rect is in the coordinates of the frame as shown, so the luminance plane is turned
			// clockwise the way the display turns the preview. At 0 the frame is read as it came.
			byte[] turned = data;
			if (orientation != 0) {
				// Only the luminance plane, the first width times height bytes, is copied. The
				// NV21 chroma bytes after it are dropped, since the reader uses luminance only.
				turned = new byte[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						// Worked case at 90 with width 4 and height 2: row 0, col 0 goes to index
						// 0*2 + 2 - 1 - 0 = 1. That is the top right of the turned image, which is
						// 2 wide.
						int target = orientation == 90 ? col * height + height - 1 - row
								: orientation == 180 ? (height - 1 - row) * width + width - 1 - col
								: (width - 1 - col) * height + row;
						turned[target] = data[row * width + col];
					}
				}
			}
			// At 90 or 270 the turned image is height wide and width tall, so the sizes swap
			// before building the luminance source.
			if (orientation == 90 || orientation == 270) {
				int swap = width;
				width = height;
				height = swap;
			}
			try {
				text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(turned,
						width, height, rect.left, rect.top, rect.width(), rect.height(), false)))).getText();
			} catch (ReaderException e) {
				// no barcode in this frame
			}
		}
		captureHandler.obtainMessage(R.id.restart_preview, text).sendToTarget();
	}
}
