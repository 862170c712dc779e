/*
 * Runs an animated bubble wallpaper in which each engine builds a list of bubble objects from
 * saved settings, scales their bitmaps for the screen density, and a renderer thread redraws them
 * every frame over an optional background, along with small particle images spawned by touches.
 * Settings changes rebuild the bubble list, the background and the particle images while holding
 * the same lock that render() holds for a whole frame, so a frame never sees a half-built set.
 * Surface creation registers the settings listener and triggers the first load, and surface size
 * changes reload the background and reset the bubbles. Visibility changes start or stop the
 * renderer, and touches reuse particles that drifted off screen before allocating new ones.
 */
package next.wt.bubble.lwp;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class NextLiveWallpaperService extends WallpaperService {
	/**
	 * Name of the preferences file that onSurfaceCreated reads and listens to and that
	 * onSurfaceDestroyed stops listening to.
	 */
	public static final String SHARED_PREFS_NAME = "wallpapersettingsprefs";

	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		// Each call builds an independent engine with its own bubble list, particles and settings
		// copy; only the static NextBubbleParent.speedOfBubble written in
		// onSharedPreferenceChanged is shared between engines.
		return new MyEngine();
	}

	/**
	 * Maps a colour and size keyword, compared case-insensitively, to a bubble drawable: "large",
	 * "medium" and "small" give variants 1, 2 and 3, any other size gives variant 4, and
	 * "mixedsize" picks one of the four with equal chance. Colours outside the six named ones and
	 * "mixcolor" (including "allltype") go to getAllBubbleID, so an unknown colour still yields a
	 * bubble of a random colour. A null colour or size throws NullPointerException on the first
	 * equalsIgnoreCase call.
	 */
	public int getResourceIdForBubble(String color, String size) {
		// Drawn on every call but read only by the "mixedsize" branches; values are 0 to 3.
		int sizeOfBubbleGenerate = new Random().nextInt(4);

		if (color.equalsIgnoreCase("white")) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.white_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.white_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.white_bubble_3;
				else
					return R.drawable.white_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.white_bubble_1;
			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.white_bubble_2;
			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.white_bubble_3;
			} else
				return R.drawable.white_bubble_4;
		} else if (color.equalsIgnoreCase("blue")) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.blue_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.blue_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.blue_bubble_3;
				else
					return R.drawable.blue_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.blue_bubble_1;
			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.blue_bubble_2;
			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.blue_bubble_3;
			} else
				return R.drawable.blue_bubble_4;

		} else if (color.equalsIgnoreCase("green")) {
			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.green_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.green_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.green_bubble_3;
				else
					return R.drawable.green_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.green_bubble_1;

			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.green_bubble_2;

			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.green_bubble_3;
			} else
				return R.drawable.green_bubble_4;

		} else if (color.equalsIgnoreCase("pink")) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.pink_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.pink_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.pink_bubble_3;
				else
					return R.drawable.pink_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.pink_bubble_1;

			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.pink_bubble_2;
			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.pink_bubble_3;
			} else
				return R.drawable.pink_bubble_4;

		} else if (color.equalsIgnoreCase("purple")) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.purple_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.purple_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.purple_bubble_3;
				else
					return R.drawable.purple_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.purple_bubble_1;

			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.purple_bubble_2;

			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.purple_bubble_3;
			} else
				return R.drawable.purple_bubble_4;

		} else if (color.equalsIgnoreCase("yellow")) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.yellow_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.yellow_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.yellow_bubble_3;
				else
					return R.drawable.yellow_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.yellow_bubble_1;

			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.yellow_bubble_2;

			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.yellow_bubble_3;
			} else
				return R.drawable.yellow_bubble_4;
		} else if (color.equalsIgnoreCase("mixcolor")) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.mix_color_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.mix_color_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.mix_color_bubble_3;
				else
					return R.drawable.mix_color_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.mix_color_bubble_1;
			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.mix_color_bubble_2;
			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.mix_color_bubble_3;
			} else
				return R.drawable.mix_color_bubble_4;
		} else {
			// Passes only the size on, so the colour is chosen at random there while the size
			// keyword keeps the same meaning as above.
			return getAllBubbleID(size);
		}

	}

	/**
	 * Picks a random colour and resolves the size exactly as getResourceIdForBubble does. Each of
	 * the seven colours has a 1/7 chance.
	 */
	private int getAllBubbleID(String size) {
		// One Random draws both numbers, so size and colour are picked independently for each
		// call.
		Random random = new Random();
		int sizeOfBubbleGenerate = random.nextInt(4);
		// Values 0 to 5 select white, blue, green, pink, purple and yellow in that order; 6 falls
		// through to the final mix-colour branch.
		int colorOfBubbleGenerate = random.nextInt(7);
		if (colorOfBubbleGenerate == 0) {
			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.white_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.white_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.white_bubble_3;
				else
					return R.drawable.white_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.white_bubble_1;
			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.white_bubble_2;
			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.white_bubble_3;
			} else
				return R.drawable.white_bubble_4;
		} else if (colorOfBubbleGenerate == 1) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.blue_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.blue_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.blue_bubble_3;
				else
					return R.drawable.blue_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.blue_bubble_1;
			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.blue_bubble_2;
			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.blue_bubble_3;
			} else
				return R.drawable.blue_bubble_4;

		} else if (colorOfBubbleGenerate == 2) {
			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.green_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.green_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.green_bubble_3;
				else
					return R.drawable.green_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.green_bubble_1;

			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.green_bubble_2;

			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.green_bubble_3;
			} else
				return R.drawable.green_bubble_4;

		} else if (colorOfBubbleGenerate == 3) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.pink_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.pink_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.pink_bubble_3;
				else
					return R.drawable.pink_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.pink_bubble_1;

			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.pink_bubble_2;
			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.pink_bubble_3;
			} else
				return R.drawable.pink_bubble_4;

		} else if (colorOfBubbleGenerate == 4) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.purple_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.purple_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.purple_bubble_3;
				else
					return R.drawable.purple_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.purple_bubble_1;

			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.purple_bubble_2;

			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.purple_bubble_3;
			} else
				return R.drawable.purple_bubble_4;

		} else if (colorOfBubbleGenerate == 5) {

			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.yellow_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.yellow_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.yellow_bubble_3;
				else
					return R.drawable.yellow_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.yellow_bubble_1;

			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.yellow_bubble_2;

			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.yellow_bubble_3;
			} else
				return R.drawable.yellow_bubble_4;
		} else {
			// Reached only for colour index 6.
			if (size.equalsIgnoreCase("mixedsize")) {
				if (sizeOfBubbleGenerate == 0)
					return R.drawable.mix_color_bubble_1;
				else if (sizeOfBubbleGenerate == 1)
					return R.drawable.mix_color_bubble_2;
				else if (sizeOfBubbleGenerate == 2)
					return R.drawable.mix_color_bubble_3;
				else
					return R.drawable.mix_color_bubble_4;

			} else if (size.equalsIgnoreCase("large")) {
				return R.drawable.mix_color_bubble_1;
			} else if (size.equalsIgnoreCase("medium")) {
				return R.drawable.mix_color_bubble_2;
			} else if (size.equalsIgnoreCase("small")) {
				return R.drawable.mix_color_bubble_3;
			} else
				return R.drawable.mix_color_bubble_4;
		}
	}

	/**
	 * Returns the bitmap scaled by a factor taken from a table keyed by screen density and size
	 * keyword; within each density the four sizes keep the same proportions, and the 320 dpi row
	 * is twice the 160 dpi row. "mixedsize" is not a keyword here, so it takes the random branch
	 * and every bubble can get its own scale. For example, a 200×200 bitmap with "large" at 240
	 * dpi uses 0.75 and comes back as 150×150. A null result tells the callers in
	 * addGeneratedSwimmingObjects to stop adding bubbles.
	 */
	public Bitmap getScaledCustomBitmap(Bitmap b, String size) {

		float sizeScalingFactor;
		// Drawn independently of any random choice made while picking the bitmap, so a "mixedsize"
		// bubble's drawable variant and its scale do not match each other.
		int sizeOfBubbleGenerate = new Random().nextInt(4);

		// Matched against exact dpi values only; any other density, such as 280 or 400, uses the
		// default row.
		int densityDpi = getResources().getDisplayMetrics().densityDpi;

		// The scale factor depends on the screen density and the chosen size;
		// any unknown size picks one of the four sizes at random.
		switch (densityDpi) {
		case 120: {
			if (size.equalsIgnoreCase("large")) {
				sizeScalingFactor = 0.37f;
			} else if (size.equalsIgnoreCase("medium")) {
				sizeScalingFactor = 0.259f;
			} else if (size.equalsIgnoreCase("small")) {
				sizeScalingFactor = 0.2035f;
			} else if (size.equalsIgnoreCase("verysmall")) {
				sizeScalingFactor = 0.1665f;
			} else {

				if (sizeOfBubbleGenerate == 0) {
					sizeScalingFactor = 0.37f;
				} else if (sizeOfBubbleGenerate == 1) {
					sizeScalingFactor = 0.259f;
				} else if (sizeOfBubbleGenerate == 2) {
					sizeScalingFactor = 0.2035f;
				} else {
					sizeScalingFactor = 0.1665f;
				}
			}
			break;
		}
		case 213: {
			if (size.equalsIgnoreCase("large")) {
				sizeScalingFactor = 0.66f;
			} else if (size.equalsIgnoreCase("medium")) {
				sizeScalingFactor = 0.462f;
			} else if (size.equalsIgnoreCase("small")) {
				sizeScalingFactor = 0.363f;
			} else if (size.equalsIgnoreCase("verysmall")) {
				sizeScalingFactor = 0.297f;
			} else {

				if (sizeOfBubbleGenerate == 0) {
					sizeScalingFactor = 0.66f;
				} else if (sizeOfBubbleGenerate == 1) {
					sizeScalingFactor = 0.462f;
				} else if (sizeOfBubbleGenerate == 2) {
					sizeScalingFactor = 0.363f;
				} else {
					sizeScalingFactor = 0.297f;
				}
			}
			break;
		}
		case 160: {

			if (size.equalsIgnoreCase("large")) {
				sizeScalingFactor = 0.5F;
			} else if (size.equalsIgnoreCase("medium")) {
				sizeScalingFactor = 0.35f;
			} else if (size.equalsIgnoreCase("small")) {
				sizeScalingFactor = 0.275f;
			} else if (size.equalsIgnoreCase("verysmall")) {
				sizeScalingFactor = 0.225f;
			} else {

				if (sizeOfBubbleGenerate == 0) {
					sizeScalingFactor = 0.5F;
				} else if (sizeOfBubbleGenerate == 1) {
					sizeScalingFactor = 0.35f;
				} else if (sizeOfBubbleGenerate == 2) {
					sizeScalingFactor = 0.275f;
				} else {
					sizeScalingFactor = 0.225f;
				}
			}
			break;
		}
		case 240: {

			if (size.equalsIgnoreCase("large")) {
				sizeScalingFactor = 0.75F;
			} else if (size.equalsIgnoreCase("medium")) {
				sizeScalingFactor = 0.525F;
			} else if (size.equalsIgnoreCase("small")) {
				sizeScalingFactor = 0.4125F;
			} else if (size.equalsIgnoreCase("verysmall")) {
				sizeScalingFactor = 0.3375F;
			} else {

				if (sizeOfBubbleGenerate == 0) {
					sizeScalingFactor = 0.75F;
				} else if (sizeOfBubbleGenerate == 1) {
					sizeScalingFactor = 0.525F;
				} else if (sizeOfBubbleGenerate == 2) {
					sizeScalingFactor = 0.4125F;
				} else {
					sizeScalingFactor = 0.3375F;
				}
			}
			break;
		}
		case 320: {
			if (size.equalsIgnoreCase("large")) {
				sizeScalingFactor = 1.0F;
			} else if (size.equalsIgnoreCase("medium")) {
				sizeScalingFactor = 0.7F;
			} else if (size.equalsIgnoreCase("small")) {
				sizeScalingFactor = 0.55F;
			} else if (size.equalsIgnoreCase("verysmall")) {
				sizeScalingFactor = 0.45F;
			} else {

				if (sizeOfBubbleGenerate == 0) {
					sizeScalingFactor = 1.0F;
				} else if (sizeOfBubbleGenerate == 1) {
					sizeScalingFactor = 0.7F;
				} else if (sizeOfBubbleGenerate == 2) {
					sizeScalingFactor = 0.55F;
				} else {
					sizeScalingFactor = 0.45F;
				}
			}
			break;
		}
		case 480: {
			if (size.equalsIgnoreCase("large")) {
				sizeScalingFactor = 1.5F;
			} else if (size.equalsIgnoreCase("medium")) {
				sizeScalingFactor = 1.05F;
			} else if (size.equalsIgnoreCase("small")) {
				sizeScalingFactor = 0.825F;
			} else if (size.equalsIgnoreCase("verysmall")) {
				sizeScalingFactor = 0.675F;
			} else {

				if (sizeOfBubbleGenerate == 0) {
					sizeScalingFactor = 1.5F;
				} else if (sizeOfBubbleGenerate == 1) {
					sizeScalingFactor = 1.05F;
				} else if (sizeOfBubbleGenerate == 2) {
					sizeScalingFactor = 0.825F;
				} else {
					sizeScalingFactor = 0.675F;
				}
			}
			break;
		}
		case 640: {
			if (size.equalsIgnoreCase("large")) {
				sizeScalingFactor = 2F;
			} else if (size.equalsIgnoreCase("medium")) {
				sizeScalingFactor = 1.0F;
			} else if (size.equalsIgnoreCase("small")) {
				sizeScalingFactor = 1.0F;
			} else if (size.equalsIgnoreCase("verysmall")) {
				sizeScalingFactor = 0.9F;
			} else {

				if (sizeOfBubbleGenerate == 0) {
					sizeScalingFactor = 2.0F;
				} else if (sizeOfBubbleGenerate == 1) {
					sizeScalingFactor = 1.0F;
				} else if (sizeOfBubbleGenerate == 2) {
					sizeScalingFactor = 1.0F;
				} else {
					sizeScalingFactor = 0.9F;
				}
			}
			break;
		}
		// Same factors as the 240 dpi row.
		default: {
			if (size.equalsIgnoreCase("large")) {
				sizeScalingFactor = 0.75F;
			} else if (size.equalsIgnoreCase("medium")) {
				sizeScalingFactor = 0.525F;
			} else if (size.equalsIgnoreCase("small")) {
				sizeScalingFactor = 0.4125F;
			} else if (size.equalsIgnoreCase("verysmall")) {
				sizeScalingFactor = 0.3375F;
			} else {

				if (sizeOfBubbleGenerate == 0) {
					sizeScalingFactor = 0.75F;
				} else if (sizeOfBubbleGenerate == 1) {
					sizeScalingFactor = 0.525F;
				} else if (sizeOfBubbleGenerate == 2) {
					sizeScalingFactor = 0.4125F;
				} else {
					sizeScalingFactor = 0.3375F;
				}
			}
			break;
		}
		}

		int bWidth = b.getWidth();
		int bHeight = b.getHeight();

		// An exact factor of 1 (320 dpi "large", 640 dpi "medium" or "small") hands back the same
		// Bitmap object unscaled, so the caller keeps the input instance.
		if (sizeScalingFactor == 1) {
			return b;
		}

		int w, h;
		// The int casts truncate toward zero, so scaled sizes round down.
		w = (int) (bWidth * sizeScalingFactor);
		h = (int) (bHeight * sizeScalingFactor);
		try {
			return Bitmap.createScaledBitmap(b, w, h, true);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * One wallpaper instance: it owns the surface holder and size, the bubble list, the particle
	 * lists and the loaded bitmaps. It receives frame callbacks from NextRenderer through render()
	 * and settings callbacks through onSharedPreferenceChanged.
	 */
	class MyEngine extends Engine implements NextRenderer.RendererCallback,
			SharedPreferences.OnSharedPreferenceChangeListener {

		private final boolean DEBUG = false;
		/**
		 * Held by render() for the whole frame, and by the setting and surface changes while they
		 * replace the bubbles, background and particle bitmaps that it draws.
		 */
		private final Object mHolderLock = new Object();
		private SurfaceHolder mSurfaceHolder;
		private int mSurfaceWidth, mSurfaceHeight;

		private NextRenderer mRenderer;
		private ArrayList<NextBubbleParent> mSwimmingObjects = new ArrayList<NextBubbleParent>();
		private SharedPreferences mPrefs;
		/**
		 * Becomes true only after the renderer is switched on in onVisibilityChanged; while it is
		 * false, render() locks no canvas and draws nothing.
		 */
		boolean canLockCanvas = false;
		static final int MIN_DISTANCE = 150;
		private float x1;
		private float x2;

		private boolean mInitDrawOffsetOnce = true;

		/**
		 * Passed unchanged to every bubble constructor in addGeneratedSwimmingObjects.
		 */
		private int mObjectFps = 12;

		/**
		 * Surface-sized image built by loadBackground; render() draws it only while
		 * mDrawBackground is set and the bitmap is not recycled.
		 */
		private Bitmap background;

		private boolean mDrawBackground;

		/**
		 * Set to the whole surface in loadBackground; the source rect is recomputed every frame in
		 * render() from the current background height.
		 */
		private Rect mDestinationBackgroundRect = new Rect();
		private Rect mSourceBackgroundRect = new Rect();

		/**
		 * Values 1 to 10 select wallpaper1 to wallpaper10 in loadBackground, and any other value
		 * selects wallpaper11.
		 */
		private int bgNum = 1;

		/**
		 * These settings defaults hold only until onSharedPreferenceChanged overwrites them from
		 * the preferences file.
		 */
		private String directionBubble = "bottom";
		private String sizeOfBubble = "mixedsize";
		private int numberOfBubbles = 5;
		private int bubbleSpeed = 8;
		private String bubbleColor = "white";
		private String savedUri = null;
		/**
		 * Most recently built bubble bitmap; on the single-bitmap paths of
		 * addGeneratedSwimmingObjects one instance is shared by every bubble added.
		 */
		Bitmap bitmapBubble = null;
		/**
		 * The true default is replaced by the preference read in onSharedPreferenceChanged, whose
		 * own default is false.
		 */
		boolean customImageForBubble = true;

		public MyEngine() {
			super();
			setTouchEventsEnabled(true);

			// An amount of 0 makes both calls return at once, so the list starts empty; the
			// bubbles are first created when onSurfaceCreated calls onSharedPreferenceChanged.
			addGeneratedSwimmingObjects("bubble_", 0, "white", "mixedsize");
			addGeneratedSwimmingObjects("top_", 0, "white", "mixedsize");

			mPaint = new Paint();
		}

		/**
		 * Appends amount bubbles of the class chosen by the exact direction prefix ("bubble_",
		 * "top_", "left_" or "right_"), and any other prefix adds nothing. Without a custom image,
		 * each bubble gets a drawable from getResourceIdForBubble through NextBitmapManager. With
		 * a custom image, the source is either the drawable "panda" or the file at savedUri,
		 * recoloured by Next_Utils.getFinalBubbleToFloat and scaled by getScaledCustomBitmap.
		 * Callers replace mSwimmingObjects before calling, so this method only ever adds to the
		 * list.
		 */
		private void addGeneratedSwimmingObjects(String direction, int amount,
				String color, String size) {

			Bitmap currentSwimmingObjectBitmap = null;
			NextBitmapManager bitmapManager = null;
			int resIdOfCurrentSwimmingObject;

			// Zero or negative amounts add nothing; the split in onSharedPreferenceChanged relies
			// on this, since for example one bubble gives the "top_" group 0.
			if (amount < 1) {
				return;
			}
			if (!customImageForBubble) {
				bitmapManager = NextBitmapManager.getInstance(NextLiveWallpaperService.this);

				for (int i = 1; i <= amount; i++) {
					// Resolved once per bubble, so "mixedsize" or an unknown colour can give each
					// bubble a different drawable.
					resIdOfCurrentSwimmingObject = getResourceIdForBubble(color, size);

					if (resIdOfCurrentSwimmingObject == 0) {
						return;
					}

					currentSwimmingObjectBitmap = bitmapManager.getBitmap(resIdOfCurrentSwimmingObject);

					if (direction.equals("bubble_")) {
						mSwimmingObjects.add(new NextVerticalBubbles(currentSwimmingObjectBitmap,
								mObjectFps, 1, "bubble_"));
					} else if (direction.equals("top_")) {
						mSwimmingObjects.add(new NextTopBubbles(currentSwimmingObjectBitmap,
								mObjectFps, 1, "top_"));
					} else if (direction.equals("left_")) {
						mSwimmingObjects.add(new NextLeftBubbles(currentSwimmingObjectBitmap,
								mObjectFps, 1, "left_"));
					} else if (direction.equals("right_")) {
						mSwimmingObjects.add(new NextRightBubbles(currentSwimmingObjectBitmap,
								mObjectFps, 1, "left_"));
					}
				}
				return;
			} else {

				if (this.savedUri == null) {

					// A random colour or a random size needs a separate bitmap for each bubble;
					// otherwise one bitmap is built once and shared.
					if (color.equalsIgnoreCase("allltype") || size.equalsIgnoreCase("mixedsize")) {

						this.bitmapBubble = BitmapFactory.decodeResource(
								NextLiveWallpaperService.this.getResources(), R.drawable.panda);
						// Each pass decodes the source again because the recolouring and scaling
						// below replace bitmapBubble, so each bubble gets its own instance.
						for (int i = 1; i <= amount; i++) {
							this.bitmapBubble = BitmapFactory.decodeResource(
									NextLiveWallpaperService.this.getResources(), R.drawable.panda);

							if (color.equalsIgnoreCase("allltype")) {
								// Values 0 to 6 map to white, blue, green, pink, purple, yellow
								// and mixcolor, each with a 1 in 7 chance.
								int randomColor = new Random().nextInt(7);
								if (randomColor == 0) {
									this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
											NextLiveWallpaperService.this, this.bitmapBubble,
											"white", size);
								} else if (randomColor == 1) {
									this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
											NextLiveWallpaperService.this, this.bitmapBubble, "blue",
											size);
								} else if (randomColor == 2) {
									this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
											NextLiveWallpaperService.this, this.bitmapBubble,
											"green", size);
								} else if (randomColor == 3) {
									this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
											NextLiveWallpaperService.this, this.bitmapBubble, "pink",
											size);
								} else if (randomColor == 4) {
									this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
											NextLiveWallpaperService.this, this.bitmapBubble,
											"purple", size);
								} else if (randomColor == 5) {
									this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
											NextLiveWallpaperService.this, this.bitmapBubble,
											"yellow", size);
								} else {
									this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
											NextLiveWallpaperService.this, this.bitmapBubble,
											"mixcolor", size);
								}
							} else {
								this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
										NextLiveWallpaperService.this, this.bitmapBubble, color,
										size);
							}

							// With "mixedsize" the scale is also drawn at random inside
							// getScaledCustomBitmap, so bubbles differ in size as well.
							this.bitmapBubble = getScaledCustomBitmap(bitmapBubble, size);

							// A failed scale ends the loop, keeping the bubbles already added.
							if (this.bitmapBubble == null)
								break;
							if (direction.equals("bubble_")) {
								mSwimmingObjects.add(new NextVerticalBubbles(this.bitmapBubble,
										mObjectFps, 1, "bubble_"));
							} else if (direction.equals("top_")) {
								mSwimmingObjects.add(new NextTopBubbles(this.bitmapBubble,
										mObjectFps, 1, "top_"));
							} else if (direction.equals("left_")) {
								mSwimmingObjects.add(new NextLeftBubbles(this.bitmapBubble,
										mObjectFps, 1, "left_"));
							} else if (direction.equals("right_")) {
								mSwimmingObjects.add(new NextRightBubbles(this.bitmapBubble,
										mObjectFps, 1, "left_"));
							}
						}
						return;
					}
					// One recoloured and scaled bitmap serves all the bubbles added by the loop
					// below.
					this.bitmapBubble = BitmapFactory.decodeResource(
							NextLiveWallpaperService.this.getResources(), R.drawable.panda);
					this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
							NextLiveWallpaperService.this, this.bitmapBubble, color, size);
					this.bitmapBubble = getScaledCustomBitmap(this.bitmapBubble, size);
					for (int j = 1; j <= amount; j++) {
						// If the shared bitmap could not be scaled, no bubbles are added at all.
						if (bitmapBubble == null)
							break;

						if (direction.equals("bubble_")) {
							mSwimmingObjects.add(new NextVerticalBubbles(this.bitmapBubble,
									mObjectFps, 1, "bubble_"));
						} else if (direction.equals("top_")) {
							mSwimmingObjects.add(new NextTopBubbles(this.bitmapBubble, mObjectFps,
									1, "top_"));
						} else if (direction.equals("left_")) {
							mSwimmingObjects.add(new NextLeftBubbles(this.bitmapBubble, mObjectFps,
									1, "left_"));
						} else if (direction.equals("right_")) {
							mSwimmingObjects.add(new NextRightBubbles(this.bitmapBubble,
									mObjectFps, 1, "left_"));
						}
					}

				} else {

					// Same split as the resource path: a fresh decode per bubble when the colour
					// or size is random, otherwise a single decode.
					if (color.equalsIgnoreCase("allltype") || size.equalsIgnoreCase("mixedsize")) {

						for (int i = 1; i <= amount; i++) {

							FileInputStream fis = null;
							try {
								// savedUri is opened as a plain file path, and the file is
								// reopened for every bubble.
								fis = new FileInputStream(new File(this.savedUri));
								this.bitmapBubble = BitmapFactory.decodeStream(fis);
								if (color.equalsIgnoreCase("allltype")) {
									int randomColor = new Random().nextInt(7);

									if (randomColor == 0) {
										this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
												NextLiveWallpaperService.this, this.bitmapBubble,
												"white", size);
									} else if (randomColor == 1) {
										this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
												NextLiveWallpaperService.this, this.bitmapBubble,
												"blue", size);
									} else if (randomColor == 2) {
										this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
												NextLiveWallpaperService.this, this.bitmapBubble,
												"green", size);
									} else if (randomColor == 3) {
										this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
												NextLiveWallpaperService.this, this.bitmapBubble,
												"pink", size);
									} else if (randomColor == 4) {
										this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
												NextLiveWallpaperService.this, this.bitmapBubble,
												"purple", size);
									} else if (randomColor == 5) {
										this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
												NextLiveWallpaperService.this, this.bitmapBubble,
												"yellow", size);
									} else {
										this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
												NextLiveWallpaperService.this, this.bitmapBubble,
												"mixcolor", size);
									}
								} else {
									this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
											NextLiveWallpaperService.this, this.bitmapBubble, color,
											size);
								}

								this.bitmapBubble = getScaledCustomBitmap(this.bitmapBubble, size);
								// The break still runs the finally block, so the stream is closed
								// before the loop ends.
								if (this.bitmapBubble == null)
									break;
								if (direction.equals("bubble_")) {
									mSwimmingObjects.add(new NextVerticalBubbles(this.bitmapBubble,
											mObjectFps, 1, "bubble_"));
								} else if (direction.equals("top_")) {
									mSwimmingObjects.add(new NextTopBubbles(this.bitmapBubble,
											mObjectFps, 1, "top_"));
								} else if (direction.equals("left_")) {
									mSwimmingObjects.add(new NextLeftBubbles(this.bitmapBubble,
											mObjectFps, 1, "left_"));
								} else if (direction.equals("right_")) {
									mSwimmingObjects.add(new NextRightBubbles(this.bitmapBubble,
											mObjectFps, 1, "left_"));
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (Exception e1) {
								e1.printStackTrace();
							} finally {

								// Closes this iteration's stream whether decoding succeeded or
								// not.
								if (fis != null) {
									try {
										fis.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}

						}

						return;
					}

					FileInputStream fis = null;
					try {
						// Decoded once; the loop below then adds the same bitmap for every bubble.
						fis = new FileInputStream(new File(this.savedUri));
						this.bitmapBubble = BitmapFactory.decodeStream(fis);
						this.bitmapBubble = Next_Utils.getFinalBubbleToFloat(
								NextLiveWallpaperService.this, this.bitmapBubble, color, size);
						this.bitmapBubble = getScaledCustomBitmap(this.bitmapBubble, size);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {

						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					for (int j = 1; j <= amount; j++) {
						if (bitmapBubble == null)
							break;
						if (direction.equals("bubble_")) {
							mSwimmingObjects.add(new NextVerticalBubbles(this.bitmapBubble,
									mObjectFps, 1, "bubble_"));
						} else if (direction.equals("top_")) {
							mSwimmingObjects.add(new NextTopBubbles(this.bitmapBubble, mObjectFps,
									1, "top_"));
						} else if (direction.equals("left_")) {
							mSwimmingObjects.add(new NextLeftBubbles(this.bitmapBubble, mObjectFps,
									1, "left_"));
						} else if (direction.equals("right_")) {
							mSwimmingObjects.add(new NextRightBubbles(this.bitmapBubble, mObjectFps,
									1, "left_"));
						}
					}
				}
			}

		}

		/**
		 * Builds a new NextBitmapManagerBackground for each call and asks it for the resource at
		 * the current surface size, so it needs onSurfaceChanged to have stored a width and height
		 * first.
		 */
		public Bitmap getBackgroundBitmap(int resId) {

			NextBitmapManagerBackground bitmapManager = new NextBitmapManagerBackground(
					NextLiveWallpaperService.this);

			Log.e("sss", "canvas=" + mSurfaceWidth + " height=" + mSurfaceHeight);
			return bitmapManager.getBitmapBg(resId, mSurfaceWidth, mSurfaceHeight);
		}

		/**
		 * On becoming visible, any renderer that is still stopping is joined so that its thread
		 * has ended before a new NextRenderer is created and switched on. Only after that is
		 * canLockCanvas set, which lets render() draw. On hiding, a running renderer is switched
		 * off and canLockCanvas is cleared, so a late render() call returns without locking the
		 * canvas.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {

			if (visible) {

				if (mRenderer != null && mRenderer.isStopping()) {
					try {
						// Blocks the calling thread until the old renderer's thread finishes; an
						// interrupt is only printed, and a new renderer is created anyway.
						mRenderer.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Log.e("dddd", "thres is ruunin");

				initThread();
				mRenderer.switchOn();
				canLockCanvas = true;

			} else {
				Log.e("dddd", "thres is off");
				if (mRenderer != null && mRenderer.isRunning()) {
					mRenderer.switchOff();
				}

				canLockCanvas = false;
			}

			super.onVisibilityChanged(visible);
		}

		/**
		 * Drops the reference to the previous renderer without stopping it; onVisibilityChanged
		 * switches it off or joins it before calling this. canLockCanvas stays false until the new
		 * renderer is switched on.
		 */
		public void initThread() {

			mRenderer = null;
			canLockCanvas = false;

			mRenderer = new NextRenderer(this);
		}

		/**
		 * Stores the new holder and size under the frame lock, then rebuilds everything that
		 * depends on the size: the background bitmap and destination rect, the position of every
		 * bubble within the new bounds, and the particle images.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			synchronized (mHolderLock) {
				mSurfaceHolder = holder;
				mSurfaceWidth = width;
				mSurfaceHeight = height;

				if (mDrawBackground) {
					loadBackground(bgNum);
				}

				for (NextBubbleParent object : mSwimmingObjects) {
					object.resetSwimmingObject(0.0F, mSurfaceWidth, mSurfaceHeight);
				}

				loadParticle(particleNum);
				Log.e("new particle", "new particle loaded=" + particleNum);
			}

		}

		/**
		 * Loads three particle bitmaps for set 1 to 5, and any other value falls back to set 1.
		 * doDraw indexes mImage with each particle's colour, so that index must stay between 0 and
		 * 2.
		 */
		private void loadParticle(int particleNum) {

			Log.e("new particle", "new particle loaded=" + particleNum);
			// The old bitmaps are released before the new ones load, so both sets are not held at
			// once.
			mImage[0] = null;
			mImage[1] = null;
			mImage[2] = null;
			System.gc();

			if (particleNum == 1) {

				mImage[0] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p11))
						.getBitmap();
				mImage[1] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p12))
						.getBitmap();
				mImage[2] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p13))
						.getBitmap();

			} else if (particleNum == 2) {

				mImage[0] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p21))
						.getBitmap();
				mImage[1] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p22))
						.getBitmap();
				mImage[2] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p23))
						.getBitmap();

			} else if (particleNum == 3) {

				mImage[0] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p31))
						.getBitmap();
				mImage[1] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p32))
						.getBitmap();
				mImage[2] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p33))
						.getBitmap();

			} else if (particleNum == 4) {

				mImage[0] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p41))
						.getBitmap();
				mImage[1] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p42))
						.getBitmap();
				mImage[2] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p43))
						.getBitmap();

			} else if (particleNum == 5) {

				mImage[0] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p51))
						.getBitmap();
				mImage[1] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p52))
						.getBitmap();
				mImage[2] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p53))
						.getBitmap();

			} else {
				mImage[0] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p11))
						.getBitmap();
				mImage[1] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p12))
						.getBitmap();
				mImage[2] = ((BitmapDrawable) getResources().getDrawable(R.drawable.p13))
						.getBitmap();
			}

		}

		/**
		 * The parameter shadows the bgNum field; callers pass the field's value.
		 */
		private void loadBackground(int bgNum) {
			this.background = null;

			background = null;
			System.gc();

			if (bgNum == 1) {
				background = getBackgroundBitmap(R.drawable.wallpaper1);
			} else if (bgNum == 2) {
				background = getBackgroundBitmap(R.drawable.wallpaper2);
			} else if (bgNum == 3) {
				background = getBackgroundBitmap(R.drawable.wallpaper3);
			} else if (bgNum == 4) {
				background = getBackgroundBitmap(R.drawable.wallpaper4);
			} else if (bgNum == 5) {
				background = getBackgroundBitmap(R.drawable.wallpaper5);
			} else if (bgNum == 6) {
				background = getBackgroundBitmap(R.drawable.wallpaper6);
			} else if (bgNum == 7) {
				background = getBackgroundBitmap(R.drawable.wallpaper7);
			} else if (bgNum == 8) {
				background = getBackgroundBitmap(R.drawable.wallpaper8);
			} else if (bgNum == 9) {
				background = getBackgroundBitmap(R.drawable.wallpaper9);
			} else if (bgNum == 10) {
				background = getBackgroundBitmap(R.drawable.wallpaper10);
			} else {
				background = getBackgroundBitmap(R.drawable.wallpaper11);
			}

			// Destination covers the full surface; render() draws the left surface-width strip of
			// the bitmap into it, scaled to the surface height.
			mDestinationBackgroundRect.set(0, 0, mSurfaceWidth, mSurfaceHeight);

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

			mSurfaceHolder = holder;

			// Registers for later settings changes, then calls the listener directly with a null
			// key so that every setting is loaded once; the listener ignores the key and rereads
			// everything.
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);

			// render() checks for null and returns; a frame already under way keeps the holder it
			// read, so its locked canvas is still posted.
			mSurfaceHolder = null;

			// Unregisters from the same preferences file; onSurfaceCreated registers again when a
			// new surface arrives.
			SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}

		/**
		 * Loads the background only when a surface exists and SurfaceHolder.isCreating() is false.
		 * During the first load from onSurfaceCreated the surface is still being created, so the
		 * bitmap is built later in onSurfaceChanged, once the size is known. Passing false keeps
		 * the old bitmap in memory, but render() stops drawing it.
		 */
		public void setBackgroundEnabled(Boolean checked) {
			mDrawBackground = checked;

			if (mDrawBackground) {
				if (mSurfaceHolder != null && !mSurfaceHolder.isCreating()) {
					loadBackground(bgNum);
				}
			}
		}

		/**
		 * Frame callback from NextRenderer. It holds mHolderLock for the whole frame and draws
		 * black, the background, the particles and then each bubble, resetting any bubble that has
		 * left the surface bounds.
		 */
		@Override
		public void render() {
			long currentTime;
			Canvas canvas = null;
			// Read once: onSurfaceDestroyed may clear the field while this frame is drawn.
			SurfaceHolder holder = mSurfaceHolder;

			if (holder == null) {
				return;
			}
			synchronized (mHolderLock) {
				canvas = null;
				try {

					if (canLockCanvas) {
						// Frames are skipped while the engine is hidden or the renderer is not yet
						// switched on.
						canvas = holder.lockCanvas();
					}
					if (canvas == null) {
						// Returning here still runs the finally block, which skips unlocking
						// because no canvas was obtained.
						return;
					}

					canvas.drawRGB(0, 0, 0);
					if (mDrawBackground && background != null && !background.isRecycled()) {
						// Source width is the surface width and source height is the whole bitmap
						// height, so only the vertical axis is stretched to fit the destination.
						mSourceBackgroundRect.set(0, 0, mSurfaceWidth, background.getHeight());
						canvas.drawBitmap(background, mSourceBackgroundRect, mDestinationBackgroundRect,
								null);
					}

					canvas.save();

					doDraw(canvas);

					currentTime = System.currentTimeMillis();

					for (NextBubbleParent swimmingObject : mSwimmingObjects) {
						swimmingObject.render(canvas, currentTime);
						// Called right after drawing, so a bubble that crossed an edge is
						// repositioned before the next frame.
						swimmingObject.resetSwimmingObjectIfNeeded(0.0F, mSurfaceWidth,
								mSurfaceHeight);
					}
					canvas.restore();

				} finally {
					// Unlocking in finally posts the canvas even if drawing throws, so the surface
					// is never left locked.
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}

			}

		}

		/**
		 * Rereads every setting no matter which key changed, then replaces the whole bubble list.
		 * All of this runs under the frame lock, so render() draws either the old complete set or
		 * the new one. The background and particle indexes are stored as strings and parsed with
		 * Integer.valueOf, so a non-numeric value throws NumberFormatException.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

			synchronized (mHolderLock) {
				bgNum = Integer.valueOf(prefs.getString("bgpref", "1"));
				setBackgroundEnabled(true);

				particleNum = Integer.valueOf(prefs.getString("particlepref", "1"));

				loadParticle(particleNum);

				sizeOfBubble = prefs.getString("bubblesize", "mixedsize");
				directionBubble = prefs.getString("floatingdirection", "bottom");
				bubbleColor = prefs.getString("bubblecolor", "white");
				numberOfBubbles = prefs.getInt("totalbubbles", numberOfBubbles);
				bubbleSpeed = prefs.getInt("velocitybubble", bubbleSpeed);
				savedUri = prefs.getString("picuri",null);
				customImageForBubble = prefs.getBoolean("custombubblechceckbox", false);
				// Integer division: the default speed 8 gives 2, and any speed below 4 gives 0.
				// The field is static, so it applies to the bubbles of every engine.
				NextBubbleParent.speedOfBubble = bubbleSpeed/4;

				if (directionBubble.equalsIgnoreCase("bottom")) {
					// The old list is dropped rather than cleared, so a reference to it held
					// elsewhere keeps its old contents.
					mSwimmingObjects = null;
					System.gc();
					mSwimmingObjects = new ArrayList<NextBubbleParent>();
					addGeneratedSwimmingObjects("bubble_", numberOfBubbles, bubbleColor, sizeOfBubble);
				} else if (directionBubble.equalsIgnoreCase("top")) {
					mSwimmingObjects = null;
					System.gc();
					mSwimmingObjects = new ArrayList<NextBubbleParent>();
					addGeneratedSwimmingObjects("top_", numberOfBubbles, bubbleColor, sizeOfBubble);
				} else if (directionBubble.equalsIgnoreCase("left")) {
					mSwimmingObjects = null;
					System.gc();
					mSwimmingObjects = new ArrayList<NextBubbleParent>();
					addGeneratedSwimmingObjects("left_", numberOfBubbles, bubbleColor, sizeOfBubble);
				} else if (directionBubble.equalsIgnoreCase("right")) {
					mSwimmingObjects = null;
					System.gc();
					mSwimmingObjects = new ArrayList<NextBubbleParent>();
					addGeneratedSwimmingObjects("right_", numberOfBubbles, bubbleColor, sizeOfBubble);
				} else {
					// Any other direction spreads the bubbles over several directions
					mSwimmingObjects = null;
					System.gc();
					mSwimmingObjects = new ArrayList<NextBubbleParent>();
					// Three quarters of the count (rounded down) are split equally among top,
					// right and left, and the bottom takes the rest. For example, 10 bubbles give
					// quarter 2 and bottom 10 − 6 = 4. Below 4 bubbles only bottom and top are
					// used: 3 gives 2 at the bottom and 1 at the top.
					if (numberOfBubbles >= 4) {
						int quarter = numberOfBubbles / 4;
						int bottomPart = numberOfBubbles - quarter * 3;
						addGeneratedSwimmingObjects("bubble_", bottomPart, bubbleColor, sizeOfBubble);
						addGeneratedSwimmingObjects("top_", quarter, bubbleColor, sizeOfBubble);
						addGeneratedSwimmingObjects("right_", quarter, bubbleColor, sizeOfBubble);
						addGeneratedSwimmingObjects("left_", quarter, bubbleColor, sizeOfBubble);
					} else {

						int half = numberOfBubbles / 2;
						int bottomPart = numberOfBubbles - half;
						addGeneratedSwimmingObjects("bubble_", bottomPart, bubbleColor, sizeOfBubble);
						addGeneratedSwimmingObjects("top_", half, bubbleColor, sizeOfBubble);

					}
				}
			}
		}

		/**
		 * Every touch event, moves included, adds up to two particles at the touch point. Up to
		 * two are reused from the recycle list first, and new ones are then created only to make
		 * up the pair and only while the particle list is under maxParticles. For example, with
		 * one particle waiting to be recycled, that one is reused and one new particle is created
		 * if fewer than 200 exist. Only ACTION_DOWN is passed to the bubbles, and it also records
		 * x1.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {

			int diff;
			int particlesToRecycle;
			Next_Particle fromRecycle;

			// Locked on the same list that doDraw locks on the renderer thread, so particles are
			// not added while a frame is moving and removing them.
			synchronized (mParticleList) {
				if (particleNum != 0) {
					if (mRecycleList.size() > 1) {
						particlesToRecycle = 2;
					} else {
						particlesToRecycle = mRecycleList.size();
					}
					for (int i = 0; i < particlesToRecycle; i++) {
						fromRecycle = mRecycleList.remove(0);
						fromRecycle.init((int) event.getX(), (int) event.getY());
						mParticleList.add(fromRecycle);
					}

					// The limit is checked once before adding the whole pair, so the count can go
					// one past it: at 199 particles, two new ones bring it to 201.
					if (maxParticles > mParticleList.size()) {
						diff = 2 - particlesToRecycle;
						for (int i = 0; i < diff; i++) {
							mParticleList.add(new Next_Particle((int) event.getX(), (int) event.getY()));
						}
					}
				}
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				for (NextBubbleParent swimmingObject : mSwimmingObjects) {
					swimmingObject.onTouchEvent(event, swimmingObject);
				}

				x1 = event.getX();

			}

			super.onTouchEvent(event);
		}

		/**
		 * Moves and draws each particle with its bitmap's top-left corner 10 pixels up and to the
		 * left of its position. A particle that ends up outside the surface is still drawn this
		 * frame, then moved to the recycle list for onTouchEvent to reuse.
		 */
		private void doDraw(Canvas canvas) {
			synchronized (mParticleList) {

				for (int i = 0; i < mParticleList.size(); i++) {
					Next_Particle particle = mParticleList.get(i);
					particle.move();
					canvas.drawBitmap(mImage[particle.color], particle.x - 10, particle.y - 10,
							mPaint);
					if (particle.x < 0 || particle.x > mSurfaceWidth || particle.y < 0
							|| particle.y > mSurfaceHeight) {
						mRecycleList.add(mParticleList.remove(i));
						// Stepping back after remove(i) keeps the next particle, which has shifted
						// into slot i, from being skipped.
						i--;
					}
				}
			}
		}

		private float offsetValueforNotWorkoing = 0.0f;
		private float offsetIncreseDecrese = 0.1f;
		/**
		 * Particles currently moving; guarded by its own monitor in doDraw and onTouchEvent.
		 */
		private ArrayList<Next_Particle> mParticleList = new ArrayList<Next_Particle>();
		/**
		 * Off-screen particles waiting for reuse; only touched while the mParticleList lock is
		 * held.
		 */
		private ArrayList<Next_Particle> mRecycleList = new ArrayList<Next_Particle>();
		/**
		 * Three bitmaps of the current particle set, filled by loadParticle and indexed by
		 * Next_Particle.color.
		 */
		private Bitmap[] mImage = new Bitmap[3];
		private Paint mPaint;
		/**
		 * Cap on the live particle count, checked in onTouchEvent before creating new particles.
		 */
		private int maxParticles = 200;
		/**
		 * Particle set from 1 to 5 read from preferences; onTouchEvent spawns no particles when it
		 * is 0.
		 */
		private int particleNum = 1;

	}

}
