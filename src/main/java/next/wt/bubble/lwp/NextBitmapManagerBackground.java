/*
 * Decodes a drawable resource and returns a copy scaled, with filtering, to exactly the given
 * width and height; nothing is kept, so each call decodes again.
 */
package next.wt.bubble.lwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Loads a background drawable scaled to the surface. */
public class NextBitmapManagerBackground {
	private final Context mContext;

	public NextBitmapManagerBackground(Context context) {
		mContext = context;
	}

	public Bitmap getBitmapBg(int resId, int width, int height) {
		Bitmap source = BitmapFactory.decodeResource(mContext.getResources(), resId);
		return Bitmap.createScaledBitmap(source, width, height, true);
	}
}
