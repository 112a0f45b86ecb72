package com.prinofen.misc;

import java.util.Locale;

/**
* Settings shared by the Sysdiag applets: the language of the page
*/
public class GlobalConfig {
	private static Locale locale = Locale.ENGLISH;

	/** Takes the page's Language parameter, such as "fr"; none means English. */
	public static void setLanguage(String language) {
		locale = new Locale(language == null ? "en" : language);
	}

	public static Locale getLocale() {
		return locale;
	}
}
