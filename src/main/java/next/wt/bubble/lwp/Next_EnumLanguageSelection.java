package next.wt.bubble.lwp;

/**
 * The languages of the settings' language list; the list's values are these indexes. The first
 * stands for the device's own language.
 */
public enum Next_EnumLanguageSelection {
	SystemLanguage, English, German, Portuguese, French, Hindi, Spanish, Italian, Russian, Indonesian,
	Dutch, Polish, Arabic, ChineseSimplified, ChineseTraditional, Bulgarian, Catalan, Czech, Danish,
	Estonian, Persian, Finnish, Greek, HaitianCreole, Hungarian, Japanese, Korean, Latvian, Lithuanian,
	Malay, Norwegian, Romanian, Slovak, Slovenian, Swedish, Thai, Turkish, Ukrainian, Urdu, Vietnamese
}
