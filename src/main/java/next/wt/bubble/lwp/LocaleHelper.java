package next.wt.bubble.lwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** Applies the language saved by the settings screen to a context. */
public class LocaleHelper {
	/**
	 * Records the device's language as "mdafaultnextsystemlanguage" and returns base with the
	 * locale of the saved "mprefnextlanguagestring" (defaultLanguage when none is saved, the
	 * device's language when it is "").
	 */
	public static Context onAttach(Context base, String defaultLanguage) {
		SharedPreferences prefs = base.getSharedPreferences(NextWallpaperSettings.SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		String systemLanguage = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
		prefs.edit().putString("mdafaultnextsystemlanguage", systemLanguage).apply();
		String code = prefs.getString("mprefnextlanguagestring", defaultLanguage);
		Locale locale;
		if (code.equalsIgnoreCase("zh-rCN")) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (code.equalsIgnoreCase("zh-rTW")) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else {
			locale = new Locale(code.isEmpty() ? systemLanguage : code);
		}
		Configuration config = new Configuration(base.getResources().getConfiguration());
		config.setLocale(locale);
		return base.createConfigurationContext(config);
	}
}
