/*
 * Options dialog for resizing an image. The caller fills the public fields, and each button opens
 * a sub-dialog that overwrites one of those fields. OK copies the fields into the owning
 * ImagePreViewActivity and reports success through the callback. The callback receives either a
 * one-element Boolean array holding true (OK) or null (Cancel button, back key or outside touch).
 * title is read in onCreate, so it must be set before the dialog is first shown, and choices made
 * in sub-dialogs reach the activity only through OK.
 */
package org.test.flashtest.resizeimg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.dialog.DialogHelper;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.resizeimg.skin.SkinSelectDialog;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

@Deprecated
public class ResizeOptDialog extends Dialog implements android.content.DialogInterface.OnCancelListener, View.OnClickListener {
	/**
	 * Index into the scale_option string array; the scale option picker preselects it and updates
	 * it.
	 */
	public int scaleOptionIndex;
	/**
	 * Index into the image_resizes string array, set by the image size picker.
	 */
	public int imageSizeIndex;
	/**
	 * Custom dimensions in pixels; the custom size dialog only overwrites them with values from 10
	 * to 2048.
	 */
	public int customWidth;
	public int customHeight;
	/**
	 * Copied into the activity's saveToMediaStore field on OK.
	 */
	public boolean keepRatio;
	/**
	 * Output folder path. If it is null or empty, the folder picker starts in the Temp folder of
	 * external storage.
	 */
	public String saveFolder;
	public String title;

	private ImagePreViewActivity previewActivity;
	private ResultCallback resultCallback;

	private TextView titleView;
	private Button imgSizeButton;
	private Button fitButton;
	private Button customSizeButton;
	private Button saveFolderButton;
	private Button okButton;
	private Button cancelButton;

