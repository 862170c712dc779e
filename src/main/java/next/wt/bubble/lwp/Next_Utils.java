package next.wt.bubble.lwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Builds, loads and saves the bubbles made from the user's own picture. */
public class Next_Utils {

	/**
	 * A new square bitmap: the picture cut to a circle and drawn inset over the bubble drawable
	 * that the wallpaper service picks for this colour and size, so the colour shows as a ring.
	 */
	public static Bitmap getFinalBubbleToFloat(Context context, Bitmap picture, String color, String size) {
		int side = Math.min(picture.getWidth(), picture.getHeight());
		int inset = side / 10;
		int resId = ((NextLiveWallpaperService) context).getResourceIdForBubble(color, size);
		Bitmap bubble = NextBitmapManager.getInstance(context).getBitmap(resId);
		Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bubble, null, new Rect(0, 0, side, side), paint);
		canvas.drawBitmap(cutToCircle(picture), null, new Rect(inset, inset, side - inset, side - inset), paint);
		return result;
	}

	/** The image at a file:// or content:// uri, cut to a circle, or null when it can't be read. */
	public static Bitmap getFinalBubbleForSave(String uri, Context context) {
		try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
			Bitmap picture = BitmapFactory.decodeStream(in);
			return picture == null ? null : cutToCircle(picture);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Writes the bitmap as a PNG into the files folder, under a new name starting with name,
	 * deletes the file at oldPath, and returns the new file's absolute path, or null on failure.
	 */
	public static String saveBitmap(Bitmap bitmap, String name, Context context, String oldPath) {
		File file = null;
		try {
			file = File.createTempFile(name, ".png", context.getFilesDir());
			try (FileOutputStream out = new FileOutputStream(file)) {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					throw new IOException("PNG encoding failed");
				}
			}
		} catch (IOException e) {
			if (file != null) {
				file.delete();
			}
			return null;
		}
		if (oldPath != null) {
			new File(oldPath).delete();
		}
		return file.getAbsolutePath();
	}

	/** The centre square of the picture, with everything outside its inscribed circle transparent. */
	private static Bitmap cutToCircle(Bitmap picture) {
		int side = Math.min(picture.getWidth(), picture.getHeight());
		int left = (picture.getWidth() - side) / 2, top = (picture.getHeight() - side) / 2;
		Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(picture, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
		return result;
	}
}
