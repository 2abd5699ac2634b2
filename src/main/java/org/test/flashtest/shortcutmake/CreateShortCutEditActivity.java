/*
 * Lets the user customise and place a home-screen shortcut for another app's activity, whose
 * package, class, label and first icon image arrive as intent extras. onCreate checks those extras
 * and decodes the image into previewBitmap, the single unshaped icon that every image source
 * replaces. Camera capture and gallery pick go through an optional system crop and then a rotation
 * preview, while the colour picker and SVG picker draw a new bitmap directly. The shape chosen in
 * the radio group is applied to previewBitmap for display and again when Create is pressed, which
 * builds a launch intent and either pins a shortcut or sends the legacy install broadcast. Corner
 * radius and SVG colours are kept in app preferences and reloaded at startup.
 */
package org.test.flashtest.shortcutmake;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.dialog.DialogHelper;

import app.settings.AppPaths;
import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.ImageIntents;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

import app.tordeza.RotatePreviewDialog;
import app.tordeza.SvgPickDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import yuku.ambilwarna.AmbilWarnaDialog;

import callback.PickCallback;
import callback.ResultCallback;

import media.UriUtils;

/**
 * Handles every click itself through onClick, which tells the sources apart by comparing the
 * clicked view against the stored view fields.
 */
public class CreateShortCutEditActivity extends MyAppCompatActivity implements View.OnClickListener {
    private final String TAG = CreateShortCutEditActivity.class.getSimpleName();
    /**
     * Corner radius used for the rounded-corner shape until a value from 5 to 95 is saved in
     * preferences; also the fallback read back in onCreate.
     */
    private final int defaultCornerRadius = 20;
    /**
     * Fixed temp file in AppPaths.tempDeleteDir that serves as camera output, crop output and the
     * place a returned crop bitmap is written to; each new capture overwrites it.
     */
    private final String tempShortcutFileName = "temp_shortcut_1234.jpg";
    /**
     * Output paths handed to RotatePreviewDialog; their names stay fixed, so repeated edits reuse
     * the same two files rather than creating new ones.
     */
    private final String tempRotatedFileName = "temp_rotated_1234.jpg";
    private final String tempBackFileName = "temp_back_87332311.jpg";
    /**
     * Preference keys under which the corner radius and the SVG picker's fill colour, background
     * colour and icon index persist between sessions.
     */
    private final String cornerRadiusKey = "corner_radius";
    private final String svgFillColorKey = "svg_fill_color";
    private final String svgBackColorKey = "svg_back_color";
    private final String svgIconIndexKey = "svg_icon_index";
    private ViewGroup labelLayout;
    private TextView labelText;
    private ViewGroup iconLayout;
    private ImageView appIconView;
    private Button createButton;
    private Button cancelButton;
    private ViewGroup tryLayout;
    private ViewGroup appInfoLayout;
    private ViewGroup openPlayStoreLayout;
    private RadioGroup shapeTypeGroup;
    private String appName;
    /**
     * Shared image loader instance, stopped in onDestroy.
     */
    private ImageLoader resourceManager;
    /**
     * Current icon before any shape is applied; every image source replaces it, and createShortcut
     * shapes it again at creation so the radio choice in effect then is the one used.
     */
    private Bitmap previewBitmap;
    /**
     * Last colour picked in the solid-colour dialog, used as that dialog's starting colour next
     * time.
     */
    private int selectedColor = Color.WHITE;
    private int cornerRadius = defaultCornerRadius;
    /**
     * TRANSPARENT means no tint or no background fill for the SVG picker result; -1 for the index
     * means no icon chosen yet.
     */
    private int svgFillColor = Color.TRANSPARENT;
    private int svgBackColor = Color.TRANSPARENT;
    private int svgIconIndex = -1;
    private String packageName;
    private String classPath;
    /**
     * Background loader for the SVG icon list, kept so a new request or onDestroy can stop a
     * running one.
     */
    private SVGLoadTask svgLoadTask;
    /**
     * Source image of a crop in progress, set only once the crop activity has actually started; it
     * is the fallback input when the crop is cancelled or returns nothing fresh, and it is cleared
     * after use.
     */
    private File cameraFile;

