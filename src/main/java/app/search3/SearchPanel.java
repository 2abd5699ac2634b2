/*
 * Drives the text-search form of SearchActivity. init binds the views, wires the click and remove
 * listeners, sets up the charset spinner and then loads the saved SearchSettings into the
 * checkboxes, input and folder label. The settings object is the shared state. Directory and
 * extension edits change its lists and are saved at once through SearchSettingsStore, while
 * checkbox and search-word values are copied into it only by saveSettings, on pause or at search
 * time. Pressing search stores the charset preference, checks the input and starts
 * TextSearchOnLocalFileActivity2 with the settings sent as intent extras. Most methods read views
 * that init assigns, so init must run first.
 */
package app.search3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.searchsettings.SearchSettings;
import app.searchsettings.SearchSettingsStore;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.dialog.DialogHelper;

import app.settings.AppPrefs;

import callback.ResultCallback;

import charset.CharsetUtil;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

/**
 *
 * String Search Panel class
 * 
 */

public class SearchPanel implements View.OnClickListener {

    /**
     * Set by init. It also serves as the Context for dialogs, preferences, toasts and the settings
     * store.
     */
    private SearchActivity activity;
    /**
     * Read from the theme in init. It picks the dialog icon variant and the gray remove icon, and
     * it is passed to the search activity as an extra.
     */
    private boolean lightMode = false;
    private LayoutInflater inflater;

    private EditText searchInput;
    private ImageButton searchButton;
    private TextView folderText;
    private Button selectFolderButton;
    private LinearLayout dirList;
    private Button addExtButton;
    private LinearLayout extList;
    private CheckBox regexCheck;
    private CheckBox ignoreCaseCheck;
    private CheckBox includeSubFolderCheck;

    private SearchSettings settings;
    /**
     * A single remove handler per list is shared by every row that fillList builds. It finds its
     * entry through the string stored in the clicked view's tag.
     */
    private ViewGroup.OnClickListener dirRemoveListener;
    private ViewGroup.OnClickListener extRemoveListener;

    // charset
    private Spinner charsetSpinner;
    /**
     * Position 0 of the spinner maps to the empty string. Any other position maps to the entry at
     * the same index in charsetValues. The value is sent unchanged in the search intent.
     */
    private String charsetValue = "";
    /**
     * Holds the current spinner position. The listener compares against it so that reporting the
     * same position again does not rewrite charsetValue.
     */
    private int charsetIndex = 0;
    private TextView charsetExplainText;
    /**
     * Runs parallel to the displayed charset names, one entry for each index.
     */
    private List charsetValues = new ArrayList();

    /**
     * Redraws the directory rows. fillList also sorts settings.directories in place.
     */
    private void refreshDirList() {
        fillList(dirList, settings.directories, dirRemoveListener);
    }

    private void refreshExtList() {
        fillList(extList, settings.extensions, extRemoveListener);
    }

    /**
     * Posts a focus request for the given input, applied only while the activity is alive.
     */
    private void focusInputLater(final EditText input) {
        if (input == null) {
            return;
        }
        // Posting delays the focus request until the view's message queue runs, after the current
        // layout pass. The alive check keeps it from touching the views of an activity that has
        // finished.
        input.post(new Runnable() {
            @Override
            public void run() {
                if (ActivityUtils.isActivityAlive(activity)) {
                    input.requestFocus();
                }
            }
        });
    }

    private void addExtension(String ext) {
        // Empty input is rejected, and so is any extension already present when compared without
        // case. For example, adding "TXT" when "txt" exists does nothing. Otherwise the extension
        // is appended, the rows are redrawn in sorted order and the settings are saved at once.
        if (ext == null || ext.length() <= 0) {
            return;
        }
        for (String item : settings.extensions) {
            if (item.equalsIgnoreCase(ext)) {
                return;
            }
        }
        settings.extensions.add(ext);
        refreshExtList();
        SearchSettingsStore.save(activity, settings);
    }

