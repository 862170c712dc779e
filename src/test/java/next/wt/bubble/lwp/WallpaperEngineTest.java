/*
 * Runs the wallpaper service's engine on a 480x800 BitmapSurfaceHolder under Robolectric. The
 * tests check drawing, where bubbles re-enter, live rebuilding when preferences change, bubbles
 * made from the user's picture, touch particles, and that setting, touch and surface changes wait
 * for a frame being drawn. Private engine and bubble fields are read by reflection, and most tests
 * build the engine with start(), which repeats the host's order of creating the surface and then
 * changing it.
 */
package next.wt.bubble.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {
	private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(480, 800);
	private NextLiveWallpaperService service;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// setupService runs the service's onCreate, so it can build engines and look up resources.
		service = Robolectric.setupService(NextLiveWallpaperService.class);
		// Tests write to this file to drive the engine; commit on this main thread notifies
		// listeners before it returns, so each change has been handled by the next assertion.
		prefs = service.getSharedPreferences(NextLiveWallpaperService.SHARED_PREFS_NAME, 0);
	}

	/** An engine on a 480x800 surface, created as the host does. */
	private NextLiveWallpaperService.MyEngine start() {
		NextLiveWallpaperService.MyEngine engine = (NextLiveWallpaperService.MyEngine) service.onCreateEngine();
		// isCreating reports true only while onSurfaceCreated runs, as it would from a host.
		holder.creating = true;
		engine.onSurfaceCreated(holder);
		holder.creating = false;
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		return engine;
	}

	/**
	 * Generic, so the type of the receiving variable sets the cast; a wrong type fails with a
	 * ClassCastException at the assignment.
	 */
	private static <T> T field(Object object, String name) {
		return ReflectionHelpers.getField(object, name);
	}

	private static List<NextBubbleParent> bubbles(Object engine) {
		return field(engine, "mSwimmingObjects");
	}

	private static MotionEvent touch(int action, float x, float y) {
		// A single-pointer event at time 0 with no meta state.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void drawsChosenBackgroundAndRisingBubblesOnlyWhileVisible() throws Exception {
		// Background 3 is checked by one pixel near the top centre, where no rising bubble has
		// reached yet.
		prefs.edit().putString("bgpref", "3").commit();
		NextLiveWallpaperService.MyEngine engine = start();
		engine.onVisibilityChanged(true);
		// About 600 ms of drawing at about 30 frames a second; the check below only needs more
		// than three posted frames.
		Thread.sleep(600);
		engine.onVisibilityChanged(false);
		// The first pause lets a frame already being drawn finish; after that the count must not
		// change over 200 ms, showing drawing has stopped.
		Thread.sleep(100);
		int posted = holder.posted;
		Thread.sleep(200);
		assertEquals(posted, holder.posted);
		assertTrue(posted > 3);
		assertEquals(0xFF1B3A1B, holder.frame.getPixel(240, 5));
		boolean bubbleShown = false;
		// With speedOfBubble at 2, bubbles rise 3 to 5 pixels per 1/30 s from y 800, so after
		// about 600 ms their tops are near y 710 to 746 and some white should fall in rows 740 to
		// 799.
		for (int y = 740; y < 800; y++) {
			for (int x = 0; x < 480; x++) {
				bubbleShown |= holder.frame.getPixel(x, y) == Color.WHITE;
			}
		}
		assertTrue(bubbleShown);
	}

	@Test
	public void eachBubbleComesBackInAtItsEntryEdge() {
		// A 20-pixel, one-frame bitmap on a 100x100 surface makes the entry positions exact: -20
		// for bubbles entering from the top or left, 100 for those entering from the bottom or
		// right.
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		NextBubbleParent[] all = { new NextVerticalBubbles(bitmap, 12, 1, "bubble_"),
				new NextTopBubbles(bitmap, 12, 1, "top_"), new NextLeftBubbles(bitmap, 12, 1, "left_"),
				new NextRightBubbles(bitmap, 12, 1, "left_") };
		String[] axis = { "mY", "mY", "mX", "mX" };
		float[] entry = { 100, -20, -20, 100 };
		for (int i = 0; i < all.length; i++) {
			// A new bubble is not yet placed, so this first call places it.
			all[i].resetSwimmingObjectIfNeeded(0, 100, 100);
			assertEquals(entry[i], (float) field(all[i], axis[i]), 0);
			// The first render only records the time; the second moves for 100 ms, three 1/30 s
			// steps of mSpeed + speedOfBubble, for example 9 to 15 pixels with speedOfBubble at 2,
			// so the bubble is inside and is not reset.
			all[i].render(canvas, 1000);
			all[i].render(canvas, 1100);
			all[i].resetSwimmingObjectIfNeeded(0, 100, 100);
			float inside = field(all[i], axis[i]);
			assertTrue(inside != entry[i] && inside > -20 && inside < 100);
			// A 3.9 s jump is 117 steps of at least 3 pixels each, at least 351 pixels, past the
			// far edge of a 100-pixel surface, so the next call puts the bubble back at its entry
			// edge.
			all[i].render(canvas, 5000);
			all[i].resetSwimmingObjectIfNeeded(0, 100, 100);
			assertEquals(entry[i], (float) field(all[i], axis[i]), 0);
		}
	}

	@Test
	public void changedSettingsRebuildTheBubblesLive() {
		NextLiveWallpaperService.MyEngine engine = start();
		// Five bubbles with the default settings.
		assertEquals(5, bubbles(engine).size());
		// One commit changes five settings; the engine is expected to end with 7 left-bound blue
		// bubbles and a speed of 13 / 4 = 3 by integer division.
		prefs.edit().putString("bubblecolor", "blue").putString("bubblesize", "large")
				.putString("floatingdirection", "left").putInt("totalbubbles", 7).putInt("velocitybubble", 13)
				.commit();
		// NextBitmapManager keeps one bitmap per id, so each rebuilt bubble must hold this exact
		// object, which assertSame checks.
		Bitmap blue = NextBitmapManager.getInstance(service).getBitmap(R.drawable.blue_bubble_1);
		assertEquals(7, bubbles(engine).size());
		for (NextBubbleParent bubble : bubbles(engine)) {
			assertTrue(bubble instanceof NextLeftBubbles);
			assertSame(blue, field(bubble, "mBitmap"));
		}
		assertEquals(3, NextBubbleParent.speedOfBubble);
	}

	/**
	 * Counts bubbles per class in the order rising, falling, right-edge, left-edge; any other
	 * class gives index -1 and throws.
	 */
	private static void assertSplit(List<NextBubbleParent> bubbles, int... counts) {
		Class<?>[] kinds = { NextVerticalBubbles.class, NextTopBubbles.class, NextRightBubbles.class,
				NextLeftBubbles.class };
		int[] found = new int[4];
		for (NextBubbleParent bubble : bubbles) {
			found[Arrays.asList(kinds).indexOf(bubble.getClass())]++;
		}
		assertEquals(Arrays.toString(counts), Arrays.toString(found));
	}

	@Test
	public void anyOtherDirectionSplitsTheBubbles() {
		NextLiveWallpaperService.MyEngine engine = start();
		prefs.edit().putString("floatingdirection", "all").putInt("totalbubbles", 10).commit();
		// For a direction other than the four named ones, 10 bubbles are expected to split 4, 2,
		// 2, 2, then 3 as 2, 1, 0, 0, and 1 as a single rising bubble.
		assertSplit(bubbles(engine), 4, 2, 2, 2);
		prefs.edit().putInt("totalbubbles", 3).commit();
		assertSplit(bubbles(engine), 2, 1, 0, 0);
		prefs.edit().putInt("totalbubbles", 1).commit();
		assertSplit(bubbles(engine), 1, 0, 0, 0);
	}

	@Test
	public void ownPictureBubblesAreRingedInTheChosenColour() {
		prefs.edit().putBoolean("custombubblechceckbox", true).putString("bubblecolor", "green")
				.putString("bubblesize", "large").commit();
		NextLiveWallpaperService.MyEngine engine = start();
		Bitmap bubble = field(bubbles(engine).get(0), "mBitmap");
		// getFinalBubbleToFloat insets the picture by side / 10, 6 pixels for a 64-pixel side, so
		// 32,2 falls in the ring of bubble drawable and 32,32 at the picture's centre.
		assertEquals(64, bubble.getWidth());
		assertEquals(0xFF8D6E63, bubble.getPixel(32, 32));
		assertEquals(0xFF4CAF50, bubble.getPixel(32, 2));

		Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// Saving a picture and committing its path is expected to rebuild the bubbles live, now
		// from the 100-pixel red square, giving a 50-pixel bubble red at its centre.
		prefs.edit().putString("picuri", Next_Utils.saveBitmap(red, "fianlbubble", service, null)).commit();
		bubble = field(bubbles(engine).get(0), "mBitmap");
		assertEquals(50, bubble.getWidth());
		assertEquals(Color.RED, bubble.getPixel(25, 25));
	}

	@Test
	public void bubbleDrawableFollowsColourAndSize() {
		assertEquals(R.drawable.white_bubble_1, service.getResourceIdForBubble("WHITE", "Large"));
		assertEquals(R.drawable.blue_bubble_2, service.getResourceIdForBubble("blue", "medium"));
		assertEquals(R.drawable.pink_bubble_3, service.getResourceIdForBubble("pink", "small"));
		assertEquals(R.drawable.purple_bubble_4, service.getResourceIdForBubble("purple", "verysmall"));
		assertEquals(R.drawable.mix_color_bubble_4, service.getResourceIdForBubble("mixcolor", "other"));
		Set<Integer> mixedSizes = new HashSet<>(), randomColours = new HashSet<>();
		for (int i = 0; i < 300; i++) {
			mixedSizes.add(service.getResourceIdForBubble("yellow", "mixedsize"));
			randomColours.add(service.getResourceIdForBubble("allltype", "large"));
		}
		assertEquals(new HashSet<>(Arrays.asList(R.drawable.yellow_bubble_1, R.drawable.yellow_bubble_2,
				R.drawable.yellow_bubble_3, R.drawable.yellow_bubble_4)), mixedSizes);
		assertEquals(new HashSet<>(Arrays.asList(R.drawable.white_bubble_1, R.drawable.blue_bubble_1,
				R.drawable.green_bubble_1, R.drawable.pink_bubble_1, R.drawable.purple_bubble_1,
				R.drawable.yellow_bubble_1, R.drawable.mix_color_bubble_1)), randomColours);
	}

	@Test
	public void ownPictureScaleFollowsDensityAndSize() {
		// A 200x150 picture: each expected size keeps the 4:3 ratio, for example 40x30 for small
		// at 120 dpi, and large at 320 dpi returns the same object unscaled.
		Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		DisplayMetrics metrics = service.getResources().getDisplayMetrics();
		// The test relies on getDisplayMetrics returning the live metrics object, so setting
		// densityDpi here changes what the service reads on its next call.
		metrics.densityDpi = 120;
		Bitmap scaled = service.getScaledCustomBitmap(picture, "small");
		assertEquals("40x30", scaled.getWidth() + "x" + scaled.getHeight());
		metrics.densityDpi = 300;
		scaled = service.getScaledCustomBitmap(picture, "medium");
		assertEquals("104x78", scaled.getWidth() + "x" + scaled.getHeight());
		metrics.densityDpi = 320;
		assertSame(picture, service.getScaledCustomBitmap(picture, "large"));
		metrics.densityDpi = 640;
		scaled = service.getScaledCustomBitmap(picture, "verysmall");
		assertEquals("180x135", scaled.getWidth() + "x" + scaled.getHeight());
	}

	@Test
	public void touchSpawnsParticlesAndBurstsTheTouchedBubble() {
		// With only one bubble, the touched bubble is known.
		prefs.edit().putInt("totalbubbles", 1).commit();
		NextLiveWallpaperService.MyEngine engine = start();
		int windowFlags = field(engine, "mWindowFlags");
		// The engine must not have made its window ignore touches.
		assertEquals(0, windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		NextBubbleParent bubble = bubbles(engine).get(0);
		Canvas canvas = new Canvas(holder.frame);
		// From 1000 to 4000 ms is 90 steps of at least 3 pixels, at least 270 pixels up from y
		// 800, so y is below 600 and a touch there is on the surface.
		bubble.render(canvas, 1000);
		bubble.render(canvas, 4000);
		float x = field(bubble, "mX"), y = field(bubble, "mY");
		assertTrue(y < 600);
		// A touch 5 pixels inside the bubble's top-left corner bursts it, and resetSwimmingObject
		// puts it back at y 800, the surface height; the same touch adds two particles.
		engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x + 5, y + 5));
		assertEquals(2, ((List<?>) field(engine, "mParticleList")).size());
		assertEquals(800f, (float) field(bubble, "mY"), 0);
	}

	@Test
	public void particlesAreRecycledCappedAndCanBeOff() {
		NextLiveWallpaperService.MyEngine engine = start();
		// Set by hand so the direct render() calls below draw on this thread.
		engine.canLockCanvas = true;
		List<Next_Particle> live = field(engine, "mParticleList"), recycled = field(engine, "mRecycleList");
		// Each touch adds two particles at its point.
		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 240, 400));
		Set<Next_Particle> first = new HashSet<>(live);
		// At 4 to 12 pixels per move, 150 moves carry a particle at least 600 pixels from the
		// centre, enough to leave the 480x800 surface in any direction; both are then expected in
		// the recycle list.
		for (int i = 0; i < 150; i++) {
			engine.render();
		}
		assertEquals(0, live.size());
		assertEquals(2, recycled.size());
		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 240, 400));
		// The next touch is expected to reuse the two recycled objects instead of creating new
		// ones.
		assertEquals(first, new HashSet<>(live));
		assertEquals(0, recycled.size());

		// With particlepref at 0, touches are expected to add nothing, so the count stays at 2.
		prefs.edit().putString("particlepref", "0").commit();
		engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 240, 400));
		assertEquals(2, live.size());
		prefs.edit().putString("particlepref", "1").commit();
		// 150 more touches would add 300 particles to the 2 already live, but the list is expected
		// to stop at 200.
		for (int i = 0; i < 150; i++) {
			engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 240, 400));
		}
		assertEquals(200, new ArrayList<>(live).size());
	}

	/** A surface whose frames pause 300 ms in their first bitmap draw. */
	private static class SlowSurfaceHolder extends BitmapSurfaceHolder {
		/**
		 * Released when a frame reaches its first bitmap draw, so the test knows a frame is being
		 * drawn.
		 */
		final Semaphore drawing = new Semaphore(0);
		/**
		 * True while that frame pauses; the test thread reads it, hence volatile.
		 */
		volatile boolean sleeping;

		SlowSurfaceHolder() {
			super(480, 800);
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(frame) {
				boolean slept;

				@Override
				public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
					// Each lockCanvas makes a new Canvas with its own slept flag, so every frame
					// pauses once, in its first drawBitmap.
					if (!slept) {
						slept = sleeping = true;
						drawing.release();
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
						sleeping = false;
					}
					super.drawBitmap(bitmap, left, top, paint);
				}
			};
		}
	}

	@Test
	public void settingTouchAndSurfaceChangesWaitForTheFrameBeingDrawn() throws Exception {
		NextLiveWallpaperService.MyEngine engine = start();
		SlowSurfaceHolder slow = new SlowSurfaceHolder();
		engine.onSurfaceChanged(slow, PixelFormat.RGBA_8888, 480, 800);
		engine.canLockCanvas = true;
		Runnable[] changes = { () -> prefs.edit().putInt("totalbubbles", 9).commit(),
				() -> engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100)),
				() -> engine.onSurfaceChanged(slow, PixelFormat.RGBA_8888, 480, 800) };
		// For each change: a touch gives the frame something to draw, the frame is started on its
		// own thread and caught in its 300 ms pause, and the change runs; if the change waited for
		// the frame, the pause is over when it returns, so sleeping must be false.
		for (Runnable change : changes) {
			engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 240, 400));
			// render() runs on a separate thread, as it would on the engine's drawing thread.
			Thread frame = new Thread(engine::render);
			frame.start();
			assertTrue(slow.drawing.tryAcquire(5, TimeUnit.SECONDS));
			change.run();
			assertFalse(slow.sleeping);
			frame.join();
		}
		// One posted frame for each of the three passes, and the 9 bubbles set in the first pass
		// must still be there after the later surface change.
		assertEquals(3, slow.posted);
		assertEquals(9, bubbles(engine).size());
	}
}
