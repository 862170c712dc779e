package next.wt.bubble.lwp;

/**
 * Drawing thread of the wallpaper engine: once switched on, it calls render() on its callback
 * about 30 times a second until it is switched off.
 */
public class NextRenderer extends Thread {
	private static final long FRAME_MILLIS = 1000 / 30;

	public interface RendererCallback {
		void render();
	}

	private final RendererCallback mCallback;
	private volatile boolean mRunning = false;
	private volatile boolean mStopping = false;

	public NextRenderer(RendererCallback callback) {
		super("NextRenderer");
		mCallback = callback;
	}

	public void switchOn() {
		mRunning = true;
		start();
	}

	/**
	 * Asks the loop to end; the thread may still be finishing a frame, so isStopping() stays
	 * true until it has ended.
	 */
	public void switchOff() {
		mStopping = true;
		mRunning = false;
		interrupt();
	}

	public boolean isRunning() {
		return mRunning;
	}

	public boolean isStopping() {
		return mStopping && isAlive();
	}

	@Override
	public void run() {
		while (mRunning) {
			long start = System.currentTimeMillis();
			mCallback.render();
			long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
