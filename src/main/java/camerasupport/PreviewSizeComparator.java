/*
 * Sorts preview sizes by area, descending; equal areas compare as equal whatever their shape.
 */
package camerasupport;

import android.hardware.Camera;

import java.util.Comparator;

/** Orders preview sizes largest first, by pixel count. */
public final class PreviewSizeComparator implements Comparator<Camera.Size> {
	@Override
	public int compare(Camera.Size a, Camera.Size b) {
		return Integer.compare(b.width * b.height, a.width * a.height);
	}
}
