/*
 * Runs the wallpaper's settings screen. It binds a preference XML to the shared preferences file
 * named by SHARED_PREFS_NAME and attaches click and change listeners to those preferences.
 * Depending on the preference, a listener shows ads when a network is present, opens store or
 * share intents, clears all values, switches the UI language, or lets the user pick a custom
 * bubble image. The image path runs from a storage-permission check through Crop.pickImage,
 * onActivityResult, beginCrop and handleCrop, and ends with the saved image's location stored
 * under "picuri". The field sp is set in onCreate and must exist before requestPermission,
 * handleCrop or doLanguageChange run, because each of them reads or writes it.
 */
package next.wt.bubble.lwp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.Locale;

public class NextWallpaperSettings extends PreferenceActivity {
	/**
	 * Name of the preferences file used by the preference manager, by sp and by the reset handler,
	 * so every setting shown here is kept in this one file.
	 */
	public static final String SHARED_PREFS_NAME = "wallpapersettingsprefs";
	private SharedPreferences sp;
	private Preference resetAllPreferences,customBubbleImagePref;
		/**
		 * Name passed to Next_Utils.saveBitmap when the cropped custom bubble image is saved.
		 */
		private static final String finalBubbleName="fianlbubble";
	private CheckBoxPreference cBoxPrefCustomBubble;
	/**
	 * Location of the previously saved bubble image, read from "picuri" in onCreate and passed to
	 * saveBitmap when a new crop is saved.
	 */
	private String savedUri = null;
	/**
	 * Built once in onCreate and reused by every offline branch below.
	 */
	private Toast noNetworkToast;
	private  NextAdvertisementManagement adMgt;

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context through LocaleHelper.onAttach, with "en" as its second argument,
		// before the activity uses that context.
		super.attachBaseContext(LocaleHelper.onAttach(base, "en"));

	}

	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			super.applyOverrideConfiguration(getBaseContext().getResources()
					.getConfiguration());

		} else {
			super.applyOverrideConfiguration(getBaseContext().getResources()
					.getConfiguration());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Crop.pickImage(NextWallpaperSettings.this);
			}
		}
	}


	/**
	 * Asks for storage read access in one of three ways. The very first call requests it and sets
	 * "checked_perm" so later calls skip that branch. After that, if the system says a rationale
	 * should be shown, it requests again. Otherwise an alert offers to open this app's details
	 * page in system settings. Below API 23 it returns at once.
	 */
	public void requestPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		if(!sp.getBoolean("checked_perm",false))
		{
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
			// commit writes the flag synchronously, so it is stored before the permission dialog
			// returns.
			sp.edit().putBoolean("checked_perm",true).commit();
		}
		else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Need Storage Permission!!").setMessage("Need Storage permssion to read picture from gallery only,Proceed to allow Permission from Settings.")
					.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								Intent i = new Intent();
								i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
								i.setData(Uri.fromParts("package", getPackageName(), null));
								// Any failure to launch the settings page is swallowed, and the
								// dialog simply closes.
								startActivityForResult(i, 12);
							} catch (Exception e) {

							}
						}
					}).setNegativeButton("Cancel", null).create().show();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, because the delayed runnable and several listeners below
		// all use this instance.
		adMgt=new NextAdvertisementManagement(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		noNetworkToast =Toast.makeText(NextWallpaperSettings.this, getString(R.string.network_check), Toast.LENGTH_LONG);
		Log.e("My Language2",
				getResources().getConfiguration().locale.getDisplayName()+" "+getResources().getString(R.string.settings));


		// When online, an ad is shown 2000 ms after creation; an ActivityNotFoundException from
		// the ad call is only logged.
		if (NextUtilNetwork.isNetworkAvailable(this)) {
			new Handler().postDelayed(new Runnable() {


				@Override
				public void run() {
					try {
						adMgt.showAds();
					}catch (ActivityNotFoundException ex){
						ex.printStackTrace();
					}

				}
			},2000);
			}

		// The file name must be set before addPreferencesFromResource, so the inflated preferences
		// read and write SHARED_PREFS_NAME instead of the default file.
		getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.prefs_wallpaper_settings);
		sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		savedUri = sp.getString("picuri", null);
		final Preference app1pref=findPreference("app1pref");
		final Preference app2pref=findPreference("app2pref");
		final Preference app3pref=findPreference("app3pref");
		final Preference app4pref=findPreference("app4pref");
		final Preference surprisepref=findPreference("surpricepref");


		final ListPreference bgListPref = (ListPreference) findPreference("bgpref");
		// Returning false lets the list dialog open as usual after the ad call.
		bgListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (NextUtilNetwork.isNetworkAvailable(NextWallpaperSettings.this)) {
					adMgt.showAds();
				}

				return false;

			}
		});

		ListPreference bubbleColorPref=(ListPreference)findPreference("bubblecolor");
		// Returning true accepts the new colour value so the preference stores it.
		bubbleColorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				if (NextUtilNetwork.isNetworkAvailable(NextWallpaperSettings.this)) {
					adMgt.showAds();
				}
				return true;
			}
		});


		ListPreference bubbleSizePref=(ListPreference)findPreference("bubblesize");
		bubbleSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				NextUtilNetwork.isNetworkAvailable(NextWallpaperSettings.this);

				return false;
			}
		});

		// The list's values are strings holding an index into Next_EnumLanguageSelection; the
		// string is parsed to an int and passed on. Returning true lets the preference store the
		// new value.
		findPreference("language").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				doLanguageChange(Integer.parseInt((String) newValue));
				return true;
			}
		});

		resetAllPreferences = findPreference("reserallprefernce");
		resetAllPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@SuppressLint("CommitPrefEdits")
			public boolean onPreferenceClick(Preference preference) {
				// Clears every key in the settings file, including picuri, checked_perm and the
				// stored language code. It then restarts this activity with its own intent and no
				// animations, so every widget re-reads the now empty values.
				final SharedPreferences resetPref = NextWallpaperSettings.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
				resetPref.edit().clear().commit();
				Toast.makeText(NextWallpaperSettings.this, getResources().getString(R.string.restore_all), Toast.LENGTH_LONG).show();
				try {
					Intent resetSettings = getIntent();
					// Calling overridePendingTransition on both sides of finish and startActivity
					// suppresses both the closing and the opening animation.
					overridePendingTransition(0, 0);
					resetSettings.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					overridePendingTransition(0, 0);
					startActivity(resetSettings);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});

		findPreference("share").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				callShareIntent();
				return false;
			}
		});
		findPreference("about").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Launches a class named AboutUs in this app's package; the component name is
				// built from the package name at run time.
				NextWallpaperSettings.this.startActivity(new Intent().setComponent(new ComponentName(NextWallpaperSettings.this, NextWallpaperSettings.this.getPackageName() + ".AboutUs")));
				return false;
			}
		});
		findPreference("rateus").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (NextUtilNetwork.isNetworkAvailable(NextWallpaperSettings.this)) {
					// Tries the store app's market: link first, then falls back to the web page
					// for the same package if no activity handles that link.
					final  Uri marketUri = Uri.parse("market://details?id=" + NextWallpaperSettings.this.getPackageName());
					Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					try {
						startActivity(goToMarketIntent);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=" + NextWallpaperSettings.this.getPackageName())));
					}
				} else {
					noNetworkToast.show();

				}
				return false;
			}
		});
		app1pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each of the four app entries reads a package name from string resources and
				// passes it to callPerApps.
				callPerApps(NextWallpaperSettings.this.getResources().getString(R.string.app1_url));
				return false;
			}
		});
		app2pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				callPerApps(NextWallpaperSettings.this.getResources().getString(R.string.app2_url));
				return false;
			}
		});
		app3pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				callPerApps(NextWallpaperSettings.this.getResources().getString(R.string.app3_url));
				return false;
			}
		});
		app4pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				callPerApps(NextWallpaperSettings.this.getResources().getString(R.string.app4_url));
				return false;
			}
		});

		surprisepref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Shows an ad only when online; otherwise shows the shared no-network toast.
				if (NextUtilNetwork.isNetworkAvailable(NextWallpaperSettings.this)) {
					try {
						adMgt.showAds();
					} catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
					}
				} else {
					noNetworkToast.show();

				}
				return false;
			}
		});


		customBubbleImagePref=findPreference("custombubbleimg");
		cBoxPrefCustomBubble=( CheckBoxPreference)findPreference("custombubblechceckbox");
		// The image picker entry is enabled only while the custom bubble checkbox is ticked.
		customBubbleImagePref.setEnabled(cBoxPrefCustomBubble.isChecked());
		customBubbleImagePref.setEnabled(cBoxPrefCustomBubble.isChecked());
		cBoxPrefCustomBubble.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The click listener runs after the checkbox has toggled, so isChecked already
				// gives the new state.
				customBubbleImagePref.setEnabled(cBoxPrefCustomBubble.isChecked());
				return false;
			}
		});

		customBubbleImagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// On API 23 and above without storage access, the permission flow runs instead.
				// The picker then opens later from onRequestPermissionsResult once access is
				// granted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermission();
						return false;
					}
				}
				Crop.pickImage(NextWallpaperSettings.this);
				return false;
			}
		});
	}
	/**
	 * Trims the package name, then opens its store page through a market: link. If that launch
	 * throws, it opens the web store link instead. When offline it only shows the toast.
	 */
	protected void callPerApps(String appPackageName) {
		appPackageName = appPackageName.trim();
		if (NextUtilNetwork.isNetworkAvailable(NextWallpaperSettings.this)) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (Exception ex) {
				ex.printStackTrace();

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
				startActivity(i);
			}
		} else {
			noNetworkToast.show();

		}
	}
	/**
	 * Sends a plain-text share with the app name as subject and a message followed by this app's
	 * web store link.
	 */
	private void callShareIntent() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_friends_text) + " " + Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName()));
		startActivity(sendIntent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked image is cropped first; the crop result is then saved as the bubble
		if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
		// The picked image's Uri becomes the crop source; only a successful pick starts cropping.
		beginCrop(data.getData());
		} else if (requestCode == Crop.REQUEST_CROP) {
		handleCrop(resultCode, data);
		}
	}

	/**
	 * Crops into a fixed file named "cropped" in the cache directory, so each new crop overwrites
	 * the previous one. The output is square and at most 256 by 256 pixels.
	 */
	private void beginCrop(Uri source) {
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().withMaxSize(256,256).start(this);
	}

	/**
	 * On a successful crop, turns the crop output into the final bubble bitmap and saves it
	 * through Next_Utils.saveBitmap together with the previous location. The returned location is
	 * recorded under "picuri". A null bitmap or null location leaves the stored value unchanged,
	 * and a cancelled or failed crop does nothing.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			Bitmap img= Next_Utils.getFinalBubbleForSave(Crop.getOutput(result).toString(),this);
			if(img!=null)
			{
				String uri = Next_Utils.saveBitmap(img, finalBubbleName, this, savedUri);
				if (uri != null)
					sp.edit().putString("picuri", uri).commit();
			}
			NextUtilNetwork.isNetworkAvailable(NextWallpaperSettings.this);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Deletes the given context's cache directory tree; any exception is swallowed.
	 */
	public static void deleteCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes children depth-first and stops at the first child that fails, returning false. A
	 * plain file skips the loop and is deleted directly. Returns whether the final delete
	 * succeeded.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}

	/**
	 * Maps the chosen index to a language code and stores it. It then builds the matching Locale,
	 * applies it as the default and to the base resources, and rebuilds the activity. Always
	 * returns null.
	 */
	protected Void doLanguageChange(int selectedLanguageIndex) {
		String selectedLanguageCode = "";
		// values()[index] follows declaration order, so the list's values must match the enum's
		// order. An index outside that range throws ArrayIndexOutOfBoundsException.
		switch (Next_EnumLanguageSelection.values()[selectedLanguageIndex]) {
			case English:
				selectedLanguageCode = "en";
				break;
			case German:
				selectedLanguageCode = "de";
				break;
			case Portuguese:
				selectedLanguageCode = "pt";
				break;
			case French:
				selectedLanguageCode = "fr";
				break;
			case Hindi:
				selectedLanguageCode = "hi";
				break;
			case Spanish:
				selectedLanguageCode = "es";
				break;
			case Italian:
				selectedLanguageCode = "it";
				break;
			case Russian:
				selectedLanguageCode = "ru";
				break;
			case Indonesian:
				selectedLanguageCode = "in";
				break;
			case Dutch:
				selectedLanguageCode = "nl";
				break;
			case Polish:
				selectedLanguageCode = "pl";
				break;
			case Arabic:
				selectedLanguageCode = "ar";
				break;
			case ChineseSimplified:
				// The two Chinese entries use resource-style region codes. Below they are mapped
				// to Locale constants instead of being passed to new Locale.
				selectedLanguageCode = "zh-rCN";
				break;
			case ChineseTraditional:
				selectedLanguageCode = "zh-rTW";
				break;
			case Bulgarian:
				selectedLanguageCode = "bg";
				break;
			case Catalan:
				selectedLanguageCode = "ca";
				break;
			case Czech:
				selectedLanguageCode = "cs";
				break;
			case Danish:
				selectedLanguageCode = "da";
				break;
			case Estonian:
				selectedLanguageCode = "et";
				break;
			case Persian:
				selectedLanguageCode = "fa";
				break;
			case Finnish:
				selectedLanguageCode = "fi";
				break;
			case Greek:
				selectedLanguageCode = "el";
				break;
			case HaitianCreole:
				selectedLanguageCode = "ht";
				break;
			case Hungarian:
				selectedLanguageCode = "hu";
				break;
			case Japanese:
				selectedLanguageCode = "ja";
				break;
			case Korean:
				selectedLanguageCode = "ko";
				break;
			case Latvian:
				selectedLanguageCode = "lv";
				break;
			case Lithuanian:
				selectedLanguageCode = "lt";
				break;
			case Malay:
				selectedLanguageCode = "ms";
				break;
			case Norwegian:
				selectedLanguageCode = "no";
				break;
			case Romanian:
				selectedLanguageCode = "ro";
				break;
			case Slovak:
				selectedLanguageCode = "sk";
				break;
			case Slovenian:
				selectedLanguageCode = "sl";
				break;
			case Swedish:
				selectedLanguageCode = "sv";
				break;
			case Thai:
				selectedLanguageCode = "th";
				break;
			case Turkish:
				selectedLanguageCode = "tr";
				break;
			case Ukrainian:
				selectedLanguageCode = "uk";
				break;
			case Urdu:
				selectedLanguageCode = "ur";
				break;
			case Vietnamese:
				selectedLanguageCode = "vi";
				break;
			// Any constant not listed leaves the code empty, which later selects the stored system
			// language.
			default:
				break;
		}


		// The code is stored even when empty, so the rebuilt screen and other readers of this key
		// see the same choice.
		sp.edit().putString("mprefnextlanguagestring", selectedLanguageCode).commit();
		Locale locale = null;
		if (selectedLanguageCode.equalsIgnoreCase("zh-rCN") || selectedLanguageCode.equalsIgnoreCase("zh-rTW")) {
			if (selectedLanguageCode.equalsIgnoreCase("zh-rCN")) {
				locale = Locale.SIMPLIFIED_CHINESE;
			} else {
				locale = Locale.TRADITIONAL_CHINESE;
			}
		} else {
			if (!selectedLanguageCode.equalsIgnoreCase("")) {
				locale = new Locale(selectedLanguageCode);
			} else {
				// An empty code falls back to the value under "mdafaultnextsystemlanguage", or to
				// "en" if that key is absent.
				String defaultSystemLanguage = sp.getString("mdafaultnextsystemlanguage", "en");
				locale = new Locale(defaultSystemLanguage);
			}
		}
		Locale.setDefault(locale);
		final Configuration config = new Configuration();
		config.locale = locale;
		// Updates the base context's resources, so strings reloaded on rebuild use the new locale.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// recreate rebuilds this activity in place. Older versions instead finish the activity
			// and restart it with its own intent and no animation.
			recreate();
		} else {
			try {
				Intent resetSettings = getIntent();
				overridePendingTransition(0, 0);
				resetSettings.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				finish();
				overridePendingTransition(0, 0);
				startActivity(resetSettings);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}
}
