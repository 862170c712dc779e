/*
 * Drives the wallpaper engine through the host's lifecycle callbacks against an in-memory 480x800
 * bitmap holder, then saves the holder's frame and prints its posted counter.
 */
package next.wt.bubble.lwp;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does the host's part for the wallpaper (as Android would) and writes its last frame
 * to target/preview.png, then opens the settings screen as the wallpaper picker does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPreview {
	@Test
	public void run() throws Exception {
		NextLiveWallpaperService service = Robolectric.setupService(NextLiveWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		BitmapSurfaceHolder holder = new BitmapSurfaceHolder(480, 800);
		// The flag is raised only for the duration of onSurfaceCreated.
		holder.creating = true;
		engine.onSurfaceCreated(holder);
		holder.creating = false;
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		Thread.sleep(1000);
		// A down event at 240,400 hits the centre of the 480x800 surface.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
		Thread.sleep(150);
		engine.onVisibilityChanged(false);
		Thread.sleep(100);
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/preview.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			holder.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wallpaper drew " + holder.posted + " frames; the last is in target/preview.png");
		Robolectric.buildActivity(NextWallpaperSettings.class).setup();
	}
}
