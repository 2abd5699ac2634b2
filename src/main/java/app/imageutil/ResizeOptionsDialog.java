/*
 * Shows a list dialog with four resize settings, each row a two-line label built by makeSummary:
 * preset size, fit mode, save folder and custom size. Tapping a row opens a matching sub-dialog.
 * Each sub-dialog writes its choice into this object's public fields and swaps the new label into
 * the shared row list at the same index. OK copies the fields into the preview activity and calls
 * the callback with a one-element array holding true. Cancel and back both call it with null.
 */
package app.imageutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

import callback.ResultCallback;

public class ResizeOptionsDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    // static variable
    private static final int SIZE_OPT_160_120 = 0;
    /**
     * The size sub-dialog stores the tapped index of the image_resizes array directly as
     * sizeOption. These values must therefore follow that array's order, and any index above 4
     * means a custom size.
     */
    private static final int SIZE_OPT_320_240 = 1;
    private static final int SIZE_OPT_640_480 = 2;
    private static final int SIZE_OPT_800_600 = 3;
    private static final int SIZE_OPT_1024_768 = 4;

    /**
     * The fit sub-dialog stores the tapped index of the scale_option array directly as fitOption,
     * so these values must follow that array's order.
     */
    private static final int FIT_OPT_NO_ASPECT = 0;
    private static final int FIT_OPT_ASPECT = 1;
    private static final int FIT_OPT_CROP_FIT = 2;

    // item property
    public String title = null;
    public int sizeOption = 0; // 0 : 160x120, 1 : 320x240, 2 : 640x480, 3 : 800x600, 4 : 1024x768
    public int fitOption = 0; // 0:no aspect, 1:fit-aspect, 2:crop-fit
    /**
     * Custom dimensions. The custom size sub-dialog accepts only values from 10 to 2048 for each
     * of them.
     */
    public int customWidth = 0;
    public int customHeight = 0;
    /**
     * An empty or null folder makes the folder picker start from the external storage root plus
     * "/Temp".
     */
    public String saveFolder = "";
    public boolean lockAspect;

    /**
     * Called from the OK, Cancel and back handlers. A null callback makes those calls throw, and
     * the exception is caught and logged.
     */
    private ResultCallback callback = null;
    /**
     * Supplies strings, resources and the dialog context, and receives the final settings when OK
     * is pressed.
     */
    private ImagePreViewActivity activity = null;

    public ResizeOptionsDialog(ImagePreViewActivity activity) {
        this.activity = activity;
    }

    public static ResizeOptionsDialog create(ImagePreViewActivity activity, String title, String folder,
                                             int customWidth, int customHeight, int sizeOpt,
                                             int fitOpt, boolean locakAspect, ResultCallback callback) {
        ResizeOptionsDialog dialog = new ResizeOptionsDialog(activity);
        dialog.customWidth = customWidth;
        dialog.customHeight = customHeight;
        dialog.sizeOption = sizeOpt;
        dialog.fitOption = fitOpt;
        dialog.saveFolder = folder;
        dialog.lockAspect = locakAspect;
        dialog.title = title;
        dialog.callback = callback;
        // Must run after the assignments above, because showOptionsDialog reads these fields once
        // to build the initial row labels and the preselected size.
        dialog.showOptionsDialog();
        return dialog;
    }

    /**
     * Builds "mainText\nsubText" and styles only the part after the newline, gray and 12dp. For
     * example, with mainText "Size" and subText "640 x 480" the span covers characters 5 to 14. It
     * never returns null.
     */
    private CharSequence makeSummary(String mainText, String subText) {
        final StringBuilder mainBuf = new StringBuilder(mainText);
        mainBuf.append("\n");
        final int startSummary = mainBuf.length();
        mainBuf.append(subText);
        final SpannableStringBuilder strBuilder = new SpannableStringBuilder(mainBuf.toString());
        strBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#7f8c8d")), startSummary,
                mainBuf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        strBuilder.setSpan(new AbsoluteSizeSpan((int) DensityUtil.dpToPixel(12.0f)), startSummary,
                mainBuf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return strBuilder;
    }

    private void showFitOptionDialog(final ArrayAdapter adapter, final List<CharSequence> list, final int position) {
        String strTitle = activity.getString(R.string.img_res_scale_opt);
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(strTitle);
        String[] opts = activity.getResources().getStringArray(R.array.scale_option);
        // The current fitOption is preselected. A tap dismisses the dialog at once, so one tap
        // both chooses and closes.
        builder.setSingleChoiceItems(opts, fitOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                fitOption = which;
                String subText = getFitOptionLabel();
                CharSequence newText = makeSummary(activity.getString(R.string.img_res_fit_opt),
                        subText);
                if (newText != null) {
                    // Removing and re-adding at the same index keeps the other rows in place.
                    // Because list is the adapter's backing list, notifyDataSetChanged redraws the
                    // changed row. The other sub-dialogs update their rows the same way.
                    synchronized (list) {
                        list.remove(position);
                        list.add(position, newText);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * An unknown fitOption gives an empty label, so the row shows only its main text.
     */
    private String getFitOptionLabel() {
        String label = null;
        switch (fitOption) {
            case FIT_OPT_NO_ASPECT: {
                label = activity.getString(R.string.img_res_fit_no_aspect);
                break;
            }
            case FIT_OPT_ASPECT: {
                label = activity.getString(R.string.img_res_fit_aspect);
                break;
            }
            case FIT_OPT_CROP_FIT: {
                label = activity.getString(R.string.img_res_fit_crop_fit);
                break;
            }
            default:
                label = "";
                break;
        }
        return label;
    }

    /**
     * Maps sizeOption to a fixed width and height pair; for example, 2 gives {640, 480}. Any other
     * value leaves both at 0 and returns null, which callers show as the custom size label.
     */
    private int[] getResizeSize() {
        int width = 0;
        int height = 0;
        switch (sizeOption) {
            case SIZE_OPT_160_120:
                // 160x120
                width = 160;
                height = 120;
                break;
            case SIZE_OPT_320_240:
                // 320x240
                width = 320;
                height = 240;
                break;
            case SIZE_OPT_640_480:
                // 640x480
                width = 640;
                height = 480;
                break;
            case SIZE_OPT_800_600:
                // 800x600
                width = 800;
                height = 600;
                break;
            case SIZE_OPT_1024_768:
                // 1024x768
                width = 1024;
                height = 768;
                break;
        }
        return width > 0 && height > 0 ? new int[]{width, height} : null;
    }

    private void showFolderPicker(final ArrayAdapter adapter, final List<CharSequence> list, final int position, String currentFolder) {
        // Default start folder for a first run or an unset saveFolder.
        if (currentFolder == null || currentFolder.length() == 0) {
            currentFolder = Environment.getExternalStorageDirectory() + "/Temp";
        }
        File folder = new File(currentFolder);
        // Creates the start folder if it is missing. If creation throws, the picker is not opened
        // at all and saveFolder stays unchanged.
        if (!folder.exists() || !folder.isDirectory()) {
            try {
                FileUtils.createDirectory(activity, folder.getParentFile(), folder.getName());
            } catch (Exception e) {
                AppLog.logThrowable(e);
                return;
            }
        }
        CmdBrowserDialog.createDialog(activity,
                activity.getString(R.string.img_res_save_folder),
                folder.getAbsolutePath(), 4, "", false,
                new ResultCallback<String[]>() {

                    @Override
                    public void run(String[] result) {
                        // A null or empty result means nothing was chosen, so the current folder
                        // and row label are kept.
                        if (result == null || result.length < 1) {
                            return;
                        }
                        File folder = new File(result[0]);
                        // A folder that fails any of the quick checks gets a second chance through
                        // FileUtils.canWriteToDirectory. Only if that returns false or throws is
                        // the choice rejected with a toast, and saveFolder stays as it was.
                        if (!folder.exists() || !folder.isDirectory()
                                || !folder.canWrite()) {
                            boolean canWrite = false;
                            try {
                                canWrite = FileUtils.canWriteToDirectory(activity, folder);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                            if (!canWrite) {
                                String strMsg = activity.getString(R.string.msg_cannot_write_selectfolder);
                                Toasts.showToastDuration(activity, strMsg, Toast.LENGTH_SHORT);
                                return;
                            }
                        }

                        // Only a folder that passed the checks is stored, as an absolute path, and
                        // shown as the row's sub-text.
                        saveFolder = folder.getAbsolutePath();
                        CharSequence newText = makeSummary(activity.getString(R.string.img_res_save_folder),
                                saveFolder);
                        if (newText != null) {
                            synchronized (list) {
                                list.remove(position);
                                list.add(position, newText);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    private void showImageSizeDialog(final ArrayAdapter adapter, final List<CharSequence> list, final int position) {
        String strTitle = activity.getString(R.string.img_res_image_size);
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(strTitle);
        String[] opts = activity.getResources().getStringArray(R.array.image_resizes);
        builder.setSingleChoiceItems(opts, sizeOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The index is stored before getResizeSize runs because that method reads
                // sizeOption. For example, which = 1 gives "320 x 240", and an index with no
                // preset falls back to the custom size text.
                sizeOption = which;
                String subText = activity.getString(R.string.img_res_custom_size);
                int[] size = getResizeSize();
                if (size != null) {
                    subText = size[0] + " x " + size[1];
                }
                CharSequence newText = makeSummary(
                        activity.getString(R.string.img_res_image_size), subText);
                if (newText != null) {
                    synchronized (list) {
                        list.remove(position);
                        list.add(position, newText);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        builder.show();
    }

    private void showCustomSizeDialog(final ArrayAdapter adapter, final List<CharSequence> list, final int position) {
        String strTitle = activity.getString(R.string.img_res_image_size);
        // The layout supplies the two label and input pairs. Both inputs are prefilled with the
        // current custom values and fully selected, so typing replaces the old number.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_image_resize_input, null);
        TextView tvWidth = (TextView) view.findViewById(R.id.tv_width_label);
        final AppCompatEditText etWidth = (AppCompatEditText) view
                .findViewById(R.id.et_width_input);
        TextView tvHeight = (TextView) view.findViewById(R.id.tv_height_label);
        final AppCompatEditText etHeight = (AppCompatEditText) view
                .findViewById(R.id.et_height_input);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(strTitle);

        // Holds width at index 0 and height at index 1, matching values[0] and values[1] in the OK
        // handler's loop.
        final ArrayList<TextView> inputs = new ArrayList<TextView>();
        tvWidth.setText(activity.getString(R.string.img_res_width) + ": (10 ~ 2048)");
        String strWidth = String.valueOf(customWidth);
        etWidth.setText(strWidth);
        if (strWidth.length() > 0) {
            etWidth.setSelection(0, strWidth.length());
        }
        inputs.add(etWidth);
        tvHeight.setText(activity.getString(R.string.img_res_height) + ": (10 ~ 2048)");
        String strHeight = String.valueOf(customHeight);
        etHeight.setText(strHeight);
        if (strHeight.length() > 0) {
            etHeight.setSelection(0, strHeight.length());
        }
        inputs.add(etHeight);

        builder.setView(view);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Cancel button shares this listener, but only the positive button parses and
                // stores values.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int[] values = new int[2];
                    try {
                        for (int i = 0; i < 2; i++) {
                            // Empty or non-numeric text throws NumberFormatException, which is
                            // caught and logged. A value outside 10 to 2048 returns at once. For
                            // example, a width of "5" returns before the height is read. In both
                            // cases neither custom field changes.
                            int v = Integer.parseInt(inputs.get(i).getText().toString());
                            values[i] = v;
                            if (v < 10 || v > 2048) {
                                return;
                            }
                        }
                        // Both values are assigned only after both have passed the range check, so
                        // a bad height never leaves a new width half-applied.
                        customWidth = values[0];
                        customHeight = values[1];
                        String subText = customWidth + " x " + customHeight;
                        CharSequence newText = makeSummary(
                                activity.getString(R.string.img_res_custom_size), subText);
                        if (newText != null) {
                            synchronized (list) {
                                list.remove(position);
                                list.add(position, newText);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }
                // Drops the references to the input views once the buttons are done with them;
                // back-press dismissal does the same in onCancel.
                inputs.clear();
            }
        };

        builder.setPositiveButton(R.string.ok, clickListener);
        builder.setNegativeButton(R.string.cancel, clickListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                inputs.clear();
            }
        });
        // Picks the info icon variant passed as 2 for a light theme and as 0 otherwise.
        int iconId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(activity)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(iconId);
        builder.show();
    }

    public void showOptionsDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(android.R.layout.simple_list_item_1, null);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(title);
        // Row text for a sizeOption that has no preset; a preset replaces it with "W x H".
        String sizeOpt = activity.getString(R.string.img_res_custom_size);
        int[] size = getResizeSize();
        if (size != null) {
            sizeOpt = size[0] + " x " + size[1];
        }
        String fitOptLabel = getFitOptionLabel();
        String cusSize = customWidth + " x " + customHeight;
        // Row order here must match the cases in the click handler below, because the tapped index
        // is used both to choose the sub-dialog and as the list position whose label gets
        // replaced.
        final CharSequence[] labels = new CharSequence[]{
                makeSummary(activity.getString(R.string.img_res_image_size), sizeOpt),
                makeSummary(activity.getString(R.string.img_res_fit_opt), fitOptLabel),
                makeSummary(activity.getString(R.string.img_res_save_folder), saveFolder),
                makeSummary(activity.getString(R.string.img_res_custom_size), cusSize)};

        // A mutable copy, because Arrays.asList cannot remove or add, and the sub-dialogs replace
        // rows in place.
        final ArrayList<CharSequence> list = new ArrayList<CharSequence>(Arrays.asList(labels));
        final ArrayAdapter<CharSequence> adapter;
        adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1,
                android.R.id.text1, list);
        // Row 0 is preselected. Tapping any row opens its sub-dialog and leaves this dialog open
        // until OK or Cancel.
        builder.setSingleChoiceItems(adapter, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                showImageSizeDialog(adapter, list, which);
                                break;
                            }
                            case 1: {
                                showFitOptionDialog(adapter, list, which);
                                break;
                            }
                            case 2: {
                                // Passes the current saveFolder so the picker opens where the last
                                // choice was made.
                                showFolderPicker(adapter, list, which, saveFolder);
                                break;
                            }
                            case 3: {
                                showCustomSizeDialog(adapter, list, which);
                                break;
                            }
                        }
                    }

                });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The fields are copied into the activity before the callback runs, so the
                    // callback can read the chosen settings from the activity. lockAspect is
                    // stored as the activity's saveToMediaStore.
                    activity.resizeSize = sizeOption;
                    activity.resizeFit = fitOption;
                    activity.customWidth = customWidth;
                    activity.customHeight = customHeight;
                    activity.workingDir = saveFolder;
                    activity.saveToMediaStore = lockAspect;
                    callback.run(new Boolean[]{true});
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    callback.run(null);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
        // Back or an outside tap reports null, just like the Cancel button, so callers see only
        // two outcomes.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    callback.run(null);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

}
