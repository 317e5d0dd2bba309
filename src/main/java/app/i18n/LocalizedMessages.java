/*
 * Loads localized strings from ResourceBundles named base plus "." plus bundle name, and caches
 * each loaded bundle per locale. The static initializer reads the saved language, country and
 * variant from location.properties and makes them the JVM default locale, which getString and the
 * other default-locale helpers then use; saveLocaleSettings writes the current default back.
 * lookupString retries blank values against the root locale. When a key or bundle cannot be found
 * it returns a logged "missing" message instead of throwing. listLocales offers English plus each
 * locale that has a suffixed .properties file.
 */
package app.i18n;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import app.logging.LogConfig;

import app.settings2.PropertyStore;

import org.apache.log4j.Logger;

public class LocalizedMessages {

	private static final Logger log = LogConfig
			.getLogger(LocalizedMessages.class);
	/**
	 * Base package of every bundle here, so getBundleString("vpn", key) reads the bundle
	 * "config.res.vpn".
	 */
	private final static String DEFAULT_BUNDLE = "config.res";
	protected static ClassLoader classLoader;
	/**
	 * Keyed by the locale string, "_" and the full bundle name, for example
	 * "zh_CN_config.res.global", so later lookups for that locale reuse the loaded bundle.
	 */
	protected static Hashtable<String, ResourceBundle> bundleCache = new Hashtable<String, ResourceBundle>(
			80);
	/**
	 * getMnemonic treats a value equal to this text as unset and returns 0.
	 */
	protected static final String PLACEHOLDER = "FIX ME!";
	private static String moduleName = "global";
	private static String globalBundle = DEFAULT_BUNDLE + "." + moduleName;
	private static PropertyStore locationConfig = null;
	private static Properties properties = new Properties();

	private final static File configDir = new File("config/res");
	static {
		// Creates config/res on class load so listLocales has a directory to list; mkdirs does
		// nothing when it already exists.
		configDir.mkdirs();
		try {
			locationConfig = PropertyStore.getInstance("location.properties");
			properties = locationConfig.loadProperties();
			// Missing keys default to the JVM's current default locale, so a settings file without
			// them leaves the locale unchanged.
			String language = properties.getProperty("language", Locale
					.getDefault().getLanguage());
			String country = properties.getProperty("country", Locale
					.getDefault().getCountry());
			String variant = properties.getProperty("variant", "");
			// Every default-locale lookup in this class depends on this call. The system
			// properties are set alongside so that code reading user.language and user.country
			// sees the same values.
			Locale.setDefault(new Locale(language, country, variant));
			System.setProperty("user.language", language);
			System.setProperty("user.country", country);
		} catch (Exception e) {
			e.printStackTrace();
			System.setProperty("user.language", Locale.getDefault()
					.getLanguage());
			System.setProperty("user.country", Locale.getDefault().getCountry());
		}
	}

	/**
	 * Stores the current default locale, not a passed-in one, into the properties loaded at
	 * startup and saves them through the same PropertyStore. A new choice must therefore be
	 * applied with Locale.setDefault before calling this.
	 */
	public static void saveLocaleSettings() {
		properties.setProperty("language", Locale.getDefault().getLanguage());
		properties.setProperty("country", Locale.getDefault().getCountry());
		properties.setProperty("variant", Locale.getDefault().getVariant());
		locationConfig.save();
	}

	/**
	 * Collects locales from matching .properties files under config/res and in the working
	 * directory. The set drops duplicates, so a locale found in both places or in several bundles
	 * appears once, and English is always present. The order follows the HashSet, so it is
	 * unspecified.
	 */
	public static Locale[] listLocales() {
		Set set = new HashSet();
		set.add(new Locale("en", ""));
		LocaleFileFilter filter = new LocaleFileFilter();
		File[] files = configDir.listFiles(filter);
		for (int i = 0; i < files.length; i++)
			set.add(parseLocale(files[i].getName()));

		// Because of the filter's path test, working-directory files are accepted only when their
		// absolute path contains both "config" and "res".
		files = new File(".").listFiles(filter);
		for (int i = 0; i < files.length; i++)
			set.add(parseLocale(files[i].getName()));
		return (Locale[]) set.toArray(new Locale[set.size()]);
	}

