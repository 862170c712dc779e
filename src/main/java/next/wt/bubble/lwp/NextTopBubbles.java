package next.wt.bubble.lwp;

import android.graphics.Bitmap;

/** A bubble that falls from the top edge. */
public class NextTopBubbles extends NextBubbleParent {
	public NextTopBubbles(Bitmap bitmap, int fps, int frames, String name) {
		super(bitmap, fps, frames, name);
		mDirectionY = 1;
	}
}
