/*
 * Shows a sort-options dialog for a folder listing and reports the chosen options through a
 * BiCallback, optionally storing them as a per-folder record through FileSortDao. The constructor
 * reads global sort preferences and starts an asynchronous lookup of any record saved for the
 * path. showDialog then inflates the layout, wires the controls and seeds them from the
 * preferences. If the lookup result arrives while the dialog is showing, it overrides those values
 * and enables the apply-to-folder switch. Clicks flow through onClick, which keeps dependent
 * controls enabled or visible to match the sort type. Pressing the ascending or descending button
 * runs okListener, which encodes the controls and saves or deletes the folder record before
 * calling back.
 */
package app.filesort;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import callback.BiCallback;
import callback.ResultCallback;
import app.dialog.DialogHelper;
import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.StringUtils;

/**
 * Acts as the click listener for the apply-to-folder switch, every sort-type radio button and the
 * separate and folder-sort-enable check boxes, all registered in setupViews.
 */
public class SortDialog implements View.OnClickListener {

    private Context context;
    private CheckBox separateCheck;
    private CheckBox folderUpCheck;
    private CheckBox naturalSortCheck;

    private RadioGroup sortRadioGroup;
    private RadioButton defaultRadio;
    private RadioButton nameRadio;
    private RadioButton dateRadio;
    private RadioButton sizeRadio;
    private RadioButton typeRadio;
    private AlertDialog dialog;

    /**
     * Global preference values read by readPreferences; they seed the controls on open and are
     * restored into them when the apply-to-folder switch is turned off.
     */
    private boolean ascending;

    /**
     * Sort type code in the 32 to 36 range described at the switch in okListener; 36 is the
     * preference default.
     */
    private int sortType;

    /**
     * Built in setupViews and shared by both dialog buttons, which tell ascending from descending
     * by the button index passed in.
     */
    private DialogInterface.OnClickListener okListener;

    private BiCallback callback;
    private LayoutInflater inflater;

    private boolean separateEnabled;

    private boolean folderUpEnabled;

    private boolean naturalSortEnabled;

    private boolean useFolderSortOpt = false;

    private boolean folderNameAscend = false;
    private boolean folderNameNaturalSort = false;
    /**
     * Stays null if the constructor fails to create it, in which case no folder record is loaded
     * or saved and okListener reports the options directly.
     */
    private FileSortDao sortStore;
    private String path;

    private SortLoadTask loadTask;
    /**
     * Run from the cancel listener only when pendingFinish is set.
     */
    private Runnable finishAction;
    /**
     * Set when the user turns the apply-to-folder switch off, so cancelling the dialog afterwards
     * still runs finishAction once.
     */
    private boolean pendingFinish = false;
    /**
     * Holds the latest save so a new save can stop the previous one first.
     */
    private SortSaveTask saveTask;

    private ViewGroup applyFolderLayout;
    private SwitchCompat applyFolderSwitch;

    private CheckBox folderSortEnableCheck;
    private ViewGroup folderSortOptLayout;

    private RadioGroup folderSortGroup;
    private RadioButton folderAscRadio;
    private RadioButton folderDescRadio;

    private CheckBox naturalFolderSortCheck;
    private View folderSortTopLine;

    /**
     * Label array kept from populateSortOptions so the load callback and the switch handler can
     * call applyState later with the same labels.
     */
    private String[] sortLabels;

