/*
 * Keeps one decoded Bitmap per drawable resource id for the whole process: getInstance builds the
 * single manager on its first call, and getBitmap decodes each id once and returns that same
 * object on every later call.
 */
package next.wt.bubble.lwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

/** Decodes each bubble drawable once and keeps it, so all bubbles of one kind share a bitmap. */
public class NextBitmapManager {
	private static NextBitmapManager sInstance;

	private final Context mContext;
	private final SparseArray<Bitmap> mBitmaps = new SparseArray<Bitmap>();

	private NextBitmapManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized NextBitmapManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NextBitmapManager(context);
		}
		return sInstance;
	}

	/**
	 * Synchronized, so two threads asking for the same new id cannot both decode it and store two
	 * different bitmaps.
	 */
	public synchronized Bitmap getBitmap(int resId) {
		Bitmap bitmap = mBitmaps.get(resId);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
			mBitmaps.put(resId, bitmap);
		}
		return bitmap;
	}
}
