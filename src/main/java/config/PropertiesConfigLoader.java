/*
 * Builds a ConversionOptions from a Properties set. load starts from
 * ConversionOptions.getDefault() and applies each recognised key on top of it, so keys that are
 * absent keep their current values. The default style table is applied before the per-type styles.
 * That order matters because any missing color, bold or italic key falls back to the entry already
 * in the chosen table. A value that fails to parse stops loading with an
 * IllegalPropertyValueException naming the key and its value.
 */
package config;

import java.util.Properties;
import java.util.StringTokenizer;

import org.test.flashtest.viewer.text.de.java2html.properties.IllegalPropertyValueException;

import app.util2.RgbColor;
import highlight.SourceType;

import options.ConversionOptions;
import options.HorizontalAlignment;
import options.OptionValues;
import options.StyleEntry;
import options.StyleTable;

public class PropertiesConfigLoader {
	public PropertiesConfigLoader() {
	}

	/**
	 * Only names that HorizontalAlignment.getByName resolves are accepted; an unknown name throws,
	 * and the exception lists the valid alignment names.
	 */
	private void loadHorizontalAlignment(Properties props, ConversionOptions config) {
		String horizontalAlignment = props.getProperty("horizontalAlignment");
		if (horizontalAlignment != null) {
			HorizontalAlignment horizontalAlignmentObj = HorizontalAlignment.getByName(horizontalAlignment);
			if (horizontalAlignmentObj == null) {
				throw new IllegalPropertyValueException("horizontalAlignment", horizontalAlignment, OptionValues.getAlignmentNames());
			}
			config.setHorizontalAlignment(horizontalAlignmentObj);
		}
	}

	private void loadShowTableBorder(Properties props, ConversionOptions config) {
		String showTableBorder = props.getProperty("showTableBorder");
		if (showTableBorder != null) {
			config.setShowTableBorder(parseBoolean("showTableBorder", showTableBorder));
		}
	}

	private void loadShowLineNumbers(Properties props, ConversionOptions config) {
		String showLineNumbers = props.getProperty("showLineNumbers");
		if (showLineNumbers != null) {
			config.setShowLineNumbers(parseBoolean("showLineNumbers", showLineNumbers));
		}
	}

	private void loadShowFileName(Properties props, ConversionOptions config) {
		String showFileName = props.getProperty("showFileName");
		if (showFileName != null) {
			config.setShowFileName(parseBoolean("showFileName", showFileName));
		}
	}

	private void loadShowJava2HtmlLink(Properties props, ConversionOptions config) {
		String showJava2HtmlLink = props.getProperty("showJava2HtmlLink");
		if (showJava2HtmlLink != null) {
			config.setShowJava2HtmlLink(parseBoolean("showJava2HtmlLink", showJava2HtmlLink));
		}
	}

	/**
	 * Every SourceType gets its style entry rebuilt, even when the properties hold no style keys
	 * at all, in which case each entry is rebuilt from its current values.
	 */
	private void loadStyles(Properties props, ConversionOptions config) {
		SourceType[] views = SourceType.getAll();
		for (int i = 0; i < views.length; i++) {
			loadStyle(props, config, views[i]);
		}
	}

	/**
	 * Color, bold and italic fall back to the current entry each on its own, so setting only a
	 * type's _COLOR key keeps its existing bold and italic flags.
	 */
	private void loadStyle(Properties props, ConversionOptions config, SourceType view) {
		RgbColor color = loadColor(props, config, view);
		boolean bold = loadBold(props, config, view);
		boolean italic = loadItalic(props, config, view);
		config.getStyleTable().put(view, new StyleEntry(color, bold, italic));
	}

	/**
	 * Swaps in the whole named StyleTable; because load runs this first, per-type keys then
	 * override entries of the chosen table rather than being replaced by it.
	 */
	private void loadDefaultStyleName(Properties props, ConversionOptions config) {
		String defaultStyleName = props.getProperty("defaultStyleName");
		if (defaultStyleName != null) {
			StyleTable styleName = StyleTable.getByName(defaultStyleName);
			if (styleName == null) {
				throw new IllegalPropertyValueException("defaultStyleName", defaultStyleName, OptionValues.getStyleTableNames());
			}
			config.setStyleTable(styleName);
		}
	}