	protected ResizeOptDialog(ImagePreViewActivity previewActivity, ResultCallback resultCallback) {
		super(previewActivity, R.style.Theme_SkinAlertDialog);
		this.previewActivity = previewActivity;
		this.resultCallback = resultCallback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_resize_opt);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		titleView = (TextView) findViewById(R.id.popupTitle);
		imgSizeButton = (Button) findViewById(R.id.imgSizeBtn);
		fitButton = (Button) findViewById(R.id.fitBtn);
		saveFolderButton = (Button) findViewById(R.id.saveFolderBtn);
		customSizeButton = (Button) findViewById(R.id.customSizeBtn);
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);

		titleView.setText(title);

		bindClickListeners();
	}

	private void bindClickListeners() {
		// The dialog is its own cancel listener, so the back key or an outside touch also reports
		// null to the callback.
		setOnCancelListener(this);

		imgSizeButton.setOnClickListener(this);
		fitButton.setOnClickListener(this);
		saveFolderButton.setOnClickListener(this);
		customSizeButton.setOnClickListener(this);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void showScaleOptionDialog() {
		String title = previewActivity.getString(R.string.img_res_scale_opt);
		Resources res = previewActivity.getResources();
		String[] items = res.getStringArray(R.array.scale_option);

		final SkinSelectDialog dlg = new SkinSelectDialog(previewActivity);
		dlg.withTitle(title) //
				.withCancelable(true) //
				.withItems(items, scaleOptionIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// item selected
						SkinSelectDialog selectDialog = (SkinSelectDialog) dialog;
						// The chosen index is stored at once but reaches the activity only when OK
						// is pressed.
						scaleOptionIndex = which;
						selectDialog.dismiss();
					}
				}) //
				.show();
	}

	private void chooseSaveFolder(String curPath) {
		// 폴더 위치 선택창을 띄운다.
		if (curPath == null || curPath.length() == 0) {
			// Default start folder; it is created below if missing, so the browser opens an
			// existing directory.
			curPath = Environment.getExternalStorageDirectory() + "/Temp";
		}
		File path = new File(curPath);
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}

		// create dialog
		CmdBrowserDialog.createDialog(previewActivity, previewActivity.getString(R.string.img_res_save_folder), path.getAbsolutePath(), 4, "", false,
				new ResultCallback() {
					@Override
					public void run(Object obj) {
						// result
						String[] pathArr = (String[]) obj;
						// A null or empty result means the browser closed without a choice, and
						// the current folder is kept.
						if (pathArr == null || pathArr.length < 1) {
							return;
						}
						File outputPath = new File(pathArr[0]);
						// A folder that is missing, not a directory or not writable is rejected
						// with a toast, and saveFolder keeps its previous value.
						if (!outputPath.exists() || !outputPath.isDirectory() || !outputPath.canWrite()) {
							Toasts.showToastDuration(previewActivity,
									previewActivity.getString(R.string.msg_cannot_write_selectfolder),
									0);
							return;
						}

						// set value
						saveFolder = outputPath.getAbsolutePath();
					}
				});
	}

	private void showImageSizeDialog() {
		String title = previewActivity.getString(R.string.img_res_image_size);
		Resources res = previewActivity.getResources();
		String[] items = res.getStringArray(R.array.image_resizes);
		final SkinSelectDialog dlg = new SkinSelectDialog(previewActivity);
		dlg.withTitle(title) //
				.withCancelable(true) //
				.withItems(items, imageSizeIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// item selected
						SkinSelectDialog selectDialog = (SkinSelectDialog) dialog;
						imageSizeIndex = which;
						selectDialog.dismiss();
					}
				}) //
				.show();
	}

	private void showCustomSizeDialog() {
		String title = previewActivity.getString(R.string.img_res_image_size);

		LinearLayout linear = new LinearLayout(previewActivity);
		linear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		linear.setOrientation(LinearLayout.VERTICAL);

		int px = (int) DensityUtil.dipToPixel(previewActivity, 12);

		ViewGroup.MarginLayoutParams layoutParam = new ViewGroup.MarginLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutParam.setMargins(px, px, px / 2, 0);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(previewActivity);
		builder.setTitle(title);

		// Holds the two inputs, width first and height second; the OK handler reads them by index
		// 0 and 1.
		final ArrayList<TextView> inputs = new ArrayList<TextView>();
		{
			TextView label = new TextView(previewActivity);
			label.setText(previewActivity.getString(R.string.img_res_width) + ": (10 ~ 2048)");
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			label.setLayoutParams(new LinearLayout.LayoutParams(layoutParam));
			linear.addView(label);

			// value holds the width text and width holds the height text; both preload the fields
			// with the current custom size.
			String value = String.valueOf(customWidth);
			String width = String.valueOf(customHeight);
			EditText input = new EditText(previewActivity);
			input.setText(value);
			if (value.length() > 0) {
				// Selecting the whole number lets typing replace it outright.
				input.setSelection(0, value.length());
			}
			input.setSingleLine(true);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setLayoutParams(new LinearLayout.LayoutParams(layoutParam));
			inputs.add(input);
			linear.addView(input);

			TextView lable2 = new TextView(previewActivity);
			lable2.setText(previewActivity.getString(R.string.img_res_height) + ": (10 ~ 2048)");
			lable2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			lable2.setLayoutParams(new LinearLayout.LayoutParams(layoutParam));
			linear.addView(lable2);

			EditText input2 = new EditText(previewActivity);
			input2.setText(width);
			if (width.length() > 0) {
				input2.setSelection(0, width.length());
			}
			input2.setSingleLine(true);
			input2.setInputType(InputType.TYPE_CLASS_NUMBER);
			input2.setLayoutParams(new LinearLayout.LayoutParams(layoutParam));
			inputs.add(input2);
			linear.addView(input2);
		}

		builder.setView(linear);
		OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons share this listener; only the positive button validates and stores
				// the values.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					int[] value = new int[2];
					try {
						for (int i = 0; i < 2; i++) {
							String str = inputs.get(i).getText().toString();
							value[i] = Integer.parseInt(str);
							// Any value outside 10..2048 aborts without changing either dimension.
							// For example, 800 and 3000 leaves both fields as they were, while 800
							// and 600 sets width 800 and height 600.
							if (value[i] < 10 || value[i] > 2048) {
								return;
							}
						}
						// Assigned only after both inputs pass, so a bad height never leaves a new
						// width behind.
						customWidth = value[0];
						customHeight = value[1];
					} catch (Exception e) {
						// An empty or non-numeric entry makes parseInt throw. The error is logged
						// and nothing is stored.
						AppLog.logThrowable(e);
					}
				}
				inputs.clear();
			};
		};
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				inputs.clear();
			}
		});

		int resid = DialogHelper.getInfoIcon(0);
		// A different info icon variant is used when the activity has a light theme.
		if (ThemeUtils.isLightTheme(previewActivity)) {
			resid = DialogHelper.getInfoIcon(2);
		}
		builder.setIcon(resid);
		builder.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs on the back key or an outside touch. The Cancel button calls dismiss(), which does
		// not trigger this, so the callback runs once either way.
		resultCallback.run(null);
	}

	@Override
	public void onClick(View v) {
		if (imgSizeButton == v) {
			showImageSizeDialog();
		} else if (fitButton == v) {
			showScaleOptionDialog();
		} else if (saveFolderButton == v) {
			chooseSaveFolder(saveFolder);
		} else if (customSizeButton == v) {
			showCustomSizeDialog();
		} else if (okButton == v) {
			// Copies every option to the activity before dismissing, so the callback can read them
			// from there.
			previewActivity.resizeSize = imageSizeIndex;
			previewActivity.resizeFit = scaleOptionIndex;
			previewActivity.customWidth = customWidth;
			previewActivity.customHeight = customHeight;
			previewActivity.workingDir = saveFolder;
			previewActivity.saveToMediaStore = keepRatio;
			dismiss();
			// A non-null array signals success; the cancel paths pass null.
			resultCallback.run(new Boolean[] { true });
		} else if (cancelButton == v) {
			dismiss();
			resultCallback.run(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
