/*
 * Drives the settings activity under Robolectric with native graphics and checks what each
 * preference does: what it writes to the preferences file, which activity it starts, which toast
 * or dialog appears and how many ads are logged. The helpers share the activity and prefs fields
 * that open() fills, so each test calls open() before using them. Later tests follow the
 * own-picture flow through permission, pick, crop and save, then the language switch and the cache
 * helpers.
 */
package next.wt.bubble.lwp;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private NextWallpaperSettings activity;
	private SharedPreferences prefs;

	/**
	 * setup() takes the activity through create, start and resume, so the preference screen exists
	 * before findPreference is called.
	 */
	private NextWallpaperSettings open() {
		activity = Robolectric.buildActivity(NextWallpaperSettings.class).setup().get();
		prefs = activity.getSharedPreferences(NextWallpaperSettings.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return activity;
	}

	/**
	 * Calls the click listener itself rather than performClick, so a preference without a listener
	 * throws a NullPointerException here; the preference is returned for further checks.
	 */
	private Preference click(String key) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return preference;
	}

	/**
	 * Calls the change listener directly, so nothing is persisted by the preference itself; only
	 * what the listener does with the value counts.
	 */
	private void change(String key, Object value) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	/**
	 * Takes the next intent off the activity's started-activities queue, so repeated calls return
	 * later intents and null once the queue is empty.
	 */
	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Ads are counted as log lines under NextAdvertisementManagement.TAG, so these tests expect
	 * exactly one line per ad shown.
	 */
	private static int adsShown() {
		return ShadowLog.getLogsForTag(NextAdvertisementManagement.TAG).size();
	}

	/**
	 * PNG is lossless, so the quality argument of 100 does not change any pixel.
	 */
	private static void writePng(Bitmap bitmap, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Every listed key must resolve to a preference; the defaults checked after are background 1,
	 * speed 8, and the own-picture preference disabled until its checkbox is ticked.
	 */
	@Test
	public void opensWithEveryPreferenceStoredInItsFile() {
		open();
		for (String key : new String[] { "bgpref", "particlepref", "bubblecolor", "bubblesize",
				"floatingdirection", "totalbubbles", "velocitybubble", "custombubblechceckbox", "custombubbleimg",
				"language", "reserallprefernce", "share", "about", "rateus", "app1pref", "app2pref", "app3pref",
				"app4pref", "surpricepref" }) {
			assertNotNull(key, activity.findPreference(key));
		}
		assertEquals("1", prefs.getString("bgpref", null));
		// 8 divided by 4 gives 2, the same value NextBubbleParent.speedOfBubble starts with.
		assertEquals(8, prefs.getInt("velocitybubble", -1));
		assertFalse(activity.findPreference("custombubbleimg").isEnabled());
	}

	@Test
	public void seekBarStoresTheBubbleCountAsAnInt() {
		open();
		Preference count = activity.findPreference("totalbubbles");
		// getInt would throw a ClassCastException if the value were stored as a string, so this
		// also checks the stored type.
		assertEquals(5, prefs.getInt("totalbubbles", -1));
		// performClick opens the dialog, and onCreateDialogView builds the SeekBar then; only
		// after this does the private mSeekBar exist for reflection to reach.
		count.performClick(activity.getPreferenceScreen());
		((SeekBar) ReflectionHelpers.getField(count, "mSeekBar")).setProgress(12);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// The dialog's button click is handled through a Handler and onDialogClosed runs on
		// dismiss, so the main looper is idled before the stored value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, prefs.getInt("totalbubbles", -1));
		assertEquals("12", count.getSummary());
	}

	@Test
	public void resetAllClearsTheFileAndRestartsTheScreen() {
		open();
		// commit writes synchronously, so the value is in the file before the reset runs and its
		// removal can be seen.
		prefs.edit().putString("bgpref", "7").commit();
		click("reserallprefernce");
		// The reset is expected to remove the key, show the restore toast, finish this screen and
		// start a new instance of the same screen.
		assertFalse(prefs.contains("bgpref"));
		assertEquals(activity.getString(R.string.restore_all), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(NextWallpaperSettings.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void shareSendsTheStoreLink() {
		open();
		click("share");
		Intent sent = next();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Only the end of the shared text is checked, so any wording before the store link passes.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=next.wt.bubble.lwp"));
	}

	@Test
	public void aboutOpensTheAboutScreen() {
		open();
		click("about");
		Intent about = next();
		assertEquals(AboutUs.class.getName(), about.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(AboutUs.class, about).setup().get();
		// android.R.id.content wraps whatever setContentView added, so its first child is the
		// layout root, and the app name is expected as that root's first child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.app_name), ((TextView) layout.getChildAt(0)).getText());
	}

	@Test
	public void storeLinksFallBackToTheWebWithoutAStoreApp() {
		open();
		click("rateus");
		// Robolectric starts any intent while activity checking is off, so these first links go
		// out in the store-app scheme.
		assertEquals("market://details?id=next.wt.bubble.lwp", next().getDataString());
		click("app1pref");
		assertEquals("market://details?id=" + activity.getString(R.string.app1_url), next().getDataString());

		// With checking on, an intent that no activity resolves throws ActivityNotFoundException;
		// only the two web addresses get a resolver, so each click that succeeds must have fallen
		// back to the web form.
		shadowOf(activity.getApplication()).checkActivities(true);
		// A minimal resolver entry; only the package and activity names need to be filled in.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		String web = "http://play.google.com/store/apps/details?id=";
		for (String id : new String[] { "next.wt.bubble.lwp", activity.getString(R.string.app2_url) }) {
			shadowOf(activity.getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web + id)), browser);
		}
		click("rateus");
		assertEquals(web + "next.wt.bubble.lwp", next().getDataString());
		click("app2pref");
		assertEquals(web + activity.getString(R.string.app2_url), next().getDataString());
	}

	@Test
	public void adsShowOnOpenAndOnTheirPreferences() {
		open();
		assertEquals(0, adsShown());
		// No ad right after open, one after two seconds of main-looper time: the first ad is
		// expected only after a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, adsShown());
		// Each of these three listeners is expected to show one ad, taking the count from 1 to 4.
		click("bgpref");
		change("bubblecolor", "pink");
		click("surpricepref");
		assertEquals(4, adsShown());
	}

	@Test
	public void withoutNetworkNoLinkOrAdOnlyTheNetworkToast() {
		// With no active network, NextUtilNetwork.isNetworkAvailable returns false for the whole
		// test.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		// Three seconds is more than the two the online test waits, so a delayed ad would already
		// have been logged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		click("bgpref");
		change("bubblecolor", "pink");
		click("surpricepref");
		click("rateus");
		click("app3pref");
		assertEquals(0, adsShown());
		// No store link may start anything, and the last toast must be the network notice.
		assertNull(next());
		assertEquals(activity.getString(R.string.network_check), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Storage is granted before open, so the own-picture click goes to the picker without asking
	 * for permission.
	 */
	@Test
	public void ownPictureIsPickedCroppedAndSaved() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
		open();
		((CheckBoxPreference) activity.findPreference("custombubblechceckbox")).setChecked(true);
		// setChecked only changes the box; its click listener is then called by hand, and the
		// image preference is expected to be enabled as a result.
		click("custombubblechceckbox");
		// click returns the preference, so this opens the picker and checks the enabled state in
		// one line.
		assertTrue(click("custombubbleimg").isEnabled());
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

		Uri picked = Uri.parse("content://media/picked");
		// The pick result comes back under the pick's own request code, and the activity is
		// expected to start the crop screen on that same uri.
		activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(picked, crop.intent.getData());

		// The activity chooses where the crop should be written; the test writes a 256-pixel blue
		// square there and reports it under the crop's request code.
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap square = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.BLUE);
		writePng(square, output.getPath());
		activity.onActivityResult(crop.requestCode, Activity.RESULT_OK,
				new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		// saveBitmap names the file with File.createTempFile, so the name begins with the prefix
		// it was given.
		String saved = prefs.getString("picuri", "");
		assertTrue(saved, new File(saved).getName().startsWith("fianlbubble"));
		Bitmap bubble;
		try (FileInputStream in = new FileInputStream(saved)) {
			bubble = BitmapFactory.decodeStream(in);
		}
		// In a 256-pixel square the inscribed circle has radius 128 around 128,128: the centre
		// keeps its blue, while corner 0,0 lies outside the circle and is cleared by cutToCircle.
		assertEquals(Color.BLUE, bubble.getPixel(128, 128));
		assertEquals(Color.TRANSPARENT, bubble.getPixel(0, 0));
	}

	@Test
	public void ownPictureAsksForStorageAsTheUserAnswered() {
		open();
		// Without a grant, the first click asks for storage and records checked_perm.
		click("custombubbleimg");
		ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
		assertEquals(READ_EXTERNAL_STORAGE, first.requestedPermissions[0]);
		assertTrue(prefs.getBoolean("checked_perm", false));

		// When the system says a rationale should be shown, another click asks again, giving a new
		// request object.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
		click("custombubbleimg");
		ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
		assertNotSame(first, second);

		// Asked before and no rationale wanted: the click shows a dialog instead of asking again,
		// so the last request stays the same object.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
		click("custombubbleimg");
		assertSame(second, shadowOf(activity).getLastRequestedPermission());
		// Earlier intents are cleared so that next() below returns only what the dialog's positive
		// button starts.
		shadowOf(activity).clearNextStartedActivities();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = next();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:next.wt.bubble.lwp", settings.getDataString());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
		// After a grant is reported, the picker is expected to open straight away.
		activity.onRequestPermissionsResult(12, new String[] { READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Intent.ACTION_GET_CONTENT, next().getAction());
	}

	@Test
	public void failedSaveKeepsTheOldPicture() throws Exception {
		// The old picture file and a valid 8x8 crop result exist before open, and picuri points at
		// the old file.
		File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.png");
		File crop = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cropped");
		writePng(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), crop.getPath());
		old.createNewFile();
		RuntimeEnvironment.getApplication().getSharedPreferences(NextWallpaperSettings.SHARED_PREFS_NAME, 0)
				.edit().putString("picuri", old.getPath()).commit();
		open();
		File files = activity.getFilesDir();
		// The files folder is replaced by a plain file, so createTempFile inside it fails and
		// saveBitmap returns null.
		NextWallpaperSettings.deleteDir(files);
		files.createNewFile();
		activity.onActivityResult(6709, Activity.RESULT_OK,
				new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(crop)));
		// saveBitmap deletes oldPath only after a successful write, so after this failure picuri
		// must keep the old path and the old file must still exist.
		assertEquals(old.getPath(), prefs.getString("picuri", null));
		assertTrue(old.exists());
	}

	@Test
	public void chosenLanguageIsSavedAppliedAndKeptOnRestart() {
		open();
		// ChineseSimplified has ordinal 13 in the language list, and that choice is expected to
		// store the code zh-rCN.
		change("language", String.valueOf(Next_EnumLanguageSelection.ChineseSimplified.ordinal()));
		assertEquals("zh-rCN", prefs.getString("mprefnextlanguagestring", null));
		assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
		// A new screen is expected to come up in the stored language; LocaleHelper.onAttach maps
		// zh-rCN to Locale.SIMPLIFIED_CHINESE.
		NextWallpaperSettings restarted = Robolectric.buildActivity(NextWallpaperSettings.class).setup().get();
		assertEquals(Locale.SIMPLIFIED_CHINESE, restarted.getResources().getConfiguration().getLocales().get(0));
	}

	@Test
	@Config(qualifiers = "fr")
	public void systemLanguageChoiceUsesTheRecordedDeviceLanguage() {
		// The qualifier runs the device in French, so fr is the device language the screen sees.
		open();
		activity.doLanguageChange(Next_EnumLanguageSelection.ChineseTraditional.ordinal());
		assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
		// Choosing SystemLanguage stores the empty code, and LocaleHelper.onAttach turns an empty
		// code into the device language, fr here.
		activity.doLanguageChange(Next_EnumLanguageSelection.SystemLanguage.ordinal());
		assertEquals("", prefs.getString("mprefnextlanguagestring", null));
		assertEquals(new Locale("fr"), Locale.getDefault());
		NextWallpaperSettings restarted = Robolectric.buildActivity(NextWallpaperSettings.class).setup().get();
		assertEquals("fr", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void deleteCacheEmptiesTheCacheAndDeleteDirStopsAtAFailure() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A two-level folder holding a file checks that deleteCache removes nested content.
		File nested = new File(context.getCacheDir(), "a/b");
		nested.mkdirs();
		new File(nested, "f").createNewFile();
		NextWallpaperSettings.deleteCache(context);
		assertFalse(new File(context.getCacheDir(), "a").exists());

		File locked = new File(context.getCacheDir(), "locked");
		locked.mkdirs();
		// File.isDirectory follows the link, so deleteDir walks into the /proc folder, whose
		// entries cannot be deleted; that failure must make it return false with the link still in
		// place.
		Files.createSymbolicLink(new File(locked, "proc").toPath(), Paths.get("/proc/sys/kernel/random"));
		assertFalse(NextWallpaperSettings.deleteDir(locked));
		assertTrue(new File(locked, "proc").exists());
	}
}