    private void loadSettings() {
        settings = SearchSettingsStore.load(activity);
        // An empty directory list is seeded with the external storage root, only in memory, since
        // nothing is saved here. This guarantees the get(0) below has an element.
        if (settings.directories.size() == 0) {
            settings.directories.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        regexCheck.setChecked(settings.useRegex);
        ignoreCaseCheck.setChecked(settings.ignoreCase);
        includeSubFolderCheck.setChecked(settings.includeSubFolders);
        searchInput.setText(settings.searchWord);
        folderText.setText((CharSequence) settings.directories.get(0));
        folderText.setSelected(true);
        // Only the extension rows are drawn here. The directory is shown through the folder label.
        refreshExtList();
    }

    private void setupCharset() {
        charsetExplainText = (TextView) activity.findViewById(R.id.charsetExpTv);
        charsetSpinner = (Spinner) activity.findViewById(R.id.charsetSpinner);
        // The explain text states that the default choice is automatic detection.
        charsetExplainText.setText(String.format(activity.getString(R.string.msg_character_set_for_textopen_search), activity.getString(R.string.label_auto_detect)));
        charsetValue = AppPrefs.getStringPrefOr(activity, "SEARCH_TEXTOPEN_CHARSET", "");
        String[] charsets = activity.getResources().getStringArray(R.array.CharcterSet_open);
        String[] charsetVals = activity.getResources().getStringArray(R.array.CharcterSet_open_values);
        charsetValues = Arrays.asList(charsetVals);
        // The locale's charset is upper-cased so it can be matched against the upper-cased display
        // names without regard to case.
        String localeCharset = CharsetUtil.getCharset(java.util.Locale.getDefault(), "");
        if (StringUtils.isNotEmpty(localeCharset)) {
            localeCharset = localeCharset.toUpperCase();
        }
        CharSequence[] displayItems = new CharSequence[charsets.length];
        for (int i = 0; i < charsets.length; i++) {
            SpannableStringBuilder builder = new SpannableStringBuilder(charsets[i]);
            // A display name with a "(" after its first character gets everything from "(" to the
            // end shrunk to 10dp. Names that start with "(" or have none are left plain.
            int index = charsets[i].indexOf("(");
            if (index > 0) {
                int endIndex = charsets[i].length();
                int descSize = (int) DensityUtil.dpToPx(activity, 10.0F);
                AbsoluteSizeSpan absSpan = new AbsoluteSizeSpan(descSize);
                builder.setSpan(absSpan, index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // If the locale charset appears anywhere in the name, the text strictly between
                // "(" and the last ")" is highlighted.
                if (StringUtils.isNotEmpty(localeCharset)) {
                    if (charsets[i].toUpperCase().contains(localeCharset)) {
                        int closeIndex = charsets[i].lastIndexOf(")");
                        if (closeIndex > 0 && closeIndex > index) {
                            // This local settings is the ViewerSettings singleton and hides the
                            // search settings field within this block.
                            ViewerSettings settings = ViewerSettings.getInstance();
                            // ORs 0x90 into the alpha byte of the viewer background. For example,
                            // 0x00336699 becomes 0x90336699, while a color whose alpha is already
                            // 0xFF stays unchanged.
                            BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(0x90000000 | settings.backgroundColor);
                            builder.setSpan(bgColorSpan, index + 1, closeIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            displayItems[i] = builder;
        }
        ArrayAdapter<CharSequence> adapter;
        adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, displayItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        charsetSpinner.setAdapter(adapter);
        // select the saved charset
        if (StringUtils.isNotEmpty(charsetValue)) {
            // Matching ignores case. charsetIndex is set before setSelection, so a selection
            // callback for that same position leaves charsetValue untouched.
            for (int i = 0; i < charsetVals.length; i++) {
                if (charsetVals[i].equalsIgnoreCase(charsetValue)) {
                    charsetIndex = i;
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
        }
        charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change of position updates the value. For example, picking position
                // 2 stores charsetValues.get(2), and going back to position 0 stores the empty
                // string.
                if (charsetIndex != position) {
                    charsetIndex = position;
                    if (position == 0) {
                        charsetValue = "";
                    } else {
                        charsetValue = (String) charsetValues.get(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
    }

    /**
     * Lets the user pick the target folder of the search.
     */
    private void pickFolder() {
        String curPath = folderText.getText().toString();
        // An empty label aborts without opening the browser.
        if (curPath == null || curPath.length() == 0) {
            return;
        }
        File curFolder = new File(curPath);
        // A missing folder or a plain file shows a toast and falls back to its parent. If the
        // parent is not a directory either, it falls back to the external storage root.
        if (!curFolder.exists() || !curFolder.isDirectory()) {
            String msg = String.format(activity.getString(R.string.msg_noexist_folder), curPath);
            Toasts.showToastDuration(activity, msg, Toast.LENGTH_SHORT);
            curFolder = curFolder.getParentFile();
            if (curFolder.exists() && curFolder.isDirectory()) {
                curPath = curFolder.getAbsolutePath();
            } else {
                curPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        CmdBrowserDialog.createDialog(activity, activity.getString(R.string.search_search_folder), curPath,
                4, "", false, new ResultCallback() {

                    // The untyped callback casts the result to String[] and passes it to the typed
                    // overload below.
                    @Override
                    public void run(Object result) {
                        run((String[]) result);
                    }

                    public void run(String[] result) {
                        // Only the first returned path is used. It replaces the whole directory
                        // list and is saved at once.
                        if (result != null && result.length >= 1) {
                            folderText.setText(result[0]);
                            folderText.setSelected(true);
                            settings.directories.clear();
                            settings.directories.add(result[0]);
                            SearchSettingsStore.save(activity, settings);
                        }
                    }
                });
    }

    /**
     * Copies the form state into settings without saving it, so callers save it afterwards. Before
     * loadSettings has run, settings is null and nothing happens.
     */
    private void saveSettings() {
        if (settings != null) {
            settings.useRegex = regexCheck.isChecked();
            settings.ignoreCase = ignoreCaseCheck.isChecked();
            settings.includeSubFolders = includeSubFolderCheck.isChecked();
            settings.searchWord = searchInput.getText().toString();
        }
    }

    private void showAddExtensionDialog(Context context) {
        AlertDialog.Builder mAddExtDialog = new RoundCornerAlertDialogBuilder(context);
        mAddExtDialog.setTitle(R.string.add_extension);
        // A light theme takes icon variant 2 and a dark theme takes variant 0.
        if (lightMode) {
            mAddExtDialog.setIcon(DialogHelper.getInfoIcon(2));
        } else {
            mAddExtDialog.setIcon(DialogHelper.getInfoIcon(0));
        }
        LayoutInflater layoutInflater;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.alertdialog_fourbutton, null);
        final EditText input = (EditText) layout.findViewById(R.id.inputEdit);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        TextView explainText = (TextView) layout.findViewById(R.id.explainTv);
        explainText.setText(context.getString(R.string.input_file_extension) + "("
                + context.getString(R.string.except_dot) + ")");
        explainText.setTextSize(15.0F);
        mAddExtDialog.setView(layout);
        // OK passes the typed text to addExtension, which drops duplicates. Empty text only closes
        // the dialog. Exceptions are logged so a failure inside the click does not crash the app.
        mAddExtDialog.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String ext = input.getText().toString();
                    if (ext != null && ext.length() > 0) {
                        addExtension(ext);
                        activity.hideKeyboard(input);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });

        mAddExtDialog.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.hideKeyboard(input);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
        // show() builds the dialog from the builder as it stands, so changing the builder's
        // negative button afterwards does not affect the dialog already on screen.
        final AlertDialog dialog = mAddExtDialog.show();
        mAddExtDialog.setNegativeButton(R.string.cancel_btn, null);
        dialog.setCancelable(true);
        // Cancelling with back or a tap outside also hides the keyboard, matching the two buttons.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    activity.hideKeyboard(input);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });

        // select all file button
        Button button = (Button) layout.findViewById(R.id.allExtBtn);
        // "*" is stored as the marker for all extensions, and fillList shows it with its own
        // label. These are layout buttons, not dialog buttons, so they must dismiss the dialog
        // themselves.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addExtension("*");
                activity.hideKeyboard(input);
                dialog.dismiss();
            }
        });

        // select no extension file button
        button = (Button) layout.findViewById(R.id.noExtBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "?" is stored as the marker for files with no extension.
                addExtension("?");
                activity.hideKeyboard(input);
                dialog.dismiss();
            }
        });
    }

    /**
     * Start string search.
     */
    private void startSearch() {
        String searchWord = searchInput.getEditableText().toString();
        // Needs at least two characters. For example, "a" is rejected with a toast and nothing is
        // saved.
        if (searchWord.length() < 2) {
            Toasts.showToastDuration(activity, activity.getString(R.string.search_msg_enter_over_twochar), Toast.LENGTH_LONG);
            return;
        }
        activity.hideKeyboard(searchInput);
        // Form state is saved before the directory and extension checks, so it persists even when
        // the search is refused.
        saveSettings();
        SearchSettingsStore.save(activity, settings);
        if (settings.directories.size() == 0) {
            Toasts.showToastDuration(activity, "\u26a0\ufe0f " + activity.getString(R.string.search_no_target_dir), Toast.LENGTH_LONG);
            return;
        }
        if (settings.extensions.size() == 0) {
            Toasts.showToastDuration(activity, "\u26a0\ufe0f " + activity.getString(R.string.search_no_target_ext), Toast.LENGTH_LONG);
            return;
        }
        // The storage root is only the default. The earlier size check guarantees at least one
        // directory, so the first entry is used.
        File extRoot = Environment.getExternalStorageDirectory();
        String targetFolder = extRoot.getAbsolutePath();
        if (settings.directories.size() > 0) {
            targetFolder = settings.directories.get(0);
        }

        Intent searchIntent = new Intent(activity, TextSearchOnLocalFileActivity2.class);
        searchIntent.putExtra("is_lightmode", lightMode);
        searchIntent.setAction(FullSearchService.SearchCommand.TEXT_SEARCH.getCommandName());
        searchIntent.putExtra(FullSearchService.ExtraKey.SEARCH_WORD.getKey(), searchWord);
        searchIntent.putExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getKey(), targetFolder);
        // All-storage and all-extensions are always false. The extension list, including any "*"
        // or "?" markers, is passed exactly as stored.
        searchIntent.putExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getKey(), false);
        searchIntent.putExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getKey(), settings.includeSubFolders);
        searchIntent.putExtra(FullSearchService.ExtraKey.USE_REGULAR_EXP.getKey(), settings.useRegex);
        searchIntent.putExtra(FullSearchService.ExtraKey.IGNORE_CASE.getKey(), settings.ignoreCase);
        searchIntent.putExtra(FullSearchService.ExtraKey.ALL_FILE_EXT.getKey(), false);
        searchIntent.putStringArrayListExtra(FullSearchService.ExtraKey.FILE_EXTS.getKey(), settings.extensions);
        // The charset is either the empty string or the value chosen in the spinner.
        searchIntent.putExtra(FullSearchService.ExtraKey.CHARSET_TEXTOPEN.getKey(), charsetValue);
        activity.startActivity(searchIntent);
    }

    public void onShow() {
        // onShow and onResume both post a focus request for the search input.
        focusInputLater(searchInput);
    }

    public void init(final SearchActivity activity) {
        this.activity = activity;
        // The inflater is kept for fillList, which builds a row view for each list entry.
        this.inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lightMode = ThemeUtils.isLightTheme(activity);
        searchInput = (EditText) activity.findViewById(R.id.stringInputEdit);
        searchButton = (ImageButton) activity.findViewById(R.id.stringSearchBtn);
        searchButton.setOnClickListener(this);

        folderText = (TextView) activity.findViewById(R.id.selectFolderTv);
        selectFolderButton = (Button) activity.findViewById(R.id.selectFolderBtn);
        selectFolderButton.setOnClickListener(this);

        dirList = (LinearLayout) activity.findViewById(R.id.dirList);

        addExtButton = (Button) activity.findViewById(R.id.addExtBtn);
        addExtButton.setOnClickListener(this);
        extList = (LinearLayout) activity.findViewById(R.id.extList);

        regexCheck = (CheckBox) activity.findViewById(R.id.regularExpChk);
        ignoreCaseCheck = (CheckBox) activity.findViewById(R.id.ignoreCaseChk);
        includeSubFolderCheck = (CheckBox) activity.findViewById(R.id.includeSubFolderCk);

        charsetSpinner = (Spinner) activity.findViewById(R.id.charsetSpinner);

        // Removes the tagged path and redraws the directory rows. It saves only when an entry was
        // really removed.
        dirRemoveListener = new ViewGroup.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = (String) v.getTag();
                if (settings.directories.remove(path)) {
                    refreshDirList();
                    SearchSettingsStore.save(activity, settings);
                }
            }
        };

        // Same pattern for extensions, so removing "*" or "?" deletes the marker entry itself.
        extRemoveListener = new ViewGroup.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ext = (String) v.getTag();
                if (settings.extensions.remove(ext)) {
                    refreshExtList();
                    SearchSettingsStore.save(activity, settings);
                }
            }
        };

        // Runs before loadSettings. loadSettings needs the checkboxes, input and folder label
        // bound above.
        setupCharset();

        loadSettings();

    }

