/*
 * Wraps a java.util.Locale so locales can be listed, sorted and shown by name. The two static
 * factories wrap each element of a Locale array, in the same order, into an array or a list, and
 * every other accessor forwards to the wrapped locale. Ordering follows the display name, while
 * equality and hashing follow the locale itself.
 */
package app.i18n;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class LocaleInfo implements Comparable {
	private Locale locale = null;

	public static LocaleInfo[] ofLocales(Locale[] locales) {
		LocaleInfo[] info = new LocaleInfo[locales.length];
		for (int i = 0; i < info.length; i++) {
			info[i] = new LocaleInfo(locales[i]);
		}
		return info;
	}

	public static List<LocaleInfo> toInfoList(Locale[] locales) {
		List list = new ArrayList();
		for (int i = 0; i < locales.length; i++) {
			list.add(new LocaleInfo(locales[i]));
		}
		return list;
	}

	/**
	 * Leaves the locale null, so setLocale must be called before any accessor, compareTo, equals,
	 * hashCode or toString, because they all dereference it.
	 */
	public LocaleInfo() {
		super();
	}

	public LocaleInfo(Locale locale) {
		super();
		this.locale = locale;
	}

	/**
	 * @return Returns the locale.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @param locale
	 *            The locale to set.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The argument must be a LocaleInfo, or the cast throws ClassCastException. Display names in
	 * the default display locale are compared as plain strings, so Arrays.sort puts "Chinese
	 * (China)" before "English (United States)".
	 */
	public int compareTo(Object o) {
		return this.getDisplayName().compareTo(((LocaleInfo) o).getDisplayName());
	}

	public boolean equals(Object obj) {
		return this.locale.equals(((LocaleInfo) obj).getLocale());
	}

	public String getCountry() {
		return this.locale.getCountry();
	}

	public String getDisplayLanguage() {
		return this.locale.getDisplayLanguage();
	}

	public String getDisplayName() {
		return this.locale.getDisplayName();
	}

	public String getDisplayVariant() {
		return this.locale.getDisplayVariant();
	}

	public String getISO3Country() throws MissingResourceException {
		return this.locale.getISO3Country();
	}

	public String getISO3Language() throws MissingResourceException {
		return this.locale.getISO3Language();
	}

	public String getLanguage() {
		return this.locale.getLanguage();
	}

	public String getVariant() {
		return this.locale.getVariant();
	}

	public int hashCode() {
		return this.locale.hashCode();
	}

	public String toString() {
		return this.locale.toString();
	}

}