	/**
	 * Accepts regular files whose name ends in ".properties" in any letter case and has an
	 * underscore after its first character. Their absolute path must also contain "config" and
	 * "res" somewhere, not necessarily as directory names.
	 */
	public static class LocaleFileFilter implements FileFilter {
		public boolean accept(File file) {
			String name = file.getName().toLowerCase();
			String path = file.getAbsolutePath();
			if (path.indexOf("config") < 0)
				return false;
			if (path.indexOf("res") < 0)
				return false;
			return file.isFile() && name.endsWith(".properties")
					&& name.indexOf("_") > 0;
		}
	}

	/**
	 * Cuts from the first underscore to just before the 11-character ".properties" suffix and
	 * splits the rest on underscores. "global_zh_CN.properties" gives "_zh_CN", so the language is
	 * "zh", the country "CN" and the variant empty; any fourth part is ignored.
	 */
	private static Locale parseLocale(String name) {
		String language = "";
		String country = "";
		String variant = "";
		String locale = name.substring(name.indexOf("_"), name.length() - 11);
		StringTokenizer token = new StringTokenizer(locale, "_");
		if (token.hasMoreElements()) {
			language = token.nextToken();
			if (token.hasMoreElements()) {
				country = token.nextToken();
				if (token.hasMoreElements())
					variant = token.nextToken();
			}
		}
		return new Locale(language, country, variant);
	}

	private static void initialize() {

	}

	/**
	 * For example, joinKey("config.res", "vpn") gives "config.res.vpn".
	 */
	protected static String joinKey(String bundleName, String key) {
		return bundleName + "." + key;
	}

	public static String getString(String baseName, String bundleName,
			String key) {
		return lookupString(baseName, bundleName, key, Locale.getDefault());
	}

	/**
	 * Stays true until the first bundle is loaded with the default class loader; after that,
	 * getCurrentLocale reports that bundle's locale instead of the JVM default.
	 */
	private static boolean useSystemLocale = true;

	private static final Locale ROOT_LOCALE = new Locale("", "");

	private static Locale fallbackLocale = null;

	/**
	 * Before any bundle is loaded this is the JVM default; afterwards it is the locale of the
	 * first bundle found, or English when that was the root bundle.
	 */
	public static Locale getCurrentLocale() {
		if (useSystemLocale)
			return Locale.getDefault();
		else
			return fallbackLocale;
	}

	/**
	 * Looks up key in bundle baseName.bundleName for locale, checking the cache first. A null or
	 * empty key gives null. A null or empty baseName skips loading, so the result is the missing
	 * message. A missing bundle is swallowed and also ends in the missing message.
	 */
	public static String lookupString(String baseName, String bundleName,
			String key, Locale locale) {
		if (key == null || key.equals(""))
			return null;

		ResourceBundle bundle = null;

		String keyName = null;
		String mapKey = null;
		if (baseName != null && !(baseName.equals(""))) {
			keyName = joinKey(baseName, bundleName);
			mapKey = locale + "_" + keyName;
			bundle = bundleCache.get(mapKey);
		}
		if (bundle == null && keyName != null) {
			try {

				if (classLoader == null) {

					bundle = ResourceBundle.getBundle(keyName, locale);

					// Only the first successful load records fallbackLocale. ResourceBundle may
					// return a parent bundle, so its locale can differ from the requested one, for
					// example the root locale for a request that only the base file serves.
					if (useSystemLocale) {
						fallbackLocale = bundle.getLocale();
						// The root locale's string is empty, so that case is reported as English.
						if (fallbackLocale.toString().length() == 0)
							fallbackLocale = new Locale("en");
						useSystemLocale = false;
					}
				} else
					bundle = ResourceBundle.getBundle(keyName, locale,
							classLoader);
				// A bundle is stored only after a successful load; a MissingResourceException
				// leaves no entry, so the load is tried again on the next call.
				bundleCache.put(mapKey, bundle);
			} catch (MissingResourceException mre) {
			}

		}
		String result = null;
		if (bundle != null) {
			try {
				String resource = null;
				resource = bundle.getString(key);
				// A null or blank value is looked up once more with the root locale, cached under
				// a key starting with "_", such as "_config.res.vpn". The root call returns
				// whatever it finds, even blank text, so the recursion stops after one level. A
				// key missing from the bundle throws and falls through to the missing message.
				if ((resource != null && !resource.trim().equals(""))
						|| ROOT_LOCALE.equals(locale))
					return resource;
				else
					/* not found, use it the root locale */
					return LocalizedMessages.lookupString(
							baseName, bundleName, key, ROOT_LOCALE);
			} catch (Exception e) {
				// key not in the bundle; report it as missing below
			}
		}

		// For the root locale the name is empty, so the message names the JVM default instead, for
		// example: missing "about" resource in local en_US  (default locale).
		String localeName = locale.toString();
		if (localeName.equals(""))
			localeName = Locale.getDefault().toString()
					+ "  (default locale)";
		result = "missing \"" + key + "\" resource in local " + localeName;
		log.warn(result);
		return result;
	}