	/**
	 * TAB_SIZE must parse as an int of zero or more. A negative value is thrown into the same
	 * catch, so both "-2" and "abc" end up as an IllegalPropertyValueException for TAB_SIZE.
	 */
	private void loadTabSize(Properties props, ConversionOptions config) {
		String propertyName = "TAB_SIZE";
		String tabSize = props.getProperty(propertyName);
		if (tabSize != null) {
			try {
				int value = Integer.parseInt(tabSize);
				if (value < 0) {
					throw new NumberFormatException();
				}
				config.setTabSize(value);
			} catch (NumberFormatException e) {
				throw new IllegalPropertyValueException(propertyName, tabSize);
			}
		}
	}

	/**
	 * The key is the type's name plus _BOLD. When it is absent, the current style table must
	 * already hold an entry for this view, since its bold flag is read directly.
	 */
	private boolean loadBold(Properties props, ConversionOptions config, SourceType view) {
		String propertyName = view.getName() + "_BOLD";
		String bold = props.getProperty(propertyName);
		if (bold != null) {
			return parseBoolean(propertyName, bold);
		} else {
			return config.getStyleTable().get(view).isBold();
		}
	}

	private RgbColor loadColor(Properties props, ConversionOptions config, SourceType view) {
		String propertyName = view.getName() + "_COLOR";
		String color = props.getProperty(propertyName);
		if (color != null) {
			return parseColor(propertyName, color);
		} else {
			return config.getStyleTable().get(view).getColor();
		}
	}

	private boolean loadItalic(Properties props, ConversionOptions config, SourceType view) {
		String propertyName = view.getName() + "_ITALIC";
		String italic = props.getProperty(propertyName);
		if (italic != null) {
			return parseBoolean(propertyName, italic);
		} else {
			return config.getStyleTable().get(view).isItalic();
		}
	}

	/**
	 * Accepts true, yes, false and no in any letter case. Anything else, including an empty
	 * string, throws with true and false given as the allowed values.
	 */
	private boolean parseBoolean(String propertyName, String propertyValue) {
		if (propertyValue.equalsIgnoreCase("true") || propertyValue.equalsIgnoreCase("yes")) {
			return true;
		} else if (propertyValue.equalsIgnoreCase("false") || propertyValue.equalsIgnoreCase("no")) {
			return false;
		} else {
			throw new IllegalPropertyValueException(propertyName, propertyValue, new String[] { "true", "false" });
		}
	}

	/**
	 * Expects exactly three comma-separated decimal integers, each from 0 to 255. For example,
	 * "255,128,0" yields red 255, green 128 and blue 0. "255,128" fails the token count, "256,0,0"
	 * fails the range check, and " 255,0,0" fails in parseInt because of the space.
	 */
	private RgbColor parseColor(String propertyName, String color) {
		StringTokenizer tok = new StringTokenizer(color, ",");
		if (tok.countTokens() != 3) {
			throw new IllegalPropertyValueException(propertyName, color);
		}
		String red = tok.nextToken();
		String green = tok.nextToken();
		String blue = tok.nextToken();
		int nRed, nGreen, nBlue;
		try {
			nRed = Integer.parseInt(red);
			nGreen = Integer.parseInt(green);
			nBlue = Integer.parseInt(blue);
		} catch (NumberFormatException e) {
			throw new IllegalPropertyValueException(propertyName, color);
		}

		if (nRed > 255 || nRed < 0 || nGreen > 255 || nGreen < 0 || nBlue > 255 || nBlue < 0) {
			throw new IllegalPropertyValueException(propertyName, color);
		}

		return new RgbColor(nRed, nGreen, nBlue);
	}

	/**
	 * Keys are applied in a fixed order, and a bad value throws before later keys are read, so no
	 * partly loaded options are ever returned.
	 */
	public ConversionOptions load(Properties props) {
		ConversionOptions config = ConversionOptions.getDefault();
		loadDefaultStyleName(props, config);
		loadShowFileName(props, config);
		loadShowTableBorder(props, config);
		loadShowLineNumbers(props, config);
		loadShowJava2HtmlLink(props, config);
		loadTabSize(props, config);
		loadHorizontalAlignment(props, config);
		loadStyles(props, config);
		return config;
	}
}
