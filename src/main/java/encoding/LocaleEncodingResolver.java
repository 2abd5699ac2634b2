package encoding;

import java.util.HashMap;
import java.util.Locale;

/**
 * Gives the legacy charset that archives made on this locale's systems use for file names, e.g.
 * "EUC-KR" for Korean. Locales written in Latin script get null: their names are read as UTF-8.
 */
public class LocaleEncodingResolver {

	private HashMap<String, String> byLanguage = new HashMap<String, String>();

	public LocaleEncodingResolver() {
		byLanguage.put("ko", "EUC-KR");
		byLanguage.put("ja", "Shift_JIS");
		byLanguage.put("zh", "GB2312");
		byLanguage.put("zh_TW", "Big5");
		byLanguage.put("zh_HK", "Big5");
		byLanguage.put("ru", "windows-1251");
		byLanguage.put("uk", "windows-1251");
		byLanguage.put("bg", "windows-1251");
		byLanguage.put("el", "windows-1253");
		byLanguage.put("tr", "windows-1254");
		byLanguage.put("ar", "windows-1256");
		byLanguage.put("th", "TIS-620");
		byLanguage.put("pl", "windows-1250");
		byLanguage.put("cs", "windows-1250");
		byLanguage.put("hu", "windows-1250");
	}

	public String resolve(Locale locale) {
		if (locale == null || byLanguage == null) {
			return null;
		}
		String byCountry = byLanguage.get(locale.getLanguage() + "_" + locale.getCountry());
		return byCountry != null ? byCountry : byLanguage.get(locale.getLanguage());
	}

	public void release() {
		byLanguage = null;
	}
}