	/**
	 * Uses the JVM default locale, not getCurrentLocale.
	 */
	public static String getBundleString(String bundleName, String key) {
		return getString(DEFAULT_BUNDLE, bundleName, key);
	}

	public static String getBundleStringForLocale(String bundleName,
			String key, Locale locale) {
		return lookupString(DEFAULT_BUNDLE, bundleName, key, locale);
	}

	/**
	 * Reads the bundle config.res.global.
	 */
	public static String getGlobalString(String key) {
		return getString(DEFAULT_BUNDLE, moduleName, key);
	}

	public static String getGlobalStringForLocale(String key, Locale locale) {
		return lookupString(DEFAULT_BUNDLE, moduleName, key, locale);
	}

	/**
	 * Reads the key id plus "_mnemonic", such as "ok_mnemonic", in the default locale and returns
	 * its first character; 0 means no mnemonic.
	 */
	public static char getMnemonic(String baseName, String bundleName,
			String id) {
		String str = getString(baseName, bundleName, id + "_mnemonic");
		if (str != null && !str.equals(PLACEHOLDER))
			return str.charAt(0);
		else
			return 0;
	}

	private static void initStatics() {

	}

	/**
	 * Prints sample lookups from config.res.other and config.res.global, then every available JVM
	 * locale sorted by display name with its language and optional country code. Exceptions are
	 * printed, not rethrown.
	 */
	public static void runDemo(String[] args) {
		try {
			Locale en = new Locale("en", "US", "");
			Locale cn = new Locale("zh", "CN", "");

			System.out.println(LocalizedMessages.lookupString(
					DEFAULT_BUNDLE, "other", "test", en));
			System.out.println(LocalizedMessages.lookupString(
					DEFAULT_BUNDLE, "other", "test", cn));
			System.out.println(LocalizedMessages.lookupString(
					DEFAULT_BUNDLE, "other", "testnative", cn));
			System.out.println(LocalizedMessages.lookupString(
					DEFAULT_BUNDLE, "other", "test1", cn));
			System.out.println(LocalizedMessages.lookupString(
					DEFAULT_BUNDLE, "other", "test", en));

			System.out.println(getBundleString("other", "test"));
			System.out.println(getGlobalString("about"));
			System.out.println(new Locale("vi").getDisplayName());

			// Set before sorting so the display names, and thus the order, come out in English.
			Locale.setDefault(en);

			LocaleInfo[] locales = LocaleInfo.ofLocales(Locale
					.getAvailableLocales());
			Arrays.sort(locales);
			for (int i = 0; i < locales.length; i++) {
				System.out.println(locales[i].getDisplayName()
						+ ":                  "
						+ locales[i].getLanguage()
						+ (locales[i].getCountry().equals("") ? ""
								: "_" + locales[i].getCountry()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
