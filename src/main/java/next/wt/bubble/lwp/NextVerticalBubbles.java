package next.wt.bubble.lwp;

import android.graphics.Bitmap;

/** A bubble that rises from the bottom edge. */
public class NextVerticalBubbles extends NextBubbleParent {
	public NextVerticalBubbles(Bitmap bitmap, int fps, int frames, String name) {
		super(bitmap, fps, frames, name);
		mDirectionY = -1;
	}
}
