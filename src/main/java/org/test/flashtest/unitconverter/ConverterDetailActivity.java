/*
 * Runs a keypad unit converter for one converter type, chosen by the caption and type id in the
 * intent extras. onCreate loads the converter's unit names and ids, and __buildUp then binds the
 * keys and the two unit spinners to them, so loadConverter has to run first. Each key press reads
 * the value text, strips its comma grouping and edits it as a plain number string. The press then
 * reformats the value with grouping and calls updateResult to convert it into the result view. The
 * spinners change sourceUnitId and targetUnitId and reconvert, while the all button lists the
 * value in every other unit in a dialog.
 */
package org.test.flashtest.unitconverter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import app.converter.UnitConverter;
import app.converter.ConverterRegistry;
import app.converter.NumberInput;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CrashReporter;
import org.test.flashtest.util.StringUtils;

public class ConverterDetailActivity extends MyAppCompatActivity implements View.OnClickListener {

    public static final DecimalFormat DECIMAL_FORMAT;

    static {
        // Groups thousands and keeps up to 9 fraction digits, with no trailing zeros. For example,
        // 1234567.5 becomes "1,234,567.5" whatever the device locale.
        DECIMAL_FORMAT = new DecimalFormat("###,###,###,###.#########", DecimalFormatSymbols.getInstance(Locale.US));
    }

    /**
     * Set on Lollipop and newer in onCreate; __buildUp then turns the spinners and both text views
     * white.
     */
    private boolean darkTheme;

    private boolean resetPending;
    private String typeCaption;
    private int typeId;
    private Spinner sourceSpinner;
    private Spinner targetSpinner;
    private TextView valueView;
    private TextView resultView;

    private ViewGroup button0Group;
    private TextView button0Text;
    private TextView button1;
    private TextView button2;
    private TextView button3;
    private TextView button4;
    private TextView button5;
    private TextView button6;
    private TextView button7;
    private TextView button8;
    private TextView button9;
    private View buttonClearEntry;
    private TextView buttonClear;
    private TextView buttonInverse;
    private TextView buttonPoint;
    private TextView buttonAll;

    /**
     * Parallel arrays: index i of unitNames names the unit with id unitIds[i], which the spinners
     * and the all list rely on.
     */
    private String[] unitNames;
    private int[] unitIds;
    /**
     * The current conversion pair, first taken from the converter and then from the spinners.
     */
    private int sourceUnitId;
    private int targetUnitId;

    private UnitConverter converter;

    /**
     * Time of the last handled all-button press, used to drop presses less than 500 ms apart.
     */
    private long lastAllClickTime;

    public ConverterDetailActivity() {
        resetPending = false;
        darkTheme = false;
    }

