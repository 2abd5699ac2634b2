/*
 * Shows a dialog that collects options for a full-text file search: keyword, folder or whole
 * storage, subfolders, up to five file extensions and a text charset. Static fields hold the
 * last-used options for the whole process, so onCreateDialog restores them into the widgets and
 * performSearch writes them back before calling the listener. The chosen charset is instead stored
 * in AppPrefs under "SEARCH_TEXTOPEN_CHARSET". Callers get the fragment from showSearchDialog and
 * must call setListener on it, since performSearch does nothing while no listener is set.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import app.settings.AppPrefs;

import callback.ResultCallback;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import charset.CharsetUtil;

/**
 * Implements OnClickListener so one onClick can handle the folder button and the two checkboxes by
 * comparing the clicked view against each field.
 */
public class TextSearchDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String fragmentTag = "a";

    /**
     * These static values outlive each dialog instance, so reopening the dialog shows the previous
     * search; by default whole storage and subfolders are searched and the extension filter is on.
     */
    private static String lastKeyword = "";
    private static boolean lastAllStorage = true;
    private static boolean lastIncludeSubFolder = true;
    private static boolean lastExtraFlag;
    private static boolean lastAllExtension;
    private static String lastFolder = "";
    /**
     * The same list instance is handed to the listener by performSearch, then cleared and refilled
     * on the next search, and read back to rebuild the chips in onCreateDialog.
     */
    private static ArrayList lastExtensions = new ArrayList();

    private CheckBox allStorageCheck;
    private EditText keywordInput;
    private CheckBox includeSubFolderCheck;
    private TextView folderText;
    private Button selectFolderButton;
    private EditText extensionInput;
    private CheckBox allExtensionCheck;
    private FlexboxLayout extensionBox;
    private TextView charsetHintText;
    private Spinner charsetSpinner;
    private SearchListener listener;
    /**
     * An empty string corresponds to spinner position 0; any other value is an entry of
     * charsetValues.
     */
    private String charset = "";
    /**
     * Tracks the spinner position so the item-selected callback can ignore repeat reports of the
     * same position, such as the one fired after setSelection during setup.
     */
    private int selectedCharsetIndex = 0;
    private List charsetValues = new ArrayList();

    /**
     * The argument bundle is empty; the caller must still attach a listener to the returned
     * fragment before the user confirms.
     */
    public static TextSearchDialogFragment showSearchDialog(AppCompatActivity activity) {
        Bundle args = new Bundle();
        TextSearchDialogFragment fragment = new TextSearchDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), fragmentTag);
        return fragment;
    }

    /**
     * Extensions are lowercased before the duplicate check, so "TXT" after "txt" adds nothing;
     * each chip carries its own remove icon that takes only that chip out of the box.
     */
    private void addExtensionChip(String ext) {
        if (TextUtils.isEmpty(ext)) {
            return;
        }
        ext = ext.toLowerCase();
        // Duplicates are found by reading the caption text of every existing chip, so the chips
        // themselves are the only record of the selection until performSearch copies them.
        for (int i = 0; i < extensionBox.getChildCount(); i++) {
            TextView caption = extensionBox.getChildAt(i).findViewById(R.id.captionTv);
            if (ext.equals(caption.getText().toString())) {
                return;
            }
        }
        final View selectedExtItem = LayoutInflater.from(getContext()).inflate(R.layout.search_text_file_option_ext_flexbox, null);
        ImageView removeView = (ImageView) selectedExtItem.findViewById(R.id.removeIv);
        TextView caption = (TextView) selectedExtItem.findViewById(R.id.captionTv);
        caption.setText(ext);
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing a chip lowers the child count, which lets the Done handler accept new
                // extensions again under its limit of five.
                extensionBox.removeView(selectedExtItem);
            }
        });

        // Both margins are 10dp converted to pixels, giving each chip spacing on its left and top
        // only.
        int leftMargin = (int) DensityUtil.dpToPx(getContext(), 10.0F);
        int topMargin = (int) DensityUtil.dpToPx(getContext(), 10.0F);
        FlexboxLayoutManager.LayoutParams lp = new FlexboxLayoutManager.LayoutParams(FlexboxLayoutManager.LayoutParams.WRAP_CONTENT,
                FlexboxLayoutManager.LayoutParams.WRAP_CONTENT);
        lp.setMargins(leftMargin, topMargin, 0, 0);
        extensionBox.addView(selectedExtItem, lp);
    }

    /**
     * Builds the charset spinner from two parallel resource arrays, restores the saved charset and
     * keeps charset in step with later selections; it needs charsetSpinner already bound.
     */
    private void loadCharsets() {
        charset = AppPrefs.getStringPrefOr(getContext(), "SEARCH_TEXTOPEN_CHARSET", "");

        // displayValues[i] is the label for values[i], so a spinner position indexes both arrays.
        String[] displayValues = getResources().getStringArray(R.array.CharcterSet_open);
        String[] values = getResources().getStringArray(R.array.CharcterSet_open_values);
        charsetValues = Arrays.asList(values);
        // Uppercased so the later contains check against an uppercased label is case-insensitive.
        String defaultCharsetValue = CharsetUtil.getDefaultCharset(java.util.Locale.getDefault());
        if (StringUtils.isNotEmpty(defaultCharsetValue)) {
            defaultCharsetValue = defaultCharsetValue.toUpperCase();
        }

        CharSequence[] charsetDisplays = new CharSequence[displayValues.length];
        for (int i = 0; i < displayValues.length; i++) {
            SpannableStringBuilder builder = new SpannableStringBuilder(displayValues[i]);
            // For a label like "Foo (BAR)" start is 4; the text from "(" to the end is shrunk to
            // 10dp. A label with no parenthesis, or one starting with it, keeps plain styling.
            int start = displayValues[i].indexOf("(");
            if (start > 0) {
                int end = displayValues[i].length();
                AbsoluteSizeSpan absSize = new AbsoluteSizeSpan((int) DensityUtil.dpToPx(getContext(), 10.0F));
                builder.setSpan(absSize, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (StringUtils.isNotEmpty(defaultCharsetValue) && displayValues[i].toUpperCase().contains(defaultCharsetValue)) {
                    // Only the text between the parentheses is highlighted: for "Foo (BAR)" start
                    // is 4 and end is 8, so the span covers positions 5 to 7, "BAR".
                    end = displayValues[i].lastIndexOf(")");
                    if (end > 0 && end > start) {
                        BackgroundColorSpan bcs = new BackgroundColorSpan(0x905E7CE8);
                        builder.setSpan(bcs, start + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            charsetDisplays[i] = builder;
        }
        ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_spinner_item, charsetDisplays);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        charsetSpinner.setAdapter(spinnerAdapter);


        // If the saved charset is empty or matches no value, the spinner stays at position 0 and
        // selectedCharsetIndex stays 0.
        if (StringUtils.isNotEmpty(charset)) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equalsIgnoreCase(charset)) {
                    selectedCharsetIndex = i;
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
        }

        charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedCharsetIndex != position) {
                    selectedCharsetIndex = position;
                    // Position 0 always maps to an empty charset, whatever values[0] holds.
                    if (position == 0) {
                        charset = "";
                    } else {
                        charset = (String) charsetValues.get(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Copies the widget state into the static fields and reports it to the listener; without a
     * listener nothing is saved or sent.
     */
    private void performSearch() {
        if (listener != null) {
            KeyboardUtils.hideKeyboardForView(getContext(), keywordInput);

            String folder = folderText.getText().toString();
            // An empty folder forces whole-storage mode before the checkbox is read below, so a
            // search never goes out with neither a folder nor whole storage.
            if (TextUtils.isEmpty(folder)) {
                allStorageCheck.setChecked(true);
            }
            lastFolder = folder;
            lastAllStorage = allStorageCheck.isChecked();
            lastIncludeSubFolder = includeSubFolderCheck.isChecked();
            lastAllExtension = allExtensionCheck.isChecked();
            // The charset is persisted only here, so changing the spinner and then cancelling
            // leaves the saved value unchanged.
            AppPrefs.putStringPref(getContext(), "SEARCH_TEXTOPEN_CHARSET", charset);

            lastExtensions.clear();
            for (int i = 0; i < extensionBox.getChildCount(); i++) {
                TextView caption = extensionBox.getChildAt(i).findViewById(R.id.captionTv);
                String ext = caption.getText().toString();
                if (StringUtils.isNotEmpty(ext) && !lastExtensions.contains(ext)) {
                    lastExtensions.add(ext);
                }
            }
            // With the filter on and every chip removed, "txt" is used, so a filtered search never
            // gets an empty list.
            if (!lastAllExtension && lastExtensions.size() == 0) {
                lastExtensions.add("txt");
            }

            String keyword = keywordInput.getText().toString();
            lastKeyword = keyword;
            // When all extensions are allowed the listener gets null instead of the list, even if
            // chips remain.
            if (lastAllExtension) {
                listener.onSearch(keyword, folder, lastAllStorage, lastIncludeSubFolder, lastExtraFlag, true, null, charset);
            } else {
                listener.onSearch(keyword, folder, lastAllStorage, lastIncludeSubFolder, lastExtraFlag, false, lastExtensions, charset);
            }
            // Clearing the listener makes the search fire at most once, so a keyboard search
            // followed by a dialog button, or a later cancel, reports nothing further.
            listener = null;
        }
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for the dialog result: onSearch when a search is confirmed, onCancel when it is
     * dismissed through cancel, back or the negative button.
     */
    public interface SearchListener {
        void onSearch(String keyword, String folder, boolean allStorage, boolean includeSubFolder, boolean extraFlag, boolean allExtension, ArrayList extensions, String charset);

        void onCancel();
    }

    @Override
    public void onClick(View v) {
        // The folder picker opens at the current folder, or at the external storage root when none
        // is set; picking a non-empty path switches whole-storage mode off.
        if (selectFolderButton == v) {
            String path = folderText.getText().toString();
            if (TextUtils.isEmpty(path)) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            CmdBrowserDialog.createDialog(getContext(), getString(R.string.select_folder),
                    path, 4, "", false,
                    new ResultCallback<String[]>() {
                        @Override
                        public void run(String[] pathes) {
                            if (pathes == null || pathes.length < 1) {
                                return;
                            }
                            if (StringUtils.isNotEmpty(pathes[0])) {
                                folderText.setText(pathes[0]);
                                allStorageCheck.setChecked(false);
                            }
                        }
                    });
        } else if (allStorageCheck == v) {
            // Checking whole storage clears the folder; unchecking it with no folder fills in the
            // storage root, so the folder field is never blank while the box is unchecked.
            if (allStorageCheck.isChecked()) {
                folderText.setText("");
            } else if (TextUtils.isEmpty(folderText.getText().toString())) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                folderText.setText(path);
            }
        } else if (allExtensionCheck == v) {
            // Only the input is disabled; existing chips remain visible but performSearch ignores
            // them while this box is checked.
            if (allExtensionCheck.isChecked()) {
                extensionInput.setEnabled(false);
                Toasts.showResToastDuration(getContext(), R.string.text_search_all_extension_select_msg, Toast.LENGTH_SHORT);
            } else {
                extensionInput.setEnabled(true);
            }

        }
    }


    /**
     * Binds the views, restores the static options, wires the listeners, then builds the
     * AlertDialog. Chips and the charset spinner are set up last, once extensionBox and
     * charsetSpinner are bound.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getContext())
                .inflate(R.layout.search_text_file_option_fragment, null);
        allStorageCheck = (CheckBox) layout.findViewById(R.id.allStorageSearchChk);
        keywordInput = (EditText) layout.findViewById(R.id.inputEd);
        includeSubFolderCheck = (CheckBox) layout.findViewById(R.id.includeSubFolderCk);
        folderText = (TextView) layout.findViewById(R.id.selectFolderTv);
        selectFolderButton = (Button) layout.findViewById(R.id.selectFolderBtn);
        extensionInput = (EditText) layout.findViewById(R.id.extensionEd);
        allExtensionCheck = (CheckBox) layout.findViewById(R.id.allExtensionChk);
        extensionBox = (FlexboxLayout) layout.findViewById(R.id.selectedExtFlexBox);
        charsetHintText = (TextView) layout.findViewById(R.id.charsetExpTv);
        charsetSpinner = (Spinner) layout.findViewById(R.id.charsetSpinner);

        charsetHintText.setText(String.format(getString(R.string.msg_character_set_for_textopen_search)
                , getString(R.string.label_auto_detect)));

        selectFolderButton.setOnClickListener(this);
        allExtensionCheck.setOnClickListener(this);
        allStorageCheck.setOnClickListener(this);

        allStorageCheck.setChecked(lastAllStorage);
        includeSubFolderCheck.setChecked(lastIncludeSubFolder);
        allExtensionCheck.setChecked(lastAllExtension);
        // Matches the input's enabled state to the restored checkbox, as onClick does when the box
        // is toggled.
        if (allExtensionCheck.isChecked()) {
            extensionInput.setEnabled(false);
        } else {
            extensionInput.setEnabled(true);
        }
        folderText.setText(lastFolder);

        extensionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done turns the typed text into a chip while fewer than five exist; at the limit
                // the text stays in the field but Done is still consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // at most five extensions can be selected
                    if (extensionBox.getChildCount() < 5) {
                        String ext = extensionInput.getText().toString().trim();
                        // Only one leading dot is removed, so ".TXT" becomes "txt" after
                        // lowercasing in addExtensionChip, while "..txt" would keep ".txt".
                        if (ext.startsWith(".")) {
                            ext = ext.substring(1);
                        }
                        if (StringUtils.isNotEmpty(ext)) {
                            addExtensionChip(ext);
                        }
                        extensionInput.setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        keywordInput.setText(lastKeyword);
        if (StringUtils.isNotEmpty(lastKeyword)) {
            keywordInput.setSelection(keywordInput.length());
        }
        // Returning true for every action keeps the keyboard's own handling of any editor action
        // from running in this field.
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // dismiss is needed here because this path does not go through a dialog
                    // button, which would close the dialog itself.
                    performSearch();
                    dismiss();
                }
                return true;
            }
        });

        // Delayed by 100 ms so the keyboard request comes after the dialog's view has been
        // attached.
        keywordInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(getContext(), keywordInput, true);
            }
        }, 100);
        ContextWrapper context;
        // Light themes use the activity directly; otherwise the dialog is wrapped in the dark
        // dialog style.
        if (ThemeUtils.isLightTheme(getActivity())) {
            context = getActivity();
        } else {
            context = new ContextThemeWrapper(getActivity(), R.style.MainActivity_Dialog_DarkTheme);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performSearch();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }
                        // Returning false lets the back key still reach the dialog's normal cancel
                        // handling.
                        return false;
                    }
                });
        // On the first show this puts "txt" into the static list, so the default chip also becomes
        // the remembered selection.
        if (lastExtensions.size() == 0) {
            lastExtensions.add("txt");
        }
        for (String ext : (ArrayList<String>) lastExtensions) {
            addExtensionChip(ext);
        }

        loadCharsets();
        AlertDialog alertDialog = builder.create();
        // Touches outside do not close the dialog, leaving the buttons and the back key as the
        // ways out.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(layout);
        return alertDialog;
    }

}
