package next.wt.bubble.lwp;

import android.graphics.Bitmap;

/** A bubble that moves left from the right edge. */
public class NextRightBubbles extends NextBubbleParent {
	public NextRightBubbles(Bitmap bitmap, int fps, int frames, String name) {
		super(bitmap, fps, frames, name);
		mDirectionX = -1;
	}
}