    public SortDialog(Context context, String path, BiCallback callback, Runnable finishAction) {
        this.context = context;
        this.path = path;
        this.callback = callback;
        this.finishAction = finishAction;

        // A failure here is only logged; sortStore then stays null and the dialog works without
        // per-folder records.
        try {
            sortStore = new FileSortDao(ImageViewerApp.downloadManager);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        // Preferences must be read before the load starts so the controls have defaults to fall
        // back on when no folder record exists.
        readPreferences(context);
        loadSortSettings();
    }

    /**
     * Binds every control from the inflated layout, registers click handling, builds okListener
     * and finally seeds the controls through applyState; it must run before the dialog is created
     * because showDialog hands okListener to both buttons.
     */
    private void setupViews(final Context context, final ViewGroup wrapperView, final int sortType, String[] sortTypeStr, final boolean[] enabledArr,
                            final boolean separate, final boolean folderUp, final boolean ascending, final boolean naturalSort,
                            final boolean useFolderSort, final boolean folderNameAscend, final boolean folderNameNaturalSort,
                            final BiCallback callback) {
        separateCheck = wrapperView.findViewById(R.id.separateChck);
        folderUpCheck = wrapperView.findViewById(R.id.folderUpChk);
        naturalSortCheck = wrapperView.findViewById(R.id.naturalSortChk);

        folderSortEnableCheck = wrapperView.findViewById(R.id.folderSortEnableChk);
        folderSortOptLayout = wrapperView.findViewById(R.id.folderOnlySortOptLayout);

        folderSortGroup = wrapperView.findViewById(R.id.sortFolderRG);
        folderAscRadio = wrapperView.findViewById(R.id.byNameFolderAscRadio);
        folderDescRadio = wrapperView.findViewById(R.id.byNameFolderDescRadio);

        naturalFolderSortCheck = wrapperView.findViewById(R.id.naturalFolderSortChk);

        folderSortTopLine = wrapperView.findViewById(R.id.folderSortLayoutTopLine);

        // The switch starts disabled and is enabled by the load callback once the folder lookup
        // finishes, so the user cannot toggle it before the stored state is known.
        applyFolderLayout = wrapperView.findViewById(R.id.applyFolderLayout);
        applyFolderLayout.setVisibility(View.VISIBLE);
        applyFolderSwitch = wrapperView.findViewById(R.id.applyFolderSwitch);
        applyFolderSwitch.setEnabled(false);
        applyFolderSwitch.setOnClickListener(this);

        // Folder-name ordering defaults to ascending here; applyState later checks whichever of
        // the two the folderNameAscend value selects.
        folderAscRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.ascending) + ")");
        folderDescRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.descending) + ")");
        folderSortGroup.check(folderAscRadio.getId());

        folderAscRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.ascending) + ")");
        folderDescRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.descending) + ")");
        folderSortGroup.check(folderAscRadio.getId());

        // Folder-up is usable only while separate is checked; the same rule is enforced later by
        // applyState and by the separate check box handler.
        separateCheck.setOnClickListener(this);
        if (separateCheck.isChecked()) {
            folderUpCheck.setEnabled(true);
        } else {
            folderUpCheck.setEnabled(false);
        }
        folderSortEnableCheck.setOnClickListener(this);

        // Each of the five radios takes the label at the same index in sortTypeStr and is hidden
        // when the matching enabledArr entry is false.
        sortRadioGroup = wrapperView.findViewById(R.id.sortRG);
        defaultRadio = wrapperView.findViewById(R.id.byDefaultRadio);
        defaultRadio.setText(sortTypeStr[0]);
        defaultRadio.setOnClickListener(this);
        if (enabledArr[0] == false) {
            defaultRadio.setVisibility(View.GONE);
        }

        nameRadio = wrapperView.findViewById(R.id.byNameRadio);
        nameRadio.setText(sortTypeStr[1]);
        nameRadio.setOnClickListener(this);
        if (enabledArr[1] == false) {
            nameRadio.setVisibility(View.GONE);
        }

        dateRadio = wrapperView.findViewById(R.id.byDateRadio);
        dateRadio.setText(sortTypeStr[2]);
        dateRadio.setOnClickListener(this);
        if (enabledArr[2] == false) {
            dateRadio.setVisibility(View.GONE);
        }

        sizeRadio = wrapperView.findViewById(R.id.bySizeRadio);
        sizeRadio.setText(sortTypeStr[3]);
        sizeRadio.setOnClickListener(this);
        if (enabledArr[3] == false) {
            sizeRadio.setVisibility(View.GONE);
        }

        typeRadio = wrapperView.findViewById(R.id.byTypeRadio);
        typeRadio.setText(sortTypeStr[4]);
        typeRadio.setOnClickListener(this);
        if (enabledArr[4] == false) {
            typeRadio.setVisibility(View.GONE);
        }

        // Converts the controls into 0/1 integers, maps the checked radio to a sort type code, and
        // takes ascending from the button pressed.
        okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean applyFolder = applyFolderSwitch.isChecked();
                int tseparate = separateCheck.isChecked() ? 1 : 0;
                int tfolderUp = folderUpCheck.isChecked() ? 1 : 0;
                int tnaturalSort = naturalSortCheck.isChecked() ? 1 : 0;

                // Counts as on only while the folder-sort check box is visible, so a checked box
                // hidden by the default sort type or an unchecked separate option is reported as
                // 0.
                int folderSortUp = ((folderSortEnableCheck.getVisibility() == View.VISIBLE) && folderSortEnableCheck.isChecked()) ? 1 : 0;
                int tAscend = (folderSortGroup.getCheckedRadioButtonId() == folderAscRadio.getId()) ? 1 : 0;
                int naturalFolderSort = naturalFolderSortCheck.isChecked() ? 1 : 0;

                // sort type codes: 32 name, 33 date, 34 size, 35 type, 36 default
                int sorttype = 0;
                // If no radio is checked, sorttype stays 0, which matches none of the codes.
                switch (sortRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.byDateRadio:
                        sorttype = 33;
                        break;
                    case R.id.byDefaultRadio:
                        sorttype = 36;
                        break;
                    case R.id.byNameRadio:
                        sorttype = 32;
                        break;
                    case R.id.bySizeRadio:
                        sorttype = 34;
                        break;
                    case R.id.byTypeRadio:
                        sorttype = 35;
                        break;
                }
                // The positive button is labelled ascending and the negative one descending, so
                // pressing the negative button yields 0.
                int tascending = (which == DialogInterface.BUTTON_POSITIVE) ? 1 : 0;

                // Without a store the options go straight to the callback as eight integers in
                // this order: type, ascending, separate, folder-up, natural, folder-sort,
                // folder-name ascending, folder-name natural.
                if (sortStore == null) {
                    callback.onResult(false, new Integer[]{sorttype, tascending, tseparate, tfolderUp, tnaturalSort, folderSortUp, tAscend, naturalFolderSort});
                } else {
                    // With the switch on, the options are saved as this folder's record and the
                    // callback only gets true with no array.
                    if (applyFolder) {
                        FolderSortInfo settings = new FolderSortInfo();
                        settings.folder = SortDialog.this.path;
                        settings.ascending = toBoolean(tascending);
                        settings.sortType = sorttype;
                        settings.separate = toBoolean(tseparate);
                        settings.folderSortUp = toBoolean(tfolderUp);
                        settings.naturalSort = toBoolean(tnaturalSort);
                        settings.useFolderSort = toBoolean(folderSortUp);
                        settings.folderNameAscend = toBoolean(tAscend);
                        settings.folderNatural = toBoolean(naturalFolderSort);

                        // Note the mapping: the folder-up check box goes to folderSortUp and the
                        // folder-sort-enable check box goes to useFolderSort.
                        saveSortSettings(path, settings, new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(true, null);
                            }
                        });
                    } else {
                        // Copied into a final local because the anonymous Runnable below must
                        // capture it, and sorttype is reassigned in the switch.
                        final int sortTypeValue = sorttype;
                        // With the switch off, any stored record for this folder is deleted first,
                        // then the callback gets false and the same eight-integer array as the
                        // no-store branch.
                        saveSortSettings(path, null, new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(false, new Integer[]{sortTypeValue, tascending, tseparate, tfolderUp, tnaturalSort, folderSortUp, tAscend, naturalFolderSort});
                            }
                        });
                    }
                }
            }
        };

        // Seeds the controls from the global preference values passed in; a folder record loaded
        // later overrides them.
        applyState(context, sortType, sortTypeStr, separate, folderUp, ascending, naturalSort, useFolderSort, folderNameAscend, folderNameNaturalSort);
    }

    /**
     * Builds the five sort-type labels in default, name, date, size, type order and enables all of
     * them before delegating to setupViews.
     */
    private void populateSortOptions(Context context, final ViewGroup wrapperView) {
        String[] sortTypeStr = new String[5];

        sortTypeStr[0] = context.getString(R.string.popup_menitem_sort_default);
        sortTypeStr[1] = context.getString(R.string.popup_menitem_sort_name);
        sortTypeStr[2] = context.getString(R.string.popup_menitem_sort_date);
        sortTypeStr[3] = context.getString(R.string.popup_menitem_sort_size);
        sortTypeStr[4] = context.getString(R.string.popup_menitem_sort_type);

        this.sortLabels = sortTypeStr;

        boolean[] enabledArr = new boolean[5];
        enabledArr[0] = true;
        enabledArr[1] = true;
        enabledArr[2] = true;
        enabledArr[3] = true;
        enabledArr[4] = true;

        setupViews(context, wrapperView, sortType, sortTypeStr, enabledArr, separateEnabled, folderUpEnabled, ascending, naturalSortEnabled, useFolderSortOpt, folderNameAscend, folderNameNaturalSort, callback);
    }

    /**
     * The load result is ignored unless the dialog is showing, because the callback touches
     * controls that showDialog creates.
     */
    private void loadSortSettings() {
        if (sortStore != null) {
            loadTask = new SortLoadTask(new ResultCallback<FolderSortInfo>() {
                @Override
                public void run(FolderSortInfo settings) {
                    if (SortDialog.this.dialog.isShowing() == false) {
                        return;
                    }

                    // When a record exists, the switch is turned on and the record's options
                    // replace the preference values shown in the controls; otherwise the switch is
                    // turned off.
                    applyFolderSwitch.setEnabled(true);

                    if (settings != null) {
                        applyFolderSwitch.setChecked(true);
                        applyState(SortDialog.this.context,
                                settings.sortType,
                                sortLabels,
                                settings.separate,
                                settings.folderSortUp,
                                settings.ascending,
                                settings.naturalSort,
                                settings.useFolderSort,
                                settings.folderNameAscend,
                                settings.folderNatural
                        );
                    } else {
                        applyFolderSwitch.setChecked(false);
                    }
                }
            });
            // The folder path is the only parameter; SortLoadTask reads it as params[0].
            loadTask.startTask(new String[]{path});
        }
    }

    /**
     * Defaults when a preference is missing: default sort type (36), ascending, separate and
     * folder-up on, and natural sort, folder sort, folder-name ascending and folder-name natural
     * off.
     */
    private void readPreferences(Context context) {
        this.sortType = AppPrefs.getInstance().getSortBaseType(context, 36);
        this.ascending = AppPrefs.getInstance().getSortBaseAsc(context, true);
        this.separateEnabled = AppPrefs.getBooleanPrefOr(context, "SORT_BASE_SEPARATE_KEY", true);
        this.folderUpEnabled = AppPrefs.getBooleanPrefOr(context, "SORT_BASE_FOLDERUP_KEY", true);
        this.naturalSortEnabled = AppPrefs.getBooleanPrefOr(context, "SORT_NATURAL_SORT_KEY", false);
        this.useFolderSortOpt = AppPrefs.getBooleanPrefOr(context, "SORT_USE_FOLDER_SORT_OPT", false);

        this.folderNameAscend = AppPrefs.getBooleanPrefOr(context, "SORT_FOLDER_NAME_ASCEND", false);
        this.folderNameNaturalSort = AppPrefs.getBooleanPrefOr(context, "SORT_FOLDER_NAME_NATUARAL_SORT", false);
    }

    /**
     * A null settings value means delete the folder's record rather than save one, as SortSaveTask
     * does in doInBackground; callback may also be null.
     */
    private void saveSortSettings(String folder, FolderSortInfo settings, final Runnable callback) {
        // Any save still held is stopped before the new one starts, so only the latest request is
        // tracked in saveTask.
        if (saveTask != null) {
            saveTask.stopTask();
        }

        saveTask = new SortSaveTask(folder, settings, callback);
        saveTask.startTask(new Void[]{null});
    }

    /**
     * Only 1 maps to true; 0 and any other value give false.
     */
    private boolean toBoolean(int v) {
        return v == 1;
    }

    /**
     * Pushes a full set of options into the controls, clicking the matching sort radio so onClick
     * updates dependent controls before the check boxes are set. For example, type 33 with
     * ascending false sets the date radio's text to sortTypeStr[2] plus the descending string in
     * brackets.
     */
    private void applyState(Context context, int sortType, String[] sortTypeStr, final boolean separate, final boolean folderUp, final boolean ascending, final boolean naturalSort, final boolean useFolderSortParm, final boolean folderNameAscend, final boolean folderNameNaturalSortParm) {
        String value = null;
        if (ascending) {
            value = context.getString(R.string.ascending);
        } else {
            value = context.getString(R.string.descending);
        }

        // sort type codes: 32 name, 33 date, 34 size, 35 type, 36 default
        switch (sortType) {
            case 32:
                nameRadio.setText(sortTypeStr[1] + "(" + value + ")");
                nameRadio.performClick();
                break;
            case 33:
                dateRadio.setText(sortTypeStr[2] + "(" + value + ")");
                dateRadio.performClick();
                break;
            case 34:
                sizeRadio.setText(sortTypeStr[3] + "(" + value + ")");
                sizeRadio.performClick();
                break;
            case 35:
                typeRadio.setText(sortTypeStr[4] + "(" + value + ")");
                typeRadio.performClick();
                break;
            // The NoClose tag makes onClick skip the delayed positive-button press that a user's
            // click on the default radio triggers; the default radio's text gets no ascending or
            // descending suffix.
            case 36:
                defaultRadio.setTag(defaultRadio.getId(), "NoClose");
                defaultRadio.performClick();
                break;
            // An unknown code, such as 0, leaves every radio as it was.
            default:
                break;
        }

        // setChecked does not fire the click listener, so the visibility rules that onClick
        // applies for these boxes are repeated below.
        separateCheck.setChecked(separate);
        folderUpCheck.setChecked(folderUp);
        naturalSortCheck.setChecked(naturalSort);
        // For type (35) and default (36), the enabled state set by the radio click in onClick is
        // kept instead of following separate.
        if (sortType != 35 && sortType != 36) {
            folderUpCheck.setEnabled(separate);
        }

        // Folder-only sort options are offered for every type except default; the options layout
        // and the top divider are always shown opposite each other.
        if (sortType != 36) {
            folderSortEnableCheck.setVisibility(View.VISIBLE);

            if (useFolderSortParm) {
                folderSortEnableCheck.setChecked(true);
                folderSortOptLayout.setVisibility(View.VISIBLE);
                folderSortTopLine.setVisibility(View.GONE);
            } else {
                folderSortEnableCheck.setChecked(false);
                folderSortOptLayout.setVisibility(View.GONE);
                folderSortTopLine.setVisibility(View.VISIBLE);
            }
        } else {
            folderSortEnableCheck.setVisibility(View.GONE);
            folderSortEnableCheck.setChecked(false);
            folderSortOptLayout.setVisibility(View.GONE);
            folderSortTopLine.setVisibility(View.VISIBLE);
        }

        // Folder-name natural sort and ordering are set regardless of sort type, so they keep
        // their values while the section is hidden.
        naturalFolderSortCheck.setChecked(folderNameNaturalSortParm);

        if (folderNameAscend) {
            folderSortGroup.check(folderAscRadio.getId());
        } else {
            folderSortGroup.check(folderDescRadio.getId());
        }
    }

    /**
     * Must be called after construction; it builds the view tree, wires the controls through
     * populateSortOptions and only then creates and shows the dialog, which the load callback and
     * the default-radio auto-confirm rely on.
     */
    public void showDialog() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup wrapperView = (ViewGroup) inflater.inflate(R.layout.file_browser_sort_dialog, null, false);
        populateSortOptions(context, wrapperView);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(R.string.sort_type);
        builder.setView(wrapperView);
        // Both buttons forward to okListener, which reads the which argument to decide ascending
        // versus descending.
        builder.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                okListener.onClick(dialog, which);
            }
        });
        builder.setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                okListener.onClick(dialog, which);
            }
        });
        // Cancelling stops any pending folder lookup so its callback cannot act, and runs
        // finishAction once if the user had switched the folder record off.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (loadTask != null) {
                    loadTask.stopTask();
                }

                if (pendingFinish) {
                    pendingFinish = false;
                    finishAction.run();
                }
            }
        });

        // The icon variant depends on whether the device uses a light theme.
        int infoIconNormal = DialogHelper.getInfoIcon(0);
        builder.setIcon(DeviceUtil.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : infoIconNormal);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Turning the switch off immediately deletes the folder record with no completion action
        // and restores the global preference values in the controls. Turning it on does nothing
        // here; okListener reads the switch when a button is pressed.
        if (applyFolderSwitch == view) {
            if (applyFolderSwitch.isChecked() == false) {
                pendingFinish = true;
                saveSortSettings(path, null, null);
                applyState(this.context, sortType, sortLabels, separateEnabled, folderUpEnabled, ascending, naturalSortEnabled, useFolderSortOpt, folderNameAscend, folderNameNaturalSort);
            }
        } else if (view instanceof RadioButton) {
            RadioButton radio = (RadioButton) view;
            // The default sort disables the separate, folder-up and natural options and hides the
            // folder-only section.
            if (view.getId() == R.id.byDefaultRadio) {
                boolean close = true;
                // The NoClose tag set by applyState is consumed here, so only that programmatic
                // click skips the auto-confirm and later user clicks close the dialog.
                if ("NoClose".equals(view.getTag(view.getId()))) {
                    view.setTag(view.getId(), null);
                    close = false;
                }
                if (radio.isChecked()) {
                    separateCheck.setEnabled(false);
                    folderUpCheck.setEnabled(false);
                    naturalSortCheck.setEnabled(false);

                    folderSortEnableCheck.setChecked(false);
                    folderSortEnableCheck.setVisibility(View.GONE);
                    folderSortOptLayout.setVisibility(View.GONE);
                    folderSortTopLine.setVisibility(View.VISIBLE);

                    // A user's click on the default radio presses the positive button after 300
                    // ms, confirming the dialog with ascending order.
                    if (dialog != null && close) {
                        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (okButton != null) {
                            okButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        okButton.performClick();
                                    } catch (Exception e) {
                                        AppLog.logThrowable(e);
                                    }
                                }
                            }, 300);
                        }
                    }
                }
            } else if (view.getId() == R.id.byTypeRadio) {
                // Type sorting locks separate and natural sort but allows folder-up, and shows the
                // folder-only section only if separate is already checked.
                if (radio.isChecked()) {
                    separateCheck.setEnabled(false);
                    folderUpCheck.setEnabled(true);
                    naturalSortCheck.setEnabled(false);

                    if (separateCheck.isChecked()) {
                        folderSortEnableCheck.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Name, date and size enable separate; folder-up and the folder-only section open
                // only while separate is checked, and natural sort is available only for name.
                if (radio.isChecked()) {
                    separateCheck.setEnabled(true);
                    if (separateCheck.isChecked()) {
                        folderUpCheck.setEnabled(true);
                        if (separateCheck.isChecked()) {
                            folderSortEnableCheck.setVisibility(View.VISIBLE);
                        }
                    }
                    if (view.getId() == R.id.byNameRadio) {
                        naturalSortCheck.setEnabled(true);
                    } else {
                        naturalSortCheck.setEnabled(false);
                    }
                }
            }
        } else if (view instanceof CheckBox) {
            CheckBox chk = (CheckBox) view;
            // Unchecking separate also clears and disables folder-up and clears and hides the
            // folder-sort option, so okListener reports both as 0.
            if (chk.getId() == R.id.separateChck) {
                if (chk.isChecked()) {
                    folderUpCheck.setEnabled(true);

                    folderSortEnableCheck.setVisibility(View.VISIBLE);
                } else {
                    folderUpCheck.setChecked(false);
                    folderUpCheck.setEnabled(false);

                    folderSortEnableCheck.setChecked(false);
                    folderSortEnableCheck.setVisibility(View.GONE);

                    folderSortOptLayout.setVisibility(View.GONE);

                    folderSortTopLine.setVisibility(View.VISIBLE);
                }
            } else if (chk.getId() == R.id.folderSortEnableChk) {
                if (chk.isChecked()) {
                    folderSortOptLayout.setVisibility(View.VISIBLE);
                    folderSortTopLine.setVisibility(View.GONE);
                } else {
                    folderSortOptLayout.setVisibility(View.GONE);
                    folderSortTopLine.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Looks up the stored record for one folder path and passes it, possibly null, to the
     * listener.
     */
    private class SortLoadTask extends CommonTask3<String, Void, FolderSortInfo> {

        private ResultCallback<FolderSortInfo> listener;

        public SortLoadTask(ResultCallback<FolderSortInfo> listener) {
            this.listener = listener;
        }

        @Override
        protected FolderSortInfo doInBackground(String... params) {
            return sortStore.findByFolder(params[0]);
        }

        /**
         * The listener is skipped when the task was cancelled, which is how the cancel listener
         * keeps a late result from reaching the controls.
         */
        @Override
        protected void onPostExecute(FolderSortInfo result) {
            super.onPostExecute(result);

            try {
                if (isCancelled())
                    return;

                listener.run(result);
            } finally {
                // The finally block marks the task as stopped in every case, including the early
                // return after cancellation.
                stopRequested.set(true);
            }
        }
    }

    /**
     * Either saves the given record or, when the record is null, deletes the stored record for the
     * folder, then runs an optional completion action.
     */
    private class SortSaveTask extends CommonTask3<Void, Void, Void> {

        private String path;
        private FolderSortInfo settings;
        private Runnable onFinish;

        public SortSaveTask(String folder, FolderSortInfo settings, Runnable onFinish) {
            this.path = folder;
            this.settings = settings;
            this.onFinish = onFinish;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With an empty path or no store nothing is written, but onFinish still runs in
            // onPostExecute, so the callback in okListener is still reached.
            if (StringUtils.isNotEmpty(path) && sortStore != null) {
                try {
                    if (settings != null) {
                        sortStore.save(settings);
                    } else {
                        sortStore.deleteByFolder(path);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (isCancelled())
                    return;

                // onFinish is null when the apply-to-folder switch is turned off, since that
                // deletion needs no follow-up.
                if (onFinish != null) {
                    onFinish.run();
                }
            } finally {
                // The finally block marks the task as stopped whether or not onFinish ran.
                stopRequested.set(true);
            }
        }
    }
}