    public void onResume() {
        // focus input
        focusInputLater(searchInput);
    }

    public void onPause() {
        // Persists the form state on pause. It is skipped if settings were never loaded.
        if (settings != null) {
            saveSettings();
            SearchSettingsStore.save(activity, settings);
        }
    }

    /**
     * Fills view list
     * 
     */
    public void fillList(LinearLayout llview, ArrayList aList, ViewGroup.OnClickListener listener) {
        // Clears the old rows, then sorts the given list in place ignoring case, so the settings
        // lists themselves stay sorted after every redraw. The entries must be Strings, or the
        // casts fail.
        llview.removeAllViews();
        // sort
        Collections.sort(aList, new Comparator() {
            int compareIgnoreCase(String str1, String str2) {
                return str1.compareToIgnoreCase(str2);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareIgnoreCase((String) o1, (String) o2);
            }
        });
        for (Object obj : aList) {
            String path = (String) obj;
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.string_search_list_dir, null);
            TextView textView = (TextView) view.findViewById(R.id.textview);
            ImageView removeBtn = (ImageView) view.findViewById(R.id.deletebtn);
            if (lightMode) {
                removeBtn.setImageResource(R.drawable.delete_gray_circle_36);
            }
            // The "*" and "?" markers show localized labels instead of the raw characters, but the
            // raw string is still stored as the tag.
            if (path.equals("*")) {
                textView.setText(R.string.all_extension);
            } else if (path.equals("?")) {
                textView.setText(R.string.no_extension);
            } else {
                textView.setText(path);
            }
            removeBtn.setOnClickListener(listener);
            // The tag links each remove button to its entry, which the shared listener removes by
            // equality.
            removeBtn.setTag(path);
            llview.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        if (selectFolderButton == v) {
            pickFolder();
        } else if (searchButton == v) {
            // The charset preference is stored before startSearch checks the input, so it is kept
            // even when the search is refused for a short word.
            AppPrefs.putStringPref(activity, "SEARCH_TEXTOPEN_CHARSET", charsetValue);
            startSearch();
        } else if (addExtButton == v) {
            showAddExtensionDialog(activity);
        }
    }

}
