/*
 * Maps a stored language choice to a Locale and applies it to a Context's resources. The choice is
 * an int kept as a string under mLanguage in the default preferences. getLanguage turns it into a
 * code such as "fr" or "zh_TW", and setSelectedLanguage splits codes that contain an underscore
 * into language and region. setLanguage then installs the result as the JVM default and as the
 * resources' configuration. setDefaultLanguage seeds the preference from the device language, and
 * getLanguageText looks the choice up in R.array.languages.
 */
package com.obbemex.photoLocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LanguageLoaders {

	public static final String LANGUAGE_PREF = "mLanguage";

	public static final String TRAD_CHINESE_CODE = "zh_TW";

	public static final String SIMP_CHINESE_CODE = "zh_CN";

	public static final String ITALI_CODE = "it";

	public static final String FINNISH_CODE = "fi";

	public static final String DANISH_CODE = "da";

	public static final String ENGLISH_CODE = "en";

	public static final String ARABIC_CODE = "ar";

	public static final String BRAZIL_CODE = "pt_BR";

	public static final String INDONESIA_CODE = "in";

	public static final String SYSTEM_CODE = "system";

	public static final String SPANISH_CODE = "es";

	public static final String KOREA_CODE = "ko";

	public static final String VIETNAM_CODE = "vi";

	public static final String FRENCH_CODE = "fr";

	public static final String GERMAN_CODE = "de";

	public static final String RUSIA_CODE = "ru";

	public static final String POLISH_CODE = "pl";

	public static final String DUTCH_CODE = "nl";

	public static final String HUNGARY_CODE = "hu";

	public static final String TURKEY_CODE = "tr";

	public static final String UKRAINE_CODE = "uk";

	public static final String PORTUGUESE_CODE = "pt_PT";

	public static final String THAI_CODE = "th";


	public static final int SYSTEM = 0;

	public static final int SPANISH = 1;

	public static final int INDONESIA = 2;

	public static final int BRAZIL = 3;

	public static final int ARABIC = 4;

	public static final int ENGLISH = 5;

	public static final int SIMP_CHINESE = 6;

	public static final int TRAD_CHINESE = 7;

	public static final int DANISH = 8;

	public static final int DUTCH = 9;

	public static final int FINNISH = 10;

	public static final int FRENCH = 11;

	public static final int GERMAN = 12;

	public static final int HINDI = 13;

	public static final int HUNGARY = 14;

	public static final int ITALI = 15;

	public static final int KOREA = 16;

	public static final int POLISH = 17;

	public static final int PORTUGUESE = 18;

	public static final int RUSIA = 19;

	public static final int THAI = 20;

	public static final int TURKEY = 21;

	public static final int UKRAINE = 22;

	public static final int VIETNAM = 23;


	public static final int LANG_POS = 0;

	public static final int LANG_REG_POS = 1;

	public static final String HINDI_CODE = "hi";

	/**
	 * Each constant sits at the index equal to its value, from SYSTEM at 0 up to VIETNAM at 23.
	 * setDefaultLanguage relies on this because it stores the array index as the choice, so
	 * inserting or reordering entries breaks that match.
	 */
	public static int[] languages = { SYSTEM, SPANISH, INDONESIA, BRAZIL, ARABIC, ENGLISH, SIMP_CHINESE,
			TRAD_CHINESE, DANISH, DUTCH, FINNISH, FRENCH, GERMAN, HINDI, HUNGARY, ITALI, KOREA, POLISH, PORTUGUESE,
			RUSIA, THAI, TURKEY, UKRAINE,VIETNAM
	};

	public static void setLanguage(Context context, String languageToLoad) {
		Locale locale = new Locale(languageToLoad);
		Locale systemLocale = Locale.getDefault();
		// Skips the configuration update when the default already equals the requested locale.
		// Otherwise both Locale.setDefault and the resources change, so later Locale.getDefault()
		// calls return the app's choice rather than the device's.
		if (systemLocale == null || !systemLocale.equals(locale)) {
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
	}

	public static void setLanguage(Context mContext, String localeStr, String country) {
		Locale locale = new Locale(localeStr, country);
		Locale systemLocale = Locale.getDefault();
		if (systemLocale == null || !systemLocale.equals(locale)) {
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
		}
	}

	public static int getLanguageChoice(Context mContext) {
		// Falls back to "5", which is ENGLISH, when nothing is stored. A stored value that is not
		// an integer makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext).getString(LANGUAGE_PREF, "5"));
	}

	public static void setDefaultLanguage(Context mContext) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Only codes without an underscore can equal a bare language such as "fr". For a device in
		// Chinese or Portuguese no entry matches, because getLanguage gives "zh_CN", "pt_BR" and
		// so on; nothing is written and getLanguageChoice keeps its default.
		String ISOCode = Locale.getDefault().getLanguage();
		for (int i = 0; i < languages.length; i++) {
			String code = getLanguage(languages[i]);
			if (code.equals(ISOCode)) {
				
				// The loop does not stop at a match; since the codes are distinct, at most one
				// entry writes.
				sp.edit().putString(LANGUAGE_PREF, String.valueOf(i)).commit();
			}
		}
	}

	public static String getLanguageText(Context mContext) {
		String[] languages = mContext.getResources().getStringArray(R.array.languages);
		// The choice is used directly as an index, so R.array.languages must list names in the
		// same order as the int constants. A choice beyond the array's length throws
		// ArrayIndexOutOfBoundsException.
		return languages[getLanguageChoice(mContext)];
	}

	public static void setSelectedLanguage(Context mContext) {
		String code = getLanguage(getLanguageChoice(mContext));
		if (SYSTEM_CODE.equals(code)) {
			// Reads the device locale from the system Resources instead of Locale.getDefault(),
			// because an earlier setLanguage call may already have replaced the JVM default.
			Locale device = Resources.getSystem().getConfiguration().locale;
			setLanguage(mContext, device.getLanguage(), device.getCountry());
		} else if (hasSubLanguage(code)) {
			// For example, choice 7 gives "zh_TW", which splits into {"zh", "TW"} and becomes the
			// locale zh_TW.
			String[] codes = getSubLanguage(code);
			setLanguage(mContext, codes[0], codes[1]);
		} else {
			setLanguage(mContext, code);
		}
	}

	
	public static boolean hasSubLanguage(String code) {
		return code.contains("_");
	}
	
	public static String[] getSubLanguage(String code) {
		return code.split("_");
	}

	public static String getLanguage(int choice) {
		switch (choice) {
		case SYSTEM:
			return SYSTEM_CODE;
		case BRAZIL:
			return BRAZIL_CODE;
		case INDONESIA:
			return INDONESIA_CODE;
		case ENGLISH:
			return ENGLISH_CODE;
		case ARABIC:
			return ARABIC_CODE;
		case SIMP_CHINESE:
			return SIMP_CHINESE_CODE;
		case TRAD_CHINESE:
			return TRAD_CHINESE_CODE;
		case DANISH:
			return DANISH_CODE;
		case DUTCH:
			return DUTCH_CODE;
		case FINNISH:
			return FINNISH_CODE;
		case FRENCH:
			return FRENCH_CODE;
		case GERMAN:
			return GERMAN_CODE;
		case HINDI:
			return HINDI_CODE;
		case HUNGARY:
			return HUNGARY_CODE;
		case ITALI:
			return ITALI_CODE;
		case KOREA:
			return KOREA_CODE;
		case POLISH:
			return POLISH_CODE;
		case PORTUGUESE:
			return PORTUGUESE_CODE;
		case RUSIA:
			return RUSIA_CODE;
		case THAI:
			return THAI_CODE;
		case TURKEY:
			return TURKEY_CODE;
		case UKRAINE:
			return UKRAINE_CODE;
		case VIETNAM:
			return VIETNAM_CODE;
		case SPANISH:
			return SPANISH_CODE;			
		// Any value outside 0 to 23, such as 99, falls back to following the system language.
		default:
			return SYSTEM_CODE;
		}
	}

}
