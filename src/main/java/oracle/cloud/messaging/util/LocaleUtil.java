package oracle.cloud.messaging.util;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for internationalization and localization. The default
 * configurations work for Oracle Cloud Messaging. Other providers should use
 * the {@code getInstance(Locale, Locale[])} method to configure
 * {@code LocaleUtil} with their values for {@code defaultLocale} and
 * {@code supportedLocales}. This class is designed to be used by servlets
 * handling localized requests. These servlets should use
 * {@link #getBestFitLocale(HttpServletRequest)} to select the locale for
 * processing the request.
 * 
 * This is a general purpose class that is thread-safe after initialization.
 * While this class is generally intended to wrap translations and manage
 * locales, the instances of this class are effectively stateless and can be
 * safely passed across threads after initialization.
 * 
 */
public class LocaleUtil {

	private Locale defaultLocale = new Locale("en", "US");

	private Locale[] supportedLocales = { new Locale("de"), new Locale("es"),
			new Locale("fr"), new Locale("it"), new Locale("ja"),
			new Locale("ko"), new Locale("pt", "BR"), new Locale("zh", "CN"),
			new Locale("zh", "TW") };

	/**
	 * Shared instance with the built-in default and supported locales. getInstance(null, null)
	 * returns this same object.
	 */
	private static LocaleUtil singleton = new LocaleUtil();

	private LocaleUtil() {
	}

	/**
	 * Gets a singleton instance of this class that uses the default locale and
	 * supported locales.
	 * 
	 * @return a singleton instance of this class that uses the default locale
	 *         and supported locales
	 */
	public static LocaleUtil getInstance() {
		return singleton;
	}

	/**
	 * Gets an instance of LocaleUtil configured with the given default locale
	 * and supported locales. A {@code null} argument keeps the corresponding
	 * built-in setting; if both are {@code null} the singleton is returned.
	 * Applications using LocaleUtil on other platforms should use this method
	 * to get a LocaleUtil instance configured for their service.
	 * 
	 * @param defaultLocale
	 *            the default locale for this instance
	 * @param supportedLocales
	 *            the localized locales for this service
	 * @return an instance of this class that uses the given default locale
	 *         and supported locales
	 * @throws IllegalArgumentException if {@code defaultLocale} or any element
	 * of {@code supportedLocales} is {@code Locale.ROOT}, or if an element
	 * of {@code supportedLocales} is {@code null}
	 */
	public static LocaleUtil getInstance(Locale defaultLocale,
			Locale[] supportedLocales) {
		if ((defaultLocale == null) && (supportedLocales == null)) {
			return singleton;
		}
		// A null defaultLocale skips this check, and the built-in default is kept.
		if (Locale.ROOT.equals(defaultLocale)) {
			throw new IllegalArgumentException("defaultLocale is Locale.ROOT");
		}
		LocaleUtil lu = new LocaleUtil();
		if (defaultLocale != null) {
			lu.defaultLocale = defaultLocale;
		}
		if (supportedLocales != null) {
			Locale[] sls = new Locale[supportedLocales.length];
			for (int localeIndex = 0; localeIndex < supportedLocales.length; localeIndex++) {
				Locale l = supportedLocales[localeIndex];
				if (l == null) {
					throw new IllegalArgumentException("supportedLocales["
							+ localeIndex + "] == null");
				}
				if (Locale.ROOT.equals(l)) {
					throw new IllegalArgumentException("supportedLocales["
							+ localeIndex + "] is Locale.ROOT");
				}
				// Each locale is copied into a new array, so later changes to the caller's array
				// do not affect this instance.
				sls[localeIndex] = (Locale) l.clone();
			}
			lu.supportedLocales = sls;
		}
		return lu;
	}

	/**
	 * Gets this instance's default locale.
	 * 
	 * @return this instance's default locale
	 */
	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	public Enumeration<Locale> getSupportedLocales() {
		return new ArrayEnumeration<Locale>(supportedLocales);
	}

	/**
	 * Builds a hyphen-joined tag such as "pt-BR" from the locale's parts. If the language is empty
	 * the result is "", and the country is left out whenever it is empty, even if there is a
	 * variant.
	 */
	public String toString(Locale locale) {
		if (locale == null) {
			return toString(Locale.ROOT);
		}
		String language = locale.getLanguage();
		if (language.equals("")) {
			return "";
		}
		String country = locale.getCountry();
		if (country.equals("")) {
			return language;
		}
		String variant = locale.getVariant();
		if ((variant == null) || (variant.equals(""))) {
			return language + "-" + country;
		} else {
			return language + "-" + country + "-" + variant;
		}
	}

	/**
	 * Gets the best fit locale for a request. The values of the Accept-Language
	 * header of the HTTP request are matched against the default locale and
	 * the supported locales of this instance of {@code LocaleUtil}. If the
	 * request has no Accept-Language header, if the default locale matches
	 * first, or if there is no match, {@code Locale.ROOT} is returned.
	 * 
	 * This method is designed to be used by servlets handling localized
	 * requests to select an appropriate locale for processing the request,
	 * which may then alter its behavior by using translations for the
	 * matched locale, format numbers, and apply time zones.
	 * 
	 * @param req
	 *            servlet request that may specify a locale
	 * @return the best fit supported locale, or {@code Locale.ROOT}
	 * @throws IllegalArgumentException if {@code req} is {@code null}
	 */
	@SuppressWarnings("unchecked")
	public Locale getBestFitLocale(HttpServletRequest req) {
		if (req == null) {
			throw new IllegalArgumentException("req == null");
		}
		// Without an Accept-Language header, getLocales would return the server default, so null
		// is passed to force Locale.ROOT.
		return getBestFitLocale(req.getHeader("Accept-Language") == null ? null
				: req.getLocales());
	}

	/**
	 * Ranges are tried in the order given. Elements that are not Locale objects are skipped.
	 */
	public Locale getBestFitLocale(Enumeration localeRanges) {
		if (localeRanges == null) {
			return Locale.ROOT;
		}
		while (localeRanges.hasMoreElements()) {
			Object localeRangeO = localeRanges.nextElement();
			if (localeRangeO instanceof Locale) {
				Locale localeRange = (Locale) localeRangeO;
				// A match on the default locale returns ROOT, not the default, so callers fall
				// back to untranslated resources.
				if (matches(defaultLocale, localeRange)) {
					return Locale.ROOT;
				}
				for (Locale supportedLocale : supportedLocales) {
					if (matches(supportedLocale, localeRange)) {
						return supportedLocale;
					}
				}
			}
		}
		return Locale.ROOT;
	}

	/**
	 * True when every part the range gives agrees with the locale. A range of "zh" matches
	 * "zh-CN", but a range of "zh-HK" does not match "zh".
	 */
	private boolean matches(Locale locale, Locale range) {
		return ((match(range, locale) == length(range)));
	}

	/**
	 * Counts the leading non-empty parts in the order language, country, variant. For example,
	 * "pt-BR" gives 2.
	 */
	private int length(Locale locale) {
		for (int position = 0; position < 3; position++) {
			String component = null;
			switch (position) {
			case 0:
				component = locale.getLanguage();
				break;
			case 1:
				component = locale.getCountry();
				break;
			case 2:
				component = locale.getVariant();
				if (component == null) {
					return position;
				}
				break;
			}
			if ("".equals(component)) {
				return position;
			}
		}
		return 3;
	}

	/**
	 * Counts the leading parts that agree, ignoring case. Matching stops at the first part that is
	 * empty on either side.
	 */
	private int match(Locale range, Locale locale) {
		for (int position = 0; position < 3; position++) {
			String rangeComponent = null;
			String localeComponent = null;
			switch (position) {
			case 0:
				rangeComponent = range.getLanguage();
				localeComponent = locale.getLanguage();
				break;
			case 1:
				rangeComponent = range.getCountry();
				localeComponent = locale.getCountry();
				break;
			case 2:
				rangeComponent = range.getVariant();
				localeComponent = locale.getVariant();
				if (rangeComponent == null) {
					rangeComponent = "";
				}
				if (localeComponent == null) {
					localeComponent = "";
				}
				break;
			}
			if (("".equals(rangeComponent)) || ("".equals(localeComponent))
					|| (!rangeComponent.equalsIgnoreCase(localeComponent))) {
				return position;
			}
		}
		return 3;
	}

}
