package next.wt.bubble.lwp;

import android.graphics.Bitmap;

/** A bubble that moves right from the left edge. */
public class NextLeftBubbles extends NextBubbleParent {
	public NextLeftBubbles(Bitmap bitmap, int fps, int frames, String name) {
		super(bitmap, fps, frames, name);
		mDirectionX = 1;
	}
}
