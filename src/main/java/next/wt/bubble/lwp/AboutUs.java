package next.wt.bubble.lwp;

import android.app.Activity;
import android.os.Bundle;

/** The About screen: the app's name and a line about it. */
public class AboutUs extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
	}
}
