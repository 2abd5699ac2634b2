/*
 * Shows a dialog in which the user enters text, picks a font and a free or horizontal direction.
 * The result is returned once through a ResultCallback. Two header icons switch a ViewSwitcher
 * between the input page and the settings page. The left and right buttons step through the font
 * spinner, and each selection reloads the preview's typeface from the file in the caller's
 * name-to-path map. On OK the callback gets a String array; on Cancel or back it gets null. The
 * caller's map is cleared in every case.
 */
package app.tordeza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import callback.ResultCallback;
import app.dialog.DialogHelper;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DeviceUtil;

public class TextInputDialog implements View.OnClickListener {

    private AlertDialog dialog;
    private ResultCallback callback;
    /**
     * Maps the names shown in the spinner to font file paths. This is the caller's own map, which
     * is emptied when the dialog closes.
     */
    private HashMap fontPaths;

    private EditText inputEdit;
    private EditText fontPreview;
    private Spinner fontSpinner;
    private RadioGroup directionGroup;
    private TextView leftButton;
    private TextView rightButton;
    private ImageView textInputIcon;
    private ImageView textSettingIcon;
    private ViewSwitcher modeSwitcher;

    /**
     * The currentFontName argument is matched against the map's paths, not its names, to preselect
     * the spinner. For example, with {"B"→"/f/b.ttf", "A"→"/f/a.ttf"} and "/f/b.ttf", the sorted
     * items are [A, B] and index 1 is selected.
     */
    public void show(Context ctx, String currentFontName, boolean free, String drawText, HashMap fontPaths, ResultCallback callback) {
        this.callback = callback;
        this.fontPaths = fontPaths;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.paint_text_dialog, null, false);

        textInputIcon = (ImageView) root.findViewById(R.id.textInputIv);
        textSettingIcon = (ImageView) root.findViewById(R.id.textSettingIv);
        modeSwitcher = (ViewSwitcher) root.findViewById(R.id.textSwitcher);
        inputEdit = (EditText) root.findViewById(R.id.inputEdit);
        fontSpinner = (Spinner) root.findViewById(R.id.fontSpinner);
        leftButton = (TextView) root.findViewById(R.id.leftBtn);
        rightButton = (TextView) root.findViewById(R.id.rightBtn);
        directionGroup = (RadioGroup) root.findViewById(R.id.directionRG);
        fontPreview = (EditText) root.findViewById(R.id.fontPreviewTv);

        textInputIcon.setOnClickListener(this);
        textSettingIcon.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // A darker background marks the active page; the input page starts active.
        textInputIcon.setBackgroundColor(Color.parseColor("#80000000"));
        textSettingIcon.setBackgroundColor(Color.parseColor("#20000000"));

        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updatePreviewFont();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // With a null or empty map, the spinner gets no adapter and the preview keeps its default
        // typeface.
        if (fontPaths != null && fontPaths.size() > 0) {
            List<String> items = new ArrayList<String>();
            Set set = fontPaths.keySet();
            if (set != null && set.size() > 0) {
                for (Object o : set) {
                    String name = (String) o;
                    items.add(name);
                }
            }
            Collections.sort(items);
            int currentIndex = -1;
            if (!TextUtils.isEmpty(currentFontName)) {
                for (int i = 0; i < items.size(); i++) {
                    String path = (String) fontPaths.get(items.get(i));
                    // A null path stored in the map would throw here, so every value is expected
                    // to be non-null.
                    if (path.equals(currentFontName)) {
                        currentIndex = i;
                        break;
                    }
                }
            }
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, items);
            fontSpinner.setAdapter(spinnerAdapter);
            if (currentIndex >= 0) {
                fontSpinner.setSelection(currentIndex);
            }
            // Also called directly, because the listener's callback for the initial selection only
            // arrives after layout.
            updatePreviewFont();
        }

        if (free)
            directionGroup.check(R.id.freeRadio);
        else
            directionGroup.check(R.id.horizontalRadio);

        fontPreview.setText(drawText);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(ctx);
        builder.setView(root);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result array has four slots: [0] the trimmed input, [1] "1" for free or "0"
                // for horizontal, [2] the selected font path or null, and [3] the untrimmed
                // preview text.
                String[] trystrings = new String[4];
                trystrings[0] = inputEdit.getText().toString().trim();
                if (directionGroup.getCheckedRadioButtonId() == R.id.freeRadio)
                    trystrings[1] = "1";
                else
                    trystrings[1] = "0";
                trystrings[2] = null;
                if (TextInputDialog.this.fontPaths != null) {
                    try {
                        trystrings[2] = (String) TextInputDialog.this.fontPaths.get(TextInputDialog.this.fontSpinner.getSelectedItem());
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                    // The map is cleared before the callback runs, so the callback sees it empty.
                    TextInputDialog.this.fontPaths.clear();
                }
                trystrings[3] = TextInputDialog.this.fontPreview.getText().toString();

                callback.run(trystrings);
                dismissDialog();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.run(null);
                dismissDialog();
            }
        });
        builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
                dismissDialog();
            }
        });

        int infoIcon = DialogHelper.getInfoIcon(0);
        builder.setIcon(DeviceUtil.isLightTheme(ctx) ? DialogHelper.getInfoIcon(2) : infoIcon);
        dialog = builder.show();
        // The keyboard is forced open only if the input field actually took focus.
        if (inputEdit.requestFocus()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    /**
     * Header icons switch pages only when another page is showing. The arrow buttons move the
     * selection one step and stop at the first and last fonts, without wrapping.
     */
    @Override
    public void onClick(View v) {
        if (textInputIcon == v) {
            if (modeSwitcher.getDisplayedChild() != 0) {
                modeSwitcher.setDisplayedChild(0);
                textInputIcon.setBackgroundColor(Color.parseColor("#80000000"));
                textSettingIcon.setBackgroundColor(Color.parseColor("#20000000"));
            }
        } else if (textSettingIcon == v) {
            if (modeSwitcher.getDisplayedChild() != 1) {
                modeSwitcher.setDisplayedChild(1);
                textSettingIcon.setBackgroundColor(Color.parseColor("#80000000"));
                textInputIcon.setBackgroundColor(Color.parseColor("#20000000"));
            }
        } else if (leftButton == v) {
            if (fontSpinner.getCount() > 0) {
                int nPosition = fontSpinner.getSelectedItemPosition();
                if (nPosition != -1 && nPosition > 0)
                    fontSpinner.setSelection(nPosition - 1);
            }
        } else if (rightButton == v) {
            if (fontSpinner.getCount() > 0) {
                int nPosition = fontSpinner.getSelectedItemPosition();
                if (nPosition != -1 && nPosition >= 0 && nPosition < fontSpinner.getCount() - 1)
                    fontSpinner.setSelection(nPosition + 1);
            }
        }
    }

    /**
     * Safe to call more than once, since the reference is nulled after dismissing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (fontPaths != null) {
            fontPaths.clear();

        }
    }

    /**
     * A missing path, a missing or non-regular file, a null map or an unreadable font all leave
     * the current typeface unchanged; thrown errors are logged.
     */
    private void updatePreviewFont() {
        try {
            String path = (String) fontPaths.get(fontSpinner.getSelectedItem());
            if (!TextUtils.isEmpty(path)) {
                File fontFile = new File(path);
                if (fontFile.exists() && fontFile.isFile()) {
                    Typeface tf = Typeface.createFromFile(fontFile.getAbsolutePath());
                    fontPreview.setTypeface(tf);
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

}
