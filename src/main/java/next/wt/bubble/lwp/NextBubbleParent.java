package next.wt.bubble.lwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Random;

/**
 * A floating bubble. It enters just outside one edge of the surface and moves straight across;
 * subclasses only set that direction (mDirectionX, mDirectionY: -1, 0 or 1). The bitmap may hold
 * several frames side by side, shown at fps frames a second. The name is the caller's tag only.
 */
public abstract class NextBubbleParent {
	/** Added to every bubble's own speed, in pixels per 1/30 s. Set from "velocitybubble" / 4. */
	public static int speedOfBubble = 2;

	private static final float FRAME_MILLIS = 1000f / 30;
	private static final Random RANDOM = new Random();

	protected int mDirectionX, mDirectionY;
	private final Bitmap mBitmap;
	private final int mFps, mFrames, mFrameWidth, mFrameHeight;
	private final float mSpeed = 1 + RANDOM.nextFloat() * 2;
	private final Rect mSource = new Rect(), mDestination = new Rect();
	private float mX, mY;
	private int mSurfaceWidth, mSurfaceHeight;
	private boolean mPlaced;
	private long mLastTime;

	public NextBubbleParent(Bitmap bitmap, int fps, int frames, String name) {
		mBitmap = bitmap;
		mFps = fps;
		mFrames = frames;
		mFrameWidth = bitmap.getWidth() / frames;
		mFrameHeight = bitmap.getHeight();
	}

	/** Moves by the time passed since the last call, then draws; a bubble not yet placed is not drawn. */
	public void render(Canvas canvas, long currentTime) {
		if (!mPlaced) {
			return;
		}
		if (mLastTime != 0) {
			float step = (mSpeed + speedOfBubble) * (currentTime - mLastTime) / FRAME_MILLIS;
			mX += mDirectionX * step;
			mY += mDirectionY * step;
		}
		mLastTime = currentTime;
		int frame = (int) (currentTime * mFps / 1000 % mFrames);
		mSource.set(frame * mFrameWidth, 0, (frame + 1) * mFrameWidth, mFrameHeight);
		mDestination.set((int) mX, (int) mY, (int) mX + mFrameWidth, (int) mY + mFrameHeight);
		canvas.drawBitmap(mBitmap, mSource, mDestination, null);
	}

	/** Remembers the surface and places the bubble just outside its entry edge, at a random spot along it. */
	public void resetSwimmingObject(float offset, int width, int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		if (mDirectionX != 0) {
			mX = mDirectionX > 0 ? -mFrameWidth : width;
			mY = offset + RANDOM.nextInt(Math.max(1, height - mFrameHeight));
		} else {
			mY = mDirectionY > 0 ? -mFrameHeight : height;
			mX = offset + RANDOM.nextInt(Math.max(1, width - mFrameWidth));
		}
		mPlaced = true;
		mLastTime = 0;
	}

	/** Resets a bubble that has wholly left past its far edge, or that was never placed. */
	public void resetSwimmingObjectIfNeeded(float offset, int width, int height) {
		boolean left = mDirectionX > 0 && mX > mSurfaceWidth || mDirectionX < 0 && mX + mFrameWidth < 0
				|| mDirectionY > 0 && mY > mSurfaceHeight || mDirectionY < 0 && mY + mFrameHeight < 0;
		if (!mPlaced || left) {
			resetSwimmingObject(offset, width, height);
		}
	}

	/** A touch inside the bubble bursts it: it starts again from its entry edge. */
	public void onTouchEvent(MotionEvent event, NextBubbleParent bubble) {
		float x = event.getX(), y = event.getY();
		if (bubble.mPlaced && x >= bubble.mX && x < bubble.mX + bubble.mFrameWidth && y >= bubble.mY
				&& y < bubble.mY + bubble.mFrameHeight) {
			bubble.resetSwimmingObject(0.0F, bubble.mSurfaceWidth, bubble.mSurfaceHeight);
		}
	}
}