    /**
     * Fades the all button in over 1 s, then out over the next 1 s, since fadeOut starts after a 1
     * s offset; AnimationSet(false) lets each part keep its own interpolator.
     */
    private void playFlashAnimation() {
        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000L);

        Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000L);
        fadeOut.setDuration(1000L);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);

        buttonAll.startAnimation(animation);
        buttonAll.setTag(Integer.valueOf(0));
    }

    private void loadConverter(int typeId) {
        // The decimal separator is the first character of a localized string resource; appendPoint
        // reads it back from NumberInput.
        NumberInput.setDecimalSeparator(getString(R.string.converter_radix_point).charAt(0));
        // These static settings are assigned before the registry is built and the type is looked
        // up.
        ConverterRegistry.extendedUnits = ViewerSettings.getInstance().isKorean;

        ConverterRegistry registry = new ConverterRegistry();
        converter = registry.findType(typeId);
        unitNames = converter.getUnitNames(this);
        unitIds = converter.getUnitIds();
        // The starting units come from the converter; __buildUp maps them to spinner positions
        // with indexOfUnitId.
        sourceUnitId = converter.getLabelId();
        targetUnitId = converter.getHintId();
    }

    private void showUnitChooser(String title, String[] dataItems) {
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(title);
        // Picking an item or pressing cancel only closes the dialog, so the list is for reading
        // only.
        builder.setItems(dataItems, (dialog, which) -> dismissItemDialog(dialog, which));
        builder.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dismissCancelDialog(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateResult() {
        String valueStr = valueView.getText().toString();
        // Empty input clears the result, while a lone "-" leaves the previous result as it is,
        // since there is no number to convert yet.
        if (TextUtils.isEmpty(valueStr)) {
            resultView.setText("");
        } else if (!"-".equals(valueStr)) {
            try {
                // Grouping commas are removed before normalizing, because the value view holds the
                // formatted text.
                String normalizedValueStr = NumberInput.normalize(stripGrouping(valueStr));
                String resultStr = converter.convertFormatted(sourceUnitId, targetUnitId, normalizedValueStr);
                String result = formatNumber(resultStr);
                resultView.setText(result);
            } catch (NumberFormatException e) {
                // A parse error that has a message is shown as a toast and reported; the result
                // view keeps its old text.
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                    CrashReporter.recordNonFatal(e.getMessage());
                }
            }
        }
    }

    /**
     * Regroups the integer part and keeps the typed fraction as text, so trailing zeros survive
     * while typing. Example: "-1234.50" loses its sign, gives point 4, fraction ".50" and integer
     * 1234, then "1,234" + ".50" and finally "-1,234.50".
     */
    private String formatNumber(String strBody) {
        String result = "";
        if (!TextUtils.isEmpty(strBody) && !"-".equals(strBody)) {
            try {
                String value = strBody.replace(",", "");
                boolean isNegative = value.startsWith("-");
                if (isNegative) {
                    value = value.substring(1);
                }
                // A trailing point is cut off and added back after formatting, so "12." stays
                // "12.".
                boolean endsWithDot = value.endsWith(".");
                if (endsWithDot) {
                    value = value.substring(0, value.length() - 1);
                }
                // Only a sign and a point were left, so "-" and "-." both come back as "-".
                if (TextUtils.isEmpty(value)) {
                    return isNegative ? "-" : result;
                } else {
                    int point = value.indexOf('.');
                    String fraction = point >= 0 ? value.substring(point) : "";
                    // A leading point has no integer part, so ".5" becomes "0" plus ".5".
                    double code = Double.parseDouble(point > 0 ? value.substring(0, point) : (point == 0 ? "0" : value));
                    result = DECIMAL_FORMAT.format(code) + fraction;
                    if (endsWithDot) {
                        result = result + ".";
                    }
                    if (isNegative) {
                        result = "-" + result;
                    }
                    return result;
                }
            } catch (NumberFormatException exception) {
                // Text that can't be parsed is returned unchanged.
                return strBody;
            }
        } else {
            return strBody;
        }
    }

    /**
     * Delete last entered character at current value.
     */
    private String deleteLastDigit(String arg) {
        // Zero stays as it is; a single character, or a minus with one digit such as "-5", falls
        // back to "0"; otherwise the last character is dropped, so "123" becomes "12".
        if (NumberInput.isZero(arg)) {
            arg = arg;
        } else if (arg.length() <= 1) {
            arg = "0";
        } else if (arg.length() == 2 && NumberInput.isNegative(arg)) {
            arg = "0";
        } else {
            arg = arg.substring(0, arg.length() - 1);
        }
        return arg;
    }

    /**
     * Clear value.
     */
    private String clearValue(String strBody) {
        // Returns "0" whatever the argument.
        String result = "0";
        return result;
    }

    /**
     * Append single digit to current value.
     */
    private String appendDigit(String valueStr, int digit) {
        // A zero value is replaced by the digit, so "0" with 7 gives "7"; otherwise the digit is
        // appended, so "12" with 3 gives "123".
        if (NumberInput.isZero(valueStr)) {
            valueStr = Integer.toString(digit);
        } else {
            valueStr += digit;
        }
        return valueStr;
    }

    /**
     * Negate current value.
     */
    private String negateValue(String valueStr) {
        // Non-zero values flip sign: "-12" becomes "12" and "12" becomes "-12". For a zero value,
        // one NumberInput calls negative becomes "0" and any other becomes "-", which starts a
        // negative entry.
        if (!NumberInput.isZero(valueStr)) {
            if (NumberInput.isNegative(valueStr)) {
                if (valueStr.length() > 1) {
                    valueStr = valueStr.substring(1);
                } else {
                    valueStr = "0";
                }
            } else {
                valueStr = "-" + valueStr;
            }
        } else {
            if (NumberInput.isNegative(valueStr)) {
                valueStr = "0";
            } else {
                valueStr = "-";
            }
        }
        return valueStr;
    }

    /**
     * Append decimal point to the end of number.
     */
    private String appendPoint(String valueStr) {
        /* Check for division */
        if (NumberInput.containsSlash(valueStr)) {
            /* Check if number contains point after division */
            int slash = valueStr.indexOf('/');
            // After a slash, a separator is added only when something follows the slash and no
            // separator is there yet; with "." as separator, "1/2" gives "1/2." and "1/" stays
            // unchanged.
            if (slash != valueStr.length() - 1 && valueStr.substring(slash + 1).indexOf(NumberInput.decimalSeparator) == -1) {
                valueStr += NumberInput.decimalSeparator;
            }
        } else if (valueStr.indexOf(NumberInput.decimalSeparator) == -1) {
            // Without a slash the separator is added only once, so "12" gives "12." and "1.5"
            // stays as it is.
            valueStr += NumberInput.decimalSeparator;
        }
        return valueStr;
    }

    /**
     * Both dialog handlers only dismiss; the chosen item is ignored.
     */
    private static void dismissItemDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private static void dismissCancelDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Strips grouping separators.
     *
     * @param source the entered number text
     * @return the source string without grouping separators
     */
    private String stripGrouping(String source) {
        // Null or empty input is returned as it is, since TextUtils.isEmpty is true for both.
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        return source.replace(",", "");
    }

    private void __buildUp() {
        sourceSpinner = (Spinner) findViewById(R.id.converter_unit_select_source);
        targetSpinner = (Spinner) findViewById(R.id.converter_unit_select_target);
        valueView = (TextView) findViewById(R.id.converter_value);
        resultView = (TextView) findViewById(R.id.converter_result);
        button0Group = (ViewGroup) findViewById(R.id.button0);
        button0Text = (TextView) findViewById(R.id.button0Tv);
        button1 = (TextView) findViewById(R.id.button1);
        button2 = (TextView) findViewById(R.id.button2);
        button3 = (TextView) findViewById(R.id.button3);
        button4 = (TextView) findViewById(R.id.button4);
        button5 = (TextView) findViewById(R.id.button5);
        button6 = (TextView) findViewById(R.id.button6);
        button7 = (TextView) findViewById(R.id.button7);
        button8 = (TextView) findViewById(R.id.button8);
        button9 = (TextView) findViewById(R.id.button9);
        buttonClear = (TextView) findViewById(R.id.buttonC);
        buttonClearEntry = findViewById(R.id.buttonCE);
        buttonInverse = (TextView) findViewById(R.id.buttonInv);
        buttonPoint = (TextView) findViewById(R.id.buttonPoint);
        buttonAll = (TextView) findViewById(R.id.buttonAll);

        // Every key shares this activity as its listener, and onClick tells the keys apart by view
        // identity.
        button0Group.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        buttonClearEntry.setOnClickListener(this);
        buttonClear.setOnClickListener(this);
        buttonInverse.setOnClickListener(this);
        buttonPoint.setOnClickListener(this);
        buttonAll.setOnClickListener(this);

        // Both spinners show the same unitNames list, so a selected position maps straight to
        // unitIds.
        ArrayAdapter<String> sourceAdapter = new ArrayAdapter<String>(this, R.layout.converter_spinner_item, unitNames);
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(sourceAdapter);
        // The starting unit ids are turned into list positions for the initial selection.
        int selectedIdx = converter.indexOfUnitId(sourceUnitId);
        sourceSpinner.setSelection(selectedIdx);
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                // Choosing a unit updates the id and reconverts the current value at once.
                sourceUnitId = unitIds[position];
                updateResult();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

        ArrayAdapter<String> targetAdapter = new ArrayAdapter<String>(this, R.layout.converter_spinner_item, unitNames);
        targetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targetSpinner.setAdapter(targetAdapter);
        selectedIdx = converter.indexOfUnitId(targetUnitId);
        targetSpinner.setSelection(selectedIdx);
        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                // Same as the source spinner, for the target unit.
                targetUnitId = unitIds[position];
                updateResult();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });
        // The title is the caption from the intent.
        setTitle(typeCaption);
        if (darkTheme) {
            sourceSpinner.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            targetSpinner.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            valueView.setTextColor(Color.WHITE);
            valueView.setHintTextColor(Color.WHITE);
            resultView.setTextColor(Color.WHITE);
            resultView.setHintTextColor(Color.WHITE);
        }
    }

    private void applyTypefaces() {
        // Fonts are loaded from assets on each creation; keys use the light face, while the value
        // and result use the bold condensed one.
        Typeface textFont = Typeface.createFromAsset(getAssets(), "calc/Roboto-Light.ttf");
        Typeface digitFont = Typeface.createFromAsset(getAssets(), "calc/Roboto-BoldCondensed.ttf");
        button0Text.setTypeface(textFont);
        button1.setTypeface(textFont);
        button2.setTypeface(textFont);
        button3.setTypeface(textFont);
        button4.setTypeface(textFont);
        button5.setTypeface(textFont);
        button6.setTypeface(textFont);
        button7.setTypeface(textFont);
        button8.setTypeface(textFont);
        button9.setTypeface(textFont);
        buttonClear.setTypeface(textFont);
        buttonInverse.setTypeface(textFont);
        buttonPoint.setTypeface(textFont);
        buttonAll.setTypeface(textFont);
        resultView.setTypeface(digitFont);
        valueView.setTypeface(digitFont);
    }

    @Override
    public void onClick(View v) {
        // A missing or empty value is edited as "0", and grouping commas are removed so the
        // helpers work on a plain number string.
        String strNumberOriginal = valueView.getText() != null ? valueView.getText().toString() : null;
        boolean isEmpty = TextUtils.isEmpty(strNumberOriginal);
        strNumberOriginal = isEmpty ? "0" : strNumberOriginal;
        strNumberOriginal = stripGrouping(strNumberOriginal);

        if (v == button0Group || v == button1 || v == button2 || v == button3 || v == button4 || v == button5 || v == button6 || v == button7 || v == button8 || v == button9) {
            String strBtn = "";
            if (v == button0Group) {
                strBtn = "0";
            } else if (v == button1) {
                strBtn = "1";
            } else if (v == button2) {
                strBtn = "2";
            } else if (v == button3) {
                strBtn = "3";
            } else if (v == button4) {
                strBtn = "4";
            } else if (v == button5) {
                strBtn = "5";
            } else if (v == button6) {
                strBtn = "6";
            } else if (v == button7) {
                strBtn = "7";
            } else if (v == button8) {
                strBtn = "8";
            } else if (v == button9) {
                strBtn = "9";
            }

            String newNumber = strNumberOriginal;
            // A digit is appended only while NumberInput.isShortNumber accepts the current text;
            // otherwise the value is just reformatted and reconverted.
            if (NumberInput.isShortNumber(strNumberOriginal)) {
                int appendDigit = Integer.parseInt(strBtn);
                newNumber = appendDigit(strNumberOriginal, appendDigit);
            }
            newNumber = formatNumber(newNumber);
            valueView.setText(newNumber);
            updateResult();
        } else if (v == buttonAll) {
            // Presses within 500 ms of the last handled press are ignored.
            if ((System.currentTimeMillis() - lastAllClickTime) < 500) {
                return;
            }
            try {
                // A lone "-" has no number to convert, so no dialog is shown.
                if (!"-".equals(strNumberOriginal)) {
                    int key;
                    ArrayList<String> resultList = new ArrayList<String>();
                    String cleanValue = NumberInput.normalize(strNumberOriginal);
                    for (int i = 0; i < unitIds.length; i++) {
                        // The source unit is skipped, so the list has one entry per other unit.
                        if (sourceUnitId != unitIds[i]) {
                            String converted = converter.convertFormatted(sourceUnitId, unitIds[i], cleanValue);
                            try {
                                // Converter output is parsed again as a BigDecimal and formatted
                                // with DECIMAL_FORMAT, which groups it and caps it at 9 fraction
                                // digits; if parsing fails, the converter's own text is kept.
                                converted = converted.replace(",", "");
                                BigDecimal v2 = new BigDecimal(converted);
                                converted = DECIMAL_FORMAT.format(v2);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                            resultList.add(unitNames[i] + ": " + converted);
                        }
                    }
                    String str = null;
                    key = converter.indexOfUnitId(sourceUnitId);
                    str = formatNumber(cleanValue);
                    // The dialog title shows the source unit and value, and its items show the
                    // converted values.
                    showUnitChooser(unitNames[key] + ": " + str, resultList.toArray(new String[resultList.size()]));
                }
            } catch (Exception e) {
                // Conversion errors are logged, and their message, if there is one, is shown as a
                // toast.
                AppLog.logThrowable(e);
                if (!TextUtils.isEmpty(e.getMessage())) {
                    Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }

            // Recorded after every handled press, even one that failed or showed no dialog.
            lastAllClickTime = System.currentTimeMillis();
        } else {
            String newNumber = strNumberOriginal;
            if (v == buttonClear) {
                newNumber = clearValue(strNumberOriginal);
                valueView.setText(newNumber);
                updateResult();
            } else if (v == buttonClearEntry) {
                newNumber = deleteLastDigit(strNumberOriginal);
                newNumber = formatNumber(newNumber);
                valueView.setText(newNumber);
                updateResult();
            } else if (v == buttonInverse) {
                newNumber = negateValue(strNumberOriginal);
                newNumber = formatNumber(newNumber);
                valueView.setText(newNumber);
                updateResult();
            } else if (v == buttonPoint) {
                // newNumber still equals the stripped original value here.
                newNumber = appendPoint(newNumber);
                newNumber = formatNumber(newNumber);
                valueView.setText(newNumber);
                updateResult();
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.converter_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On Lollipop and newer the action bar shadow is removed and the dark color scheme is
        // switched on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
            darkTheme = true;
        }

        Intent intent = getIntent();
        if (intent != null) {
            typeCaption = intent.getStringExtra("extra_converter_type_caption");
            // The default is the field's current value, 0 on a new instance, which the check below
            // rejects.
            typeId = intent.getIntExtra("extra_converter_type_id", typeId);
        }
        // Without a caption or a non-zero type id there is no converter to show, so the activity
        // closes before building views.
        if (TextUtils.isEmpty(typeCaption) || typeId == 0) {
            finish();
            return;
        }
        // Order matters: __buildUp needs the unit lists from loadConverter, and applyTypefaces and
        // playFlashAnimation need the views that __buildUp looks up.
        loadConverter(typeId);

        __buildUp();
        applyTypefaces();
        playFlashAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // buttonAll is still null when onCreate finished early, hence the check.
        if (buttonAll != null) {
            buttonAll.clearAnimation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the action bar up item is handled, by closing the screen.
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        finish();
        return true;
    }

}
