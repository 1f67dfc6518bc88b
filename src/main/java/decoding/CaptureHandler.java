/*
 * The main-thread half of the scan loop. It owns the DecodeHandler and hands it to
 * requestPreviewFrame, so each decode reply leads to exactly one new frame request.
 */
package decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.krtirp.R;
import com.google.zxing.client.android.CaptureActivity;

/**
 * Runs the scan loop on the main thread: on R.id.restart_preview it shows the decoded text that the
 * message may carry, then asks the driver for the next frame.
 */
public final class CaptureHandler extends Handler {
	private final CaptureActivity activity;
	private final CameraDriver driver;
	private final DecodeHandler decodeHandler;

	public CaptureHandler(CaptureActivity activity, CameraDriver driver, Looper decodeLooper) {
		super(Looper.getMainLooper());
		this.activity = activity;
		this.driver = driver;
		decodeHandler = new DecodeHandler(decodeLooper, driver, this);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			// A null obj means no barcode was found, so the previous text or the hint stays on
			// screen.
			if (message.obj != null)
				activity.statusView.setText((String) message.obj);
			driver.requestPreviewFrame(decodeHandler);
		}
	}
}
