/*
 * Keeps a repeating focus loop on the main looper. Construction posts the first autoFocus, each
 * callback schedules the next pass, and stop ends the loop. All three entry points synchronize on
 * the helper, so active is read and cleared under one lock.
 */
package camerasupport;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps an auto or macro focus camera focusing: a new focus pass starts two seconds after each one
 * ends, until stop().
 */
public final class AutoFocusHelper implements Camera.AutoFocusCallback, Runnable {
	private final Camera camera;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean active;

	public AutoFocusHelper(Camera camera) {
		this.camera = camera;
		String focusMode = camera.getParameters().getFocusMode();
		// Any other focus mode, such as fixed or continuous, leaves active false, and then the
		// helper does nothing at all.
		active = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
		// Posted, because autofocus needs the preview that openDriver starts after creating this helper.
		if (active)
			handler.post(this);
	}

	@Override
	public synchronized void run() {
		if (active)
			camera.autoFocus(this);
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera camera) {
		if (active)
			handler.postDelayed(this, 2000);
	}

	public synchronized void stop() {
		if (active) {
			active = false;
			handler.removeCallbacks(this);
			camera.cancelAutoFocus();
		}
	}
}
