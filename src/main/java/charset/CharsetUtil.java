package charset;

import java.util.Locale;

import encoding.LocaleEncodingResolver;

/**
 * The legacy charset texts from a locale's systems are usually in (LocaleEncodingResolver's
 * table), for decoding text whose charset couldn't be detected.
 */
public abstract class CharsetUtil {

    private static final LocaleEncodingResolver resolver = new LocaleEncodingResolver();

    public static String getCharset(Locale locale, String defaultCharset) {
        String charset = resolver.resolve(locale);
        return charset != null ? charset : defaultCharset;
    }

    /**
     * UTF-8 for locales without a legacy charset.
     */
    public static String getDefaultCharset(Locale locale) {
        return getCharset(locale, "UTF-8");
    }
}
