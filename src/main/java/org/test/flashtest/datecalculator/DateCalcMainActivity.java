/*
 * Holds shared date patterns: one prints a four-digit year, month and day joined by hyphens, and
 * the other adds the abbreviated weekday in parentheses.
 */
package org.test.flashtest.datecalculator;

import java.text.SimpleDateFormat;

import org.test.flashtest.customview.MyAppCompatActivity;

public class DateCalcMainActivity extends MyAppCompatActivity {

    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat DATE_WITH_DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd (EEE)");

    private final String settingPrefsName = "DateCalc_Setting";
    private final String tutorialLaunchedPrefKey = "pref_key_launched_tutorial";

}
