/*
 * Turns an Android API level into a readable version label. The two static methods are independent
 * switches over the same levels. getAndroidVersionName supplies its own version number and
 * prefixes the level. decorateVersionName instead wraps a version string passed in by the caller.
 * Neither method has a case for level 20, and decorateVersionName also covers 32 to 34.
 */
package org.test.flashtest.util;

public abstract class AndroidVersions {

	/**
	 * get the android version name based on SDK API Level
	 * 
	 * @param apiLevel
	 *            API level
	 * @return version name
	 */
	public static String getAndroidVersionName(int apiLevel) {
		String versionName = "";
		// Levels below 3, level 20 and levels above 31 reach the default and get "Unknown".
		switch (apiLevel) {
			case 3:
				versionName = "Cupcake (1.5)";
				break;
			case 4:
				versionName = "Donut (1.6)";
				break;
			case 5:
				versionName = "Eclair (2.0)";
				break;
			case 6:
				versionName = "Eclair_01 (2.0.1)";
				break;
			case 7:
				versionName = "Eclair Mr1 (2.1.x)";
				break;
			case 8:
				versionName = "Froyo (2.2.x)";
				break;
			case 9:
				versionName = "Gingerbread (2.3)";
				break;
			case 10:
				versionName = "Gingerbread Mr1 (2.3.3)";
				break;
			case 11:
				versionName = "Honycomb (3.0.x)";
				break;
			case 12:
				versionName = "Honycomb Mr1 (3.1.x)";
				break;
			case 13:
				versionName = "Honycomb Mr2 (3.2)";
				break;
			case 14:
				versionName = "Icream sandwith (4.0)";
				break;
			case 15:
				versionName = "Icream sandwith Mr1 (4.0.3)";
				break;
			case 16:
				versionName = "Jelly bean (4.1.2)";
				break;
			case 17:
				versionName = "Jelly bean (4.2)";
				break;
			case 18:
				versionName = "Jelly bean Mr2 (4.3)";
				break;
			case 19:
				versionName = "KitKat (4.4)";
				break;
			case 21:
				versionName = "Lollipop (5.0)";
				break;
			case 22:
				versionName = "Lollipop (5.1)";
				break;
			case 23:
				versionName = "Marshmallow (6.0)";
				break;
			case 24:
				versionName = "Nougat (7.0)";
				break;
			case 25:
				versionName = "Nougat Mr1(7.1)";
				break;
			case 26:
				versionName = "Oreo (8.0)";
				break;
			case 27:
				versionName = "Oreo (8.1)";
				break;
			case 28:
				versionName = "Pie (9.0)";
				break;
			case 29:
				versionName = "Q (10.0)";
				break;
			case 30:
				versionName = "R (11.0)";
				break;
			case 31:
				versionName = "S (12.0)";
				break;
			default:
				versionName = "Unknown";
		}
		// The level is always prefixed, even for unknown ones. For example, 23 gives "[*23]
		// Marshmallow (6.0)" and 99 gives "[*99] Unknown".
		return "[*" + apiLevel + "] " + versionName;
	}

	/**
	 * The caller's ver goes inside the parentheses after a code name chosen by level. For example,
	 * level 8 with "2.2" gives "Froyo (2.2)".
	 */
	public static String decorateVersionName(int level, String ver) {
		switch (level) {
			case 3:
				ver = "Cupcake (" + ver + ")";
				break;
			case 4:
				ver = "Donut (" + ver + ")";
				break;
			case 5:
				ver = "Eclair (" + ver + ")";
				break;
			case 6:
				ver = "Eclair_01 (" + ver + ")";
				break;
			case 7:
				ver = "Eclair Mr1 (" + ver + ")";
				break;
			case 8:
				ver = "Froyo (" + ver + ")";
				break;
			case 9:
				ver = "Gingerbread (" + ver + ")";
				break;
			case 10:
				ver = "Gingerbread Mr1 (" + ver + ")";
				break;
			case 11:
				ver = "Honycomb (" + ver + ")";
				break;
			case 12:
				ver = "Honycomb Mr1 (" + ver + ")";
				break;
			case 13:
				ver = "Honycomb Mr2 (" + ver + ")";
				break;
			case 14:
				ver = "Icream sandwith (" + ver + ")";
				break;
			case 15:
				ver = "Icream sandwith Mr1 (" + ver + ")";
				break;
			case 16:
				ver = "Jelly bean (" + ver + ")";
				break;
			case 17:
				ver = "Jelly bean Mr1 (" + ver + ")";
				break;
			case 18:
				ver = "Jelly bean Mr2 (" + ver + ")";
				break;
			case 19:
				ver = "KitKat (" + ver + ")";
				break;
			case 21:
				ver = "Lollipop (" + ver + ")";
				break;
			case 22:
				ver = "Lollipop Mr1 (" + ver + ")";
				break;
			case 23:
				ver = "Marshmallow (" + ver + ")";
				break;
			case 24:
				ver = "Nougat (" + ver + ")";
				break;
			case 25:
				ver = "Nougat Mr1 (" + ver + ")";
				break;
			case 26:
				ver = "Oreo (" + ver + ")";
				break;
			case 27:
				ver = "Oreo Mr1 (" + ver + ")";
				break;
			case 28:
				ver = "Pie (" + ver + ")";
				break;
			case 29:
				// From level 29 on, the label is a numbered release and ver is shown as an api
				// value. For example, level 30 with "30" gives "Android 11 (api=30)".
				ver = "Android 10 (api=" + ver + ")";
				break;
			case 30:
				ver = "Android 11 (api=" + ver + ")";
				break;
			case 31:
				ver = "Android 12 (api=" + ver + ")";
				break;
			case 32:
				ver = "Android 12L (api=" + ver + ")";
				break;
			case 33:
				ver = "Android 13 (api=" + ver + ")";
				break;
			case 34:
				ver = "Android 14 (api=" + ver + ")";
				break;
			// Unmatched levels (below 3, 20, above 34) return ver exactly as passed.
			default:
				;
		}
		return ver;
	}
}
