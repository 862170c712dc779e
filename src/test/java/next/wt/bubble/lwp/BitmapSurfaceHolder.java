/*
 * Gives an engine a SurfaceHolder whose every lockCanvas returns a new Canvas over the one frame
 * bitmap, so tests can read drawn pixels from frame and count finished frames in posted. The other
 * holder calls do nothing.
 */
package next.wt.bubble.lwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The host's part: a surface whose canvas draws into a bitmap. */
class BitmapSurfaceHolder implements SurfaceHolder {
	final Bitmap frame;
	/**
	 * Set by the test only around onSurfaceCreated, so isCreating answers true during creation as
	 * a host's holder does.
	 */
	boolean creating;
	/**
	 * Volatile because the engine's drawing thread increments it while the test thread reads it.
	 */
	volatile int posted;

	BitmapSurfaceHolder(int width, int height) {
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override public Canvas lockCanvas() { return new Canvas(frame); }
	@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	@Override public void unlockCanvasAndPost(Canvas canvas) { posted++; }
	@Override public boolean isCreating() { return creating; }
	@Override public Rect getSurfaceFrame() { return new Rect(0, 0, frame.getWidth(), frame.getHeight()); }
	@Override public Surface getSurface() { return null; }
	@Override public void addCallback(Callback callback) { }
	@Override public void removeCallback(Callback callback) { }
	@Override public void setType(int type) { }
	@Override public void setFixedSize(int width, int height) { }
	@Override public void setSizeFromLayout() { }
	@Override public void setFormat(int format) { }
	@Override public void setKeepScreenOn(boolean screenOn) { }
}
