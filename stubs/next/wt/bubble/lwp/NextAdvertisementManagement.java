package next.wt.bubble.lwp;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad service, which is not rebuilt here: showAds() only logs that an ad would
 * show.
 */
public class NextAdvertisementManagement {
	public static final String TAG = "NextAdvertisement";
	private final Activity mActivity;

	public NextAdvertisementManagement(Activity activity) {
		mActivity = activity;
	}

	public void showAds() {
		Log.i(TAG, "An ad would show over " + mActivity.getClass().getSimpleName());
	}
}