    public CreateShortCutEditActivity() {
        // Obtained at construction, so the field is already set for onDestroy even when onCreate
        // finishes early.
        resourceManager = ImageLoader.getInstance();
    }

    /**
     * Edits the shortcut label in a padded one-field dialog, with the caret placed at the end of
     * the current text.
     */
    private void showRenameDialog(String title, String description, String defaultVal) {
        AlertDialog.Builder dialog = new RoundCornerAlertDialogBuilder(this);
        dialog.setTitle(title);

        final EditText nameView = new EditText(this);
        nameView.setText(defaultVal);
        nameView.setSelection(defaultVal.length(), defaultVal.length());
        int p = (int) DensityUtil.dpToPx(this, 5);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(p, p, p, p);
        linearLayout.addView(nameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setView(linearLayout);

        dialog.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String input = nameView.getText().toString();
                input.toString();
                // Surrounding spaces are dropped, and a blank entry leaves the label as it was, so
                // the label cannot be emptied this way.
                input = input.trim();
                if (input.length() == 0)
                    return;
                labelText.setText(input);
            }
        });
        // Cancel needs no action; the dialog closes on its own when a button is pressed.
        dialog.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.show();
    }

    /**
     * Decodes the file upright at about the icon size, keeps the unshaped result in previewBitmap
     * and shows only a shaped copy, so a later shape change can start again from the original
     * pixels.
     */
    private void showImageFromFile(File file, int iconSize) {
        previewBitmap = BitmapUtils.decodeUpright(this, file.getAbsolutePath(), iconSize);
        Bitmap b = applyShape(previewBitmap);
        appIconView.setImageBitmap(b);
    }

    /**
     * Launches the system crop for an existing file with the shared temp file as output, under
     * request code 3. Returns false only when building or starting the crop intent throws, which
     * tells the caller to fall back to the rotation dialog; a missing file returns true without
     * starting anything. cameraFile is cleared first and set only after the launch succeeds.
     */
    private boolean startCrop(File file) {
        cameraFile = null;
        if (file.exists()) {
            File targetFile = new File(AppPaths.tempDeleteDir);
            targetFile = new File(targetFile, tempShortcutFileName);
            try {
                Intent intent = ImageIntents.createCropIntent(file, targetFile);
                startActivityForResult(intent, 3);
                cameraFile = file;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the icon with a square of solid colour the size of getIconSize; for example, a 192
     * px icon size gives a 192 x 192 ARGB_8888 bitmap filled with the picked colour, which is then
     * shaped for display.
     */
    private void showColorPicker() {
        AmbilWarnaDialog cpd = new AmbilWarnaDialog(this, selectedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {

            @Override
            public void onOk(AmbilWarnaDialog dailog, int newColor) {
                selectedColor = newColor;
                int iconSize = getIconSize();
                try {
                    Bitmap b = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                    if (b != null) {
                        Canvas c = new Canvas(b);
                        c.drawColor(newColor);

                        previewBitmap = b;
                        b = applyShape(previewBitmap);
                        appIconView.setImageBitmap(b);
                    }
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                }
            }


            @Override
            public void onCancel(AmbilWarnaDialog dailog) {

            }

        });
        cpd.show();
    }

    private void pickImageFromGallery() {
        try {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
            pickPhoto.setType("vnd.android.cursor.dir/image");
            startActivityForResult(pickPhoto, 2);
        } catch (ActivityNotFoundException error) {
            AppLog.logThrowable(error);
            try {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, 2);
            } catch (ActivityNotFoundException e) {
                AppLog.logThrowable(e);
                try {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                    pickPhoto.setType("image/*");
                    startActivityForResult(pickPhoto, 2);
                } catch (ActivityNotFoundException e1) {
                    AppLog.logThrowable(e1);
                    if (e1.getMessage() != null)
                        Toasts.showToastDuration(this, e1.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Creates the temp directory if needed and asks a camera app to write its capture to the
     * shared temp file; the result arrives under request code 1 and is read back from that path,
     * not from the returned intent.
     */
    private void captureFromCamera() {
        File targetFile = new File(AppPaths.tempDeleteDir);
        if (!targetFile.exists())
            targetFile.mkdirs();
        targetFile = new File(targetFile, tempShortcutFileName);
        try {
            Intent i = ImageIntents.createCameraIntent(targetFile);
            startActivityForResult(i, 1);
        } catch (ActivityNotFoundException anfe) {
            Toasts.showToastOnMainThread(getString(R.string.msg_no_found_launcher), Toast.LENGTH_SHORT);
            AppLog.logThrowable(anfe);
        }
    }

    /**
     * Stops any earlier load first, so only one SVG list load is in flight when a new picker is
     * requested.
     */
    private void showSvgIconPicker() {
        if (svgLoadTask != null) {
            svgLoadTask.stopTask();
        }
        svgLoadTask = new SVGLoadTask(CreateShortCutEditActivity.this, new ResultCallback<File[]>() {

            @Override
            public void run(File[] result) {
                // The load completes asynchronously; if the activity is finishing by then, no
                // dialog is shown against it.
                if (isFinishing()) {
                    return;
                }
                // A null or empty file list opens nothing, so the picker simply does not appear.
                if (result != null && result.length > 0) {
                    // The picker starts from the saved fill colour, background colour and icon
                    // index, and reports back a rendered bitmap plus a three-element colour set.
                    new SvgPickDialog(CreateShortCutEditActivity.this, result, svgFillColor, svgBackColor, svgIconIndex, new PickCallback() {
                        @Override
                        public void run(Object bm, Object colorSet, Object svg) {
                            // The picker passes untyped objects, which are cast here to the
                            // bitmap, the colour set and the SVG path.
                            applyPickResult((Bitmap) bm, (Integer[]) colorSet, (String) svg);
                        }

                        public void applyPickResult(Bitmap bm, Integer[] colorSet, String svgPath) {
                            // colorSet holds fill colour, background colour and icon index at
                            // positions 0, 1 and 2; each is saved to preferences only when it
                            // differs from the current value. A set of any other length changes
                            // nothing.
                            if (colorSet != null && colorSet.length == 3) {
                                if (colorSet[0] != svgFillColor) {
                                    svgFillColor = colorSet[0];
                                    AppPrefs.putIntPref(CreateShortCutEditActivity.this, svgFillColorKey, svgFillColor);
                                }
                                if (colorSet[1] != svgBackColor) {
                                    svgBackColor = colorSet[1];
                                    AppPrefs.putIntPref(CreateShortCutEditActivity.this, svgBackColorKey, svgBackColor);
                                }
                                if (colorSet[2] != svgIconIndex) {
                                    svgIconIndex = colorSet[2];
                                    AppPrefs.putIntPref(CreateShortCutEditActivity.this, svgIconIndexKey, svgIconIndex);
                                }
                            }
                            if (bm != null && !bm.isRecycled()) {
                                // Renders into a fresh bitmap of the same size and config, so the
                                // picker's own bitmap is left untouched.
                                Bitmap targetBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
                                if (targetBm != null && !targetBm.equals(bm)) {
                                    Paint originalP = new Paint();
                                    if (svgFillColor != Color.TRANSPARENT) {
                                        // SRC_IN keeps the icon's alpha but replaces its colour,
                                        // so every opaque pixel of the SVG becomes the single fill
                                        // colour.
                                        originalP.setColorFilter(new PorterDuffColorFilter(svgFillColor, PorterDuff.Mode.SRC_IN));
                                    }
                                    originalP.setAntiAlias(true);
                                    originalP.setDither(true);
                                    originalP.setFilterBitmap(true);

                                    Canvas c = new Canvas(targetBm);
                                    // The background is painted before the icon so the icon lands
                                    // on top of it; with TRANSPARENT, the area around the icon
                                    // stays clear.
                                    if (svgBackColor != Color.TRANSPARENT) {
                                        c.drawColor(svgBackColor);
                                    }
                                    c.drawBitmap(bm, 0, 0, originalP);
                                    // The new icon is shown here without applyShape, unlike the
                                    // other sources; the selected shape is still applied when the
                                    // shortcut is created.
                                    previewBitmap = targetBm;
                                    appIconView.setImageBitmap(targetBm);
                                }
                            }
                        }

                    }).show();
                }
            }

        });
        svgLoadTask.startTask((Void) null);
    }

    /**
     * Pixel size the launcher uses for large icons, as reported by ActivityManager.
     */
    private int getLauncherIconSize() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        return am.getLauncherLargeIconSize();
    }

    /**
     * Opens the rotation preview for an existing image, passing the temp front and back output
     * paths; when the result path is non-empty and exists, the rotated file is decoded as the new
     * icon. A missing file or any exception is reported with a toast, and an OutOfMemoryError also
     * asks for garbage collection.
     */
    private void processImage(File file) {
        try {
            File tempDir = new File(AppPaths.tempDeleteDir);
            if (file.exists() && file.isFile()) {
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                File tmpBack = new File(tempDir, tempBackFileName);
                File tmpFront = new File(tempDir, tempRotatedFileName);
                RotatePreviewDialog rotationDlg = new RotatePreviewDialog();
                rotationDlg.show(CreateShortCutEditActivity.this, file.getAbsolutePath(), tmpFront.getAbsolutePath(), tmpBack.getAbsolutePath(), new ResultCallback<String>() {

                    @Override
                    public void run(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            File f = new File(result);
                            if (f.exists()) {
                                int iconSize = getIconSize();
                                showImageFromFile(f, iconSize);// previewBitmap
                            }
                        }
                    }

                });
            } else {
                Toasts.showToastDuration(CreateShortCutEditActivity.this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
            }
        } catch (OutOfMemoryError e) {
            Toasts.showToastDuration(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
            AppLog.logThrowable(e);
            SystemUtils.requestGarbageCollection();
        } catch (Exception e) {
            Toasts.showToastDuration(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
            AppLog.logThrowable(e);
        }
    }

    /**
     * Returns a new shaped bitmap for the circle or rounded-corner buttons, and the input itself
     * for any other choice, including no selection; null or recycled input gives null.
     */
    private Bitmap applyShape(Bitmap bitmap) {
        Bitmap result;
        if (bitmap == null || bitmap.isRecycled()) {
            result = null;
        } else {
            int checkedId = shapeTypeGroup.getCheckedRadioButtonId();
            if (checkedId == R.id.circleRB) {
                result = BitmapUtils.toCircle(bitmap);
            } else if (checkedId == R.id.roundCornerRB) {
                result = BitmapUtils.toRoundedCorners(bitmap, cornerRadius);
            } else {
                result = bitmap;
            }
        }
        return result;
    }

    /**
     * Asks for a corner radius and reports it to callback: OK with a number from 5 to 95, such as
     * 40, passes it on; OK with an empty or out-of-range value, such as 3, calls nothing; Cancel,
     * back or other dismissal passes null.
     */
    private void showRoundCornerDialog(final ResultCallback<Integer> callback) {
        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);

            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lp.setMargins((int) DensityUtil.dpToPx(this, 10), (int) DensityUtil.dpToPx(this, 5), (int) DensityUtil.dpToPx(this, 10), 0);
            AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
            builder.setTitle(R.string.cc_round_corner_radius);

            TextView promptText = new TextView(this);
            promptText.setText(R.string.cc_round_corner_radius_input);
            promptText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            promptText.setLayoutParams(new LinearLayout.LayoutParams(lp));
            layout.addView(promptText);
            final String currentNumStr = String.valueOf(cornerRadius);
            AppCompatEditText textEdit = new AppCompatEditText(this);
            textEdit.setText(currentNumStr);
            // Only digits can be typed, and the two-character length filter caps entries at 99, so
            // only the 5 to 95 check below can reject a typed number.
            textEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            textEdit.setSingleLine(true);
            textEdit.setHint("5~95");
            textEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
            textEdit.setLayoutParams(new LinearLayout.LayoutParams(lp));
            layout.addView(textEdit);

            builder.setView(layout);

            final AppCompatEditText input = textEdit;

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        String val = input.getText().toString();
                        if (StringUtils.isNotEmpty(val)) {
                            try {
                                int tmp = Integer.parseInt(val);
                                // Both bounds are inclusive; values outside them close the dialog
                                // without calling back, so the caller keeps its previous radius.
                                if (tmp >= 5 && tmp <= 95) {
                                    callback.run(tmp);
                                }
                            } catch (NumberFormatException e) {
                                AppLog.logThrowable(e);
                            }
                        }
                    } else {
                        callback.run(null);
                    }
                }
            };

            builder.setPositiveButton(R.string.ok, listener);
            builder.setNegativeButton(R.string.cancel, listener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.run(null);
                }
            });

            // The title icon variant depends on whether the current theme is light.
            int mTitleIconId = DialogHelper.getInfoIcon(0);
            int mServerIconId = ThemeUtils.isLightTheme(this) ? DialogHelper.getInfoIcon(2) : mTitleIconId;
            int mIconId = mServerIconId;
            builder.setIcon(mIconId);

            final AlertDialog dialog = builder.create();
            // The Done key clicks the positive button, so confirming from the keyboard goes
            // through the same checks as tapping OK.
            textEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            View b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            if (b != null) {
                                b.performClick();
                            }
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                    // Returning false lets the default editor action handling run as well.
                    return false;
                }

            });
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // 마지막 개행 문자를 삭제한다.
                    final char lastC = '\n';
                    // Scanning from the end finds the newline that Enter just added, so a stray
                    // Enter does not leave the value unparseable by Integer.parseInt.
                    for (int i = s.length() - 1; i >= 0; i--) {
                        char c = s.charAt(i);
                        if (c == lastC) {
                            s.delete(i, i + 1);
                            break;
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
            // Touching outside does not close the dialog, so it ends only through its buttons or
            // back.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Waits 300 ms after show so the dialog window exists before focusing the field,
            // putting the caret after the current value and requesting the soft keyboard.
            textEdit.postDelayed(new Runnable() {

                @Override
                public void run() {
                    input.requestFocus();
                    input.setSelection(currentNumStr.length(), currentNumStr.length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 300);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Tries the settings app's explicit installed-app details screen first, then the standard
     * application details action with a package: URI, and starts the first one that resolves to an
     * activity; if neither resolves, a toast is shown.
     */
    private void openAppInfo(String app_package) {
        Intent newIntent = new Intent("android.intent.action.VIEW");
        newIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
        newIntent.putExtra("com.android.settings.ApplicationPkgName", app_package);
        newIntent.putExtra("pkg", app_package);
        List<ResolveInfo> ril = getPackageManager().queryIntentActivities(newIntent, 0);
        if (ril.size() > 0) {
            startActivity(newIntent);
        } else {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app_package, null));
            ril = getPackageManager().queryIntentActivities(intent, 0);
            if (ril.size() > 0) {
                startActivity(intent);
            } else {
                Toasts.showToastDuration(this, "Failed to resolve activity for InstalledAppDetails", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Returns true only when an activity resolving the intent has exactly the given package and
     * class name; the scan stops at the first match, and an empty result gives false.
     */
    public boolean hasMatchingActivity(Context context, Intent intent, String packageName, String className) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        boolean success = false;
        if (list != null && list.size() > 0) {
            for (ResolveInfo ri : list) {
                AppLog.logDebug(TAG, ri.activityInfo.applicationInfo.packageName);
                if (ri.activityInfo != null && ri.activityInfo.packageName.equals(packageName) && ri.activityInfo.name.equals(className)) {
                    success = true;
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Shapes the current icon at the moment of creation, falling back to the unshaped icon if
     * shaping yields nothing; with no usable icon the shortcut is sent with a null bitmap.
     */
    @SuppressWarnings("deprecation")
    public void createShortcut(Intent shortIntent, String label) {
        try {
            Bitmap bitmap = null;
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                bitmap = applyShape(previewBitmap);
                if (bitmap == null)
                    bitmap = previewBitmap;
            }
            // These flags make the shortcut open the target in its own task and reset that task
            // when it is relaunched.
            shortIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // On API 26 and later with pin support, the shortcut is pinned and the method returns;
            // otherwise the legacy install-shortcut broadcast is sent.
            if (Build.VERSION.SDK_INT >= 26) {
                if (ShortcutActivity.isPinShortcutSupported(this)) {
                    // The id joins package and class with an underscore; for example, package a.b
                    // and class a.b.Main give a.b_a.b.Main, so one target activity always maps to
                    // the same id.
                    String id = shortIntent.getComponent().getPackageName() + "_" + shortIntent.getComponent().getClassName();
                    ShortcutActivity.addPinShortcut(this, label, bitmap, id, shortIntent);
                    return;
                }
            }
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(intent);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (!TextUtils.isEmpty(e.getMessage()))
                Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Chooses ACTION_MAIN when the class appears among the launcher-category activities and
     * ACTION_VIEW otherwise; either way the intent names the component explicitly.
     */
    public Intent buildLaunchIntent(Context ctx, String packageName, String className) {
        Intent[] intentArray = new Intent[]{new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT)};
        boolean intentResolves = hasMatchingActivity(ctx, intentArray[0], packageName, className);
        Intent intent = new Intent();
        if (intentResolves) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.setClassName(packageName, className);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(packageName, className);
        }
        return intent;
    }

    /**
     * Uses the larger of the system app icon dimension and the launcher's large icon size; for
     * example, a 144 px dimension and a 192 px launcher size give 192.
     */
    public int getIconSize() {
        int size = (int) getResources().getDimension(android.R.dimen.app_icon_size);
        int ls = getLauncherIconSize();
        if (ls > size) {
            size = ls;
        }
        return size;
    }

    /**
     * Opens the store app's details page through the market scheme, falling back to the web page
     * when no activity handles that scheme; a second failure is logged and toasted.
     */
    public void openPlayStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                startActivity(intent);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (!TextUtils.isEmpty(e.getMessage()))
                    Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Handles OK results for request codes 1 (camera), 2 (gallery) and 3 (crop); a cancelled crop
     * falls back to the uncropped source.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) { // REQUEST_CAMERA
                try {
                    File file = new File(AppPaths.tempDeleteDir);
                    file = new File(file, tempShortcutFileName);
                    // The capture is read from the fixed temp path; when the crop activity starts,
                    // processing continues in the request code 3 branch instead of here.
                    if (file.exists() && file.isFile()) {
                        if (startCrop(file)) {
                            return;
                        }

                        // Reached only when the crop could not start, so the capture goes straight
                        // to the rotation preview.
                        File tempDir = new File(AppPaths.tempDeleteDir);
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                        }
                        File tmpBack = new File(tempDir, tempBackFileName);
                        File tmpFront = new File(tempDir, tempRotatedFileName);
                        RotatePreviewDialog rotationDlg = new RotatePreviewDialog();
                        rotationDlg.show(CreateShortCutEditActivity.this, file.getAbsolutePath(), tmpFront.getAbsolutePath(), tmpBack.getAbsolutePath(), new ResultCallback<String>() {

                            @Override
                            public void run(String result) {
                                if (!TextUtils.isEmpty(result)) {
                                    File f = new File(result);
                                    if (f.exists()) {
                                        int iconSize = getIconSize();
                                        showImageFromFile(f, iconSize);// previewBitmap
                                    }
                                }
                            }

                        });
                    } else {
                        Toasts.showToastDuration(CreateShortCutEditActivity.this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
                    }
                } catch (OutOfMemoryError e) {
                    Toasts.showToastDuration(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                    AppLog.logThrowable(e);
                    SystemUtils.requestGarbageCollection();
                } catch (Exception e) {
                    Toasts.showToastDuration(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                    AppLog.logThrowable(e);
                }
            } else if (requestCode == 2) { // REQUEST_GALLERY
                try {
                    // The picked URI is turned into a file path; a URI with no resolvable path
                    // stops here with a toast.
                    final Uri uri = data.getData();
                    String path = UriUtils.getPathFromUri(ImageViewerApp.getInstance(), uri);
                    if (TextUtils.isEmpty(path)) {
                        Toasts.showToastDuration(this, "It failed to read image file.\nPlease select other file.", Toast.LENGTH_SHORT);
                        return;
                    }
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        // Same flow as the camera branch: crop if possible, otherwise rotate the
                        // picked file directly.
                        if (startCrop(file)) {
                            return;
                        }
                        File tempDir = new File(AppPaths.tempDeleteDir);
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                        }
                        File tmpBack = new File(tempDir, tempBackFileName);
                        File tmpFront = new File(tempDir, tempRotatedFileName);
                        RotatePreviewDialog rotationDlg = new RotatePreviewDialog();
                        rotationDlg.show(CreateShortCutEditActivity.this, path, tmpFront.getAbsolutePath(), tmpBack.getAbsolutePath(), new ResultCallback<String>() {

                            @Override
                            public void run(String result) {
                                if (!TextUtils.isEmpty(result)) {
                                    File f = new File(result);
                                    if (f.exists()) {
                                        int iconSize = getIconSize();
                                        showImageFromFile(f, iconSize);// previewBitmap
                                    }
                                }
                            }

                        });
                    } else {
                        Toasts.showToastDuration(CreateShortCutEditActivity.this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
                    }
                } catch (OutOfMemoryError e) {
                    Toasts.showToastDuration(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                    AppLog.logThrowable(e);
                    SystemUtils.requestGarbageCollection();
                } catch (Exception e) {
                    if (!TextUtils.isEmpty(e.getMessage()))
                        Toasts.showToastDuration(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                    AppLog.logThrowable(e);
                }
            } else if (requestCode == 3) { // REQUEST_CROP
                File file = new File(AppPaths.tempDeleteDir);
                file = new File(file, tempShortcutFileName);
                // When the crop result carries a bitmap in its data extra, that bitmap is written
                // to the temp file as a quality 100 JPEG, so both result forms end up at the same
                // path.
                final Bundle extras = data != null ? data.getExtras() : null;

                if (extras != null) {
                    Bitmap vBitmap = extras.getParcelable("data");
                    if (vBitmap != null) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            vBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }

                // The temp file counts as fresh crop output only if it was modified within the
                // last 120000 ms, two minutes. An older or missing file means the crop produced
                // nothing new, because lastModified then gives 0, so the original source in
                // cameraFile is processed instead. Either way the image then goes through the
                // rotation preview.
                if (file.lastModified() < System.currentTimeMillis() - 120000) {
                    if (cameraFile != null) {
                        processImage(cameraFile);
                        cameraFile = null;
                    }
                } else {
                    processImage(file);
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled crop still uses the uncropped source image, if one was recorded.
            if (requestCode == 3) { // REQUEST_CROP
                if (cameraFile != null) {
                    processImage(cameraFile);
                    cameraFile = null;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (tryLayout == v) {
            // Try launches the target with the same intent the shortcut would carry, so the user
            // can test it before creating it.
            Intent intent = buildLaunchIntent(this, packageName, classPath);
            if (intent == null)
                return;
            try {
                startActivity(intent);
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (!TextUtils.isEmpty(e.getMessage()))
                    Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } else if (createButton == v) {
            // The label is taken from the label view as currently shown, which the rename dialog
            // may have changed.
            Intent intent = buildLaunchIntent(this, packageName, classPath);
            createShortcut(intent, labelText.getText().toString());
        } else if (cancelButton == v) {
            finish();
        } else if (appInfoLayout == v) {
            openAppInfo(packageName);
        } else if (openPlayStoreLayout == v) {
            openPlayStore(packageName);
        } else if (labelLayout == v) {
            showRenameDialog(getString(R.string.popup_menitem_rename), "", labelText.getText().toString());
        } else if (iconLayout == v) {
            // The item order fixes the indices used below: 0 camera, 1 gallery, 2 solid colour, 3
            // SVG icon.
            CharSequence[] items = new CharSequence[]{getString(R.string.create_cut_camera), getString(R.string.create_cut_album), getString(R.string.create_cut_color), getString(R.string.create_cut_icon),};
            AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
            builder.setTitle(getString(R.string.select_image));

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) { // camera
                        captureFromCamera();
                    } else if (item == 1) { // gallery
                        pickImageFromGallery();
                    } else if (item == 2) {// color
                        showColorPicker();
                    } else if (item == 3) {// icon
                        showSvgIconPicker();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's language setting after a configuration change.
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quick_shortcut_make_edit_activity);
        String imagePath = "";
        Intent intent = getIntent();
        if (intent != null) {
            appName = intent.getStringExtra("extra_app_name");
            packageName = intent.getStringExtra("extra_package_name");
            classPath = intent.getStringExtra("extra_class_path");
            imagePath = intent.getStringExtra("extra_image_file_path");
        }
        // The screen cannot work without a target component, so a missing package or class extra
        // ends it at once.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(classPath)) {
            finish();
            return;
        }

        if (StringUtils.isNotEmpty(imagePath)) {
            try {
                // Decoded at full size, unlike later sources, which are decoded at icon size;
                // decode errors and out-of-memory are only logged and lead to the finish just
                // below.
                previewBitmap = BitmapFactory.decodeFile(imagePath);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            }
        }
        if (previewBitmap == null) {
            finish();
            return;
        }


        labelLayout = (ViewGroup) findViewById(R.id.labelLayout);
        labelText = (TextView) findViewById(R.id.labelTv);
        iconLayout = (ViewGroup) findViewById(R.id.iconLayout);
        appIconView = (ImageView) findViewById(R.id.appIconIv);

        createButton = (Button) findViewById(R.id.createBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        tryLayout = (ViewGroup) findViewById(R.id.tryLayout);

        appInfoLayout = (ViewGroup) findViewById(R.id.appInfoLayout);
        openPlayStoreLayout = (ViewGroup) findViewById(R.id.openPlayStoreLayout);
        shapeTypeGroup = (RadioGroup) findViewById(R.id.shapeTypeRG);
        // Only choosing rounded corners opens the radius dialog, and no branch here redraws
        // appIconView, so a new shape shows up at the next icon change and is applied at create
        // time.
        shapeTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.roundCornerRB) {
                    showRoundCornerDialog(new ResultCallback<Integer>() {

                        @Override
                        public void run(Integer result) {
                            // A null result from Cancel or dismissal keeps the current radius,
                            // while the rounded-corner button stays selected either way.
                            if (result != null) {
                                cornerRadius = result;
                                AppPrefs.putIntPref(CreateShortCutEditActivity.this, cornerRadiusKey, cornerRadius);
                            }
                        }

                    });
                }
            }

        });

        labelText.setText(appName);
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            // The starting icon is shown unshaped until the user picks a new one.
            appIconView.setImageBitmap(previewBitmap);
        }

        labelLayout.setOnClickListener(this);
        iconLayout.setOnClickListener(this);
        tryLayout.setOnClickListener(this);
        createButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        appInfoLayout.setOnClickListener(this);
        openPlayStoreLayout.setOnClickListener(this);

        // The Up arrow is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Saved preferences are loaded last, falling back to the default radius, TRANSPARENT
        // colours and -1 for no icon index.
        int defVal = defaultCornerRadius;
        cornerRadius = AppPrefs.getIntPrefOr(this, cornerRadiusKey, defVal);
        defVal = Color.TRANSPARENT;
        svgFillColor = AppPrefs.getIntPrefOr(this, svgFillColorKey, defVal);
        svgBackColor = AppPrefs.getIntPrefOr(this, svgBackColorKey, defVal);
        defVal = -1;
        svgIconIndex = AppPrefs.getIntPrefOr(this, svgIconIndexKey, defVal);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared image loader and any SVG list load still running.
        resourceManager.stop();
        if (svgLoadTask != null) {
            svgLoadTask.stopTask();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes like Cancel; other items go to the superclass.
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
