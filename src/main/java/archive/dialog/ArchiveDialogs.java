/*
 * Builds and shows an Android dialog that collects the settings for a new archive: file name,
 * entry-name encoding, password, split size, archive type, compression level and whether to run in
 * the background. Results go back through a ResultCallback. The short overload forwards to the
 * options variant with every optional section requested. Listeners tie the widgets together: the
 * type spinner swaps the extension label, the level adapter and the password filter, and each
 * checkbox enables the fields that depend on it. On OK the values are packed into an eight-slot
 * String array, and some of them are written back to the shared ViewerSettings singleton and to
 * AppPrefs; cancel, back and failed checks report null instead.
 */
package archive.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import app.bitmapcache.ViewerSettings;

import app.dialog.DialogHelper;

import app.settings.AppPrefs;

import app.share.AsciiOnlyInputFilter;

import app.file.ExternalStorage;

import callback.ResultCallback;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

/**
 * Holds only static helpers, so it is declared abstract and never needs an instance.
 */
public abstract class ArchiveDialogs {

	/**
	 * Show create archive chooser
	 *
	 * @param context context
	 * @param dir current directory
	 * @param title dialog's title string
	 * @param sDefaultStr default name string
	 * @param listTitle title of the list spinner
	 * @param items list of encoding list string
	 * @param curEncoding current selected encoding
	 * @param callback dialog's callback
	 */
	public static void showCreateArchiveDialog(final Context context, final File dir, final String title, final String explain, final String sDefaultStr, final String subExplain,
											   final String listTitle, ArrayList<String> items, final String curEncoding,
											   final String archiveType, final int compressLevel, final boolean createOnFinish,
											   final ResultCallback callback) {
		// All five flags are passed as true, but the type section can still be hidden later
		// because it also depends on ViewerSettings.autoRotate.
		showCreateArchiveDialogWithOptions(context, dir, title, explain, sDefaultStr, subExplain, listTitle, items, curEncoding,
				archiveType, compressLevel, createOnFinish,
				true, true, true, true,
				true, callback);
	}

	/**
	 * Shows the create-archive dialog and reports through callback. A String[8] is passed on OK,
	 * and null on cancel, a failed write check or a split size under 100 KB. The boolean flags
	 * choose which optional sections are shown.
	 */
	public static void showCreateArchiveDialogWithOptions(final Context context, final File dir, final String title, final String explain, final String sDefaultStr, final String subExplain,
														  final String listTitle, ArrayList<String> items, final String curEncoding,
														  final String archiveType, final int compressLevel, final boolean createOnFinish,
														  boolean defaultShowType, boolean showSplit, boolean defaultShowApplyToAll, boolean defaultShowBackground, boolean defaultShowPassword,
														  final ResultCallback callback) {
		// The layout is inflated with no parent; it is attached to the dialog later through
		// builder.setView.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.createzip_dialog, null, false);
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(
				context);
		builder.setTitle(title);
		final TextView explainTv = (TextView) layout.findViewById(R.id.explainTv);
		final AppCompatEditText editText = (AppCompatEditText) layout.findViewById(R.id.inputEt);
		final TextView extView = (TextView) layout.findViewById(R.id.archiveExt);
		final TextView subExplainTv = (TextView) layout.findViewById(R.id.subexplainTv);
		final TextView listTv = (TextView) layout.findViewById(R.id.listTv);
		final TextView charsetTitle = (TextView) layout.findViewById(R.id.charsetTv);
		final Spinner listSpinner = (Spinner) layout.findViewById(R.id.spinner);
		final CheckBox splitArchiveChk = (CheckBox) layout.findViewById(R.id.splitArchiveChk);
		final ViewGroup splitViewGroup = (ViewGroup) layout.findViewById(R.id.splitArchiveSizeLayout);
		final AppCompatEditText sizeEt = (AppCompatEditText) layout.findViewById(R.id.sizeEt);
		final Spinner sizeSpn = (Spinner) layout.findViewById(R.id.sizeUnitSpn);
		final ViewGroup passwordViewGroup = (ViewGroup) layout.findViewById(R.id.passwordLayout);
		final CheckBox passwordChk = (CheckBox) layout.findViewById(R.id.passwordChk);
		final AppCompatEditText passwordEt = (AppCompatEditText) layout.findViewById(R.id.passwordEt);
		final Spinner typeSpinner = (Spinner) layout.findViewById(R.id.typeSpinner);
		// This is the same view as passwordViewGroup, so every place that shows or hides the
		// "type" group really toggles the password section.
		final ViewGroup typeViewGroup = passwordViewGroup;
		final TextView compressLevelTv = (TextView) layout.findViewById(R.id.compressLevelTv);
		final Spinner compressLevelSpinner = (Spinner) layout.findViewById(R.id.compressLevelSpn);
		// This is the same CheckBox as splitArchiveChk: its state enables the split size fields
		// and decides whether a split size is read on OK.
		final CheckBox applyToAllChk = splitArchiveChk;
		final CheckBox backgroundChk = (CheckBox) layout.findViewById(R.id.backGroundChkbx);
		final CheckBox passwordShowChk = (CheckBox) layout.findViewById(R.id.showPasswordChkbx);

		explainTv.setText(explain);
		subExplainTv.setText(subExplain);
		listTv.setText(listTitle);
		// The adapter is backed by its own list filled from items, so the caller's list is not
		// handed to the spinner.
		final ArrayList<String> listItems = new ArrayList<String>();
		final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, listItems);
		listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listItems.addAll(items);
		listSpinner.setAdapter(listAdapter);
		int indexToSelect = 0;
		// The first label that contains curEncoding as a substring is selected, otherwise position
		// 0; for example, items ["UTF-8", "EUC-KR"] with curEncoding "EUC-KR" selects 1.
		// curEncoding must be non-null for String.contains.
		for (int i = 0; i < items.size(); i++) {
			final String item = items.get(i);
			if (item.contains(curEncoding)) {
				indexToSelect = i;
				break;
			}
		}
		listSpinner.setSelection(indexToSelect);

		if (sDefaultStr != null) {
			editText.setText(sDefaultStr);
			// Selecting the whole default name lets the first keystroke replace it.
			editText.setSelection(0, sDefaultStr.length());
		}

		//for level
		compressLevelSpinner.setPrompt(context.getString(R.string.compress_level));
		final ArrayAdapter<CharSequence> zipLevelAdapter =
				ArrayAdapter.createFromResource(
						context,
						R.array.compress_level,
						android.R.layout.simple_spinner_item);
		final ArrayAdapter<CharSequence> sevenzipLevelAdapter =
				ArrayAdapter.createFromResource(
						context,
						R.array.sevenzip_compress_level,
						android.R.layout.simple_spinner_item);
		zipLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sevenzipLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		compressLevelSpinner.setAdapter(zipLevelAdapter);
		// Spinner positions are the zip level plus one, so level -1 maps to position 0 and level 5
		// maps to position 6; the OK handler subtracts one to get the level back.
		compressLevelSpinner.setSelection(compressLevel + 1);

		//for split size uniits
		final ArrayAdapter<CharSequence> sizeUnitAdapter = ArrayAdapter.createFromResource(context,
				R.array.split_archive_unit, android.R.layout.simple_spinner_item);
		sizeUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeSpn.setAdapter(sizeUnitAdapter);

		boolean showType = defaultShowType;
		// The type section appears only when requested and ViewerSettings.autoRotate is true;
		// showType is later captured as typeEnable for the listeners.
		if (!ViewerSettings.autoRotate) {
			showType = false;
		}
		if (showType) {
			final ArrayAdapter<CharSequence> typeAdapter =
					ArrayAdapter.createFromResource(
							context,
							R.array.archive_type,
							android.R.layout.simple_spinner_item);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(typeAdapter);
			int typePos = 0;
			// Matches archiveType against the type labels ignoring case, and falls back to
			// position 0 when none matches.
			for (int i = 0; i < typeAdapter.getCount(); i++) {
				String item = (String) typeAdapter.getItem(i);
				if (item.equalsIgnoreCase(archiveType)) {
					typePos = i;
					break;
				}
			}
			typeSpinner.setSelection(typePos);

			typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						String type = (String) typeSpinner.getAdapter().getItem(position);
						// "zip" and "fast-zip" both produce a .zip name, show the encoding spinner
						// and restore the caller's zip level on the zip adapter.
						if (type.equalsIgnoreCase("zip") || type.equalsIgnoreCase("fast-zip")) {
							extView.setText(".zip");
							listSpinner.setVisibility(View.VISIBLE);
							charsetTitle.setVisibility(View.VISIBLE);

							compressLevelTv.setVisibility(View.VISIBLE);
							compressLevelSpinner.setVisibility(View.VISIBLE);
							compressLevelSpinner.setAdapter(zipLevelAdapter);
							compressLevelSpinner.setSelection(compressLevel + 1);
							
							//reset password editText
							passwordEt.setText("");
							passwordEt.setFilters(new InputFilter[]{new AsciiOnlyInputFilter()});
							passwordEt.setVisibility(View.VISIBLE);
							// fast-zip unchecks and disables the split checkbox, while plain zip
							// unchecks it but leaves it usable.
							if (type.equalsIgnoreCase("fast-zip")) {
								applyToAllChk.setChecked(false);
								applyToAllChk.setEnabled(false);
							} else {
								applyToAllChk.setChecked(false);
								applyToAllChk.setEnabled(true);
							}

							// Sections hidden by the jar branch are shown again only if the
							// caller's flags allow them.
							if (showSplit) {
								applyToAllChk.setVisibility(View.VISIBLE);
								splitViewGroup.setVisibility(View.VISIBLE);
							}

							if (defaultShowPassword) {
								typeViewGroup.setVisibility(View.VISIBLE);
								passwordShowChk.setVisibility(View.VISIBLE);
							}
						} else if (type.equalsIgnoreCase("jar")) {
							extView.setText(".jar");
							listSpinner.setVisibility(View.GONE);
							charsetTitle.setVisibility(View.GONE);
							compressLevelTv.setVisibility(View.GONE);
							compressLevelSpinner.setVisibility(View.GONE);
							//reset password editText
							passwordEt.setText("");
							passwordEt.setFilters(new InputFilter[]{});
							passwordEt.setVisibility(View.GONE);
							splitViewGroup.setVisibility(View.GONE);
							applyToAllChk.setVisibility(View.GONE);
							typeViewGroup.setVisibility(View.GONE);
							passwordShowChk.setVisibility(View.GONE);
						} else {
							// Every label other than zip, fast-zip and jar is handled as 7z. It
							// uses the 7z level adapter at position 2 whatever compressLevel was,
							// and its password takes any characters.
							extView.setText(".7z");
							listSpinner.setVisibility(View.GONE);
							charsetTitle.setVisibility(View.GONE);

							compressLevelTv.setVisibility(View.VISIBLE);
							compressLevelSpinner.setVisibility(View.VISIBLE);
							compressLevelSpinner.setAdapter(sevenzipLevelAdapter);
							compressLevelSpinner.setSelection(2);
							
							//reset password editText
							passwordEt.setText("");
							passwordEt.setFilters(new InputFilter[]{});
							passwordEt.setVisibility(View.VISIBLE);

							if (showSplit) {
								applyToAllChk.setVisibility(View.VISIBLE);
								splitViewGroup.setVisibility(View.VISIBLE);
							}

							if (defaultShowPassword) {
								typeViewGroup.setVisibility(View.VISIBLE);
								passwordShowChk.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						// Errors are logged and swallowed, so a failing switch leaves the views as
						// they were.
						AppLog.logThrowable(e);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// Sets the extension and password filter for the initial type before the user touches
			// anything; archiveType must be non-null here.
			if (archiveType.equalsIgnoreCase("zip")) {
				extView.setText(".zip");
				passwordEt.setFilters(new InputFilter[]{new AsciiOnlyInputFilter()});
			} else if (archiveType.equalsIgnoreCase("jar")) {
				extView.setText(".jar");
				passwordEt.setFilters(new InputFilter[]{});
				passwordEt.setVisibility(View.GONE);
			} else {
				extView.setText(".7z");
				passwordEt.setFilters(new InputFilter[]{});
			}
			typeSpinner.setVisibility(View.VISIBLE);
		} else {
			typeSpinner.setVisibility(View.GONE);
			// password edittext : in zip it only permits ascii
			passwordEt.setFilters(new InputFilter[]{new AsciiOnlyInputFilter()});
		}

		// Split controls are toggled by showSplit on every path, independently of the type
		// listener.
		if (showSplit) {
			applyToAllChk.setVisibility(View.VISIBLE);
		} else {
			applyToAllChk.setVisibility(View.GONE);
		}

		if (defaultShowBackground) {
			// When shown, background work starts checked; whether it can be changed depends on the
			// service check further down.
			backgroundChk.setChecked(true);
			backgroundChk.setVisibility(View.VISIBLE);
		} else {
			backgroundChk.setVisibility(View.GONE);
		}

		if (defaultShowPassword) {
			typeViewGroup.setVisibility(View.VISIBLE);
			passwordShowChk.setVisibility(View.VISIBLE);
			// The saved showPassword flag picks plain or masked input when the dialog opens.
			if (ViewerSettings.getInstance().showPassword) {
				passwordShowChk.setChecked(true);
				passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				passwordShowChk.setChecked(false);
				passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		} else {
			typeViewGroup.setVisibility(View.GONE);
			passwordShowChk.setVisibility(View.GONE);
		}

		// Split and password fields start disabled and become usable only when their checkbox is
		// clicked.
		sizeEt.setEnabled(false);
		sizeSpn.setEnabled(false);
		sizeSpn.setClickable(false);
		passwordEt.setEnabled(false);
		// Passes a private IME hint asking for English input mode; keyboards that don't know the
		// hint ignore it.
		passwordEt.setPrivateImeOptions("defaultInputmode=english;");
		passwordShowChk.setEnabled(false);

		passwordShowChk.setChecked(ViewerSettings.getInstance().showPassword);

		// This is a click listener, not a checked-change listener, so only user taps toggle the
		// size fields; setChecked calls from the type listener do not.
		applyToAllChk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean checked = applyToAllChk.isChecked();
				sizeEt.setEnabled(checked);
				sizeSpn.setEnabled(checked);
				sizeSpn.setClickable(checked);
			}
		});

		// Copied into a final local so the anonymous listeners below can read it.
		final boolean typeEnable = showType;
		passwordChk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final boolean enableTrue = passwordChk.isChecked();
				passwordEt.setEnabled(enableTrue);
				passwordShowChk.setEnabled(enableTrue);
				if (enableTrue) {
					if (ViewerSettings.getInstance().showPassword) {
						passwordShowChk.setChecked(true);
						passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
						// Changing the input type can move the cursor, so it is put back at the
						// end of the text.
						passwordEt.setSelection(passwordEt.getText().length());
					} else {
						passwordShowChk.setChecked(false);
						passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						passwordEt.setSelection(passwordEt.getText().length());
					}

					// The letters-and-digits hint is shown when the ASCII filter applies: either
					// there is no type spinner or "zip" is selected.
					if (!typeEnable || "zip".equalsIgnoreCase((String) typeSpinner.getSelectedItem())) {
						Toasts.showToastDuration(context, context.getString(R.string.msg_in_zip_permit_number_alphabet), Toast.LENGTH_SHORT);
					}
				}
			}
		});
		
		passwordShowChk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle is written to the singleton right away so later dialogs reuse it; it
				// is saved to prefs only on OK.
				ViewerSettings.getInstance().showPassword = passwordShowChk.isChecked();
				if (ViewerSettings.getInstance().showPassword) {
					passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
					passwordEt.setSelection(passwordEt.getText().length());
				} else {
					passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordEt.setSelection(passwordEt.getText().length());
				}
			}
		});

		// Background running is offered only when an UnZipServiceManager instance exists.
		if (UnZipServiceManager.getInstance() != null) {
			backgroundChk.setEnabled(true);
		} else {
			backgroundChk.setEnabled(false);
		}

		builder.setView(layout);
		DialogInterface.OnClickListener txtClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The write probe runs only on API 19 and only for folders on the external
						// SD card. It tries to create a file with a time-stamped name; if that
						// fails it shows an alert and reports null. AlertDialog buttons dismiss
						// the dialog anyway, so the user must open it again.
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
							if (dir != null) {
								if (ExternalStorage.isInExternalSd(context, dir.getAbsolutePath())) {
									File dummyFile = new File(dir, "__dummy_" + System.currentTimeMillis() + ".dat");
									if (!FileUtils2.canCreateFile(dummyFile)) {
										if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
											DialogHelper.showAlertDialogByResource(context, R.string.app_name, R.string.error_archive_file_write_error_on_externalsdcard_kitkat, null);
										} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
											DialogHelper.showAlertDialogByResource(context, R.string.app_name, R.string.error_archive_file_write_error_on_externalsdcard_lollipop, null);
										}
										callback.run(null);
										return;
									}
								}
							}
						}
						// Slots are 0 name, 1 encoding, 2 password or "", 3 split bytes or "", 4
						// type, 5 level, 6 background flag, 7 the constant "false".
						String[] rets = new String[8];
						rets[0] = editText.getText().toString();
						//encoding
						final String encodingStr = ZipPreference.stripParentheses((String) listSpinner.getSelectedItem());
						rets[1] = encodingStr;
						//password
						final String pwd = passwordChk.isChecked() ? passwordEt.getText().toString() : "";
						rets[2] = pwd;
						//file split size
						long splitSize = 0;
						// The size is turned into bytes from spinner position 0 (KB) or 1 (MB);
						// any other position leaves 0. For example, 5 MB gives 5 * 1024 * 1024 =
						// 5242880. Casting to long first keeps 4096 MB (4294967296) from
						// overflowing int.
						if (applyToAllChk.isChecked()) {
							try {
								String sizeString = sizeEt.getText().toString().trim();
								int inputSize = Integer.parseInt(sizeString);
								int selectedUnit = sizeSpn.getSelectedItemPosition();
								if (selectedUnit == 0) {//KB
									splitSize = (long) inputSize * 1024;
								} else if (selectedUnit == 1) {//MB
									splitSize = (long) inputSize * 1024 * 1024;
								}
								//check min size
								if (splitSize > 0 && splitSize < 100 * 1024) {
									Toasts.showToastDuration(context, context.getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
									callback.run(null);
									return;
								}
							} catch (Exception e) {
								// Non-numeric input is logged, and splitSize stays 0, so slot 3
								// becomes "" and no split is requested.
								AppLog.logThrowable(e);
							}
						}
						rets[3] = (splitSize > 0) ? String.valueOf(splitSize) : "";
						//archive type
						if (typeEnable) {
							rets[4] = (String) typeSpinner.getSelectedItem();
							ViewerSettings.getInstance().archiveType = rets[4];
							AppPrefs.putStringPref(context, "pref_archive_type", ViewerSettings.getInstance().archiveType);
						} else {
							rets[4] = ViewerSettings.getInstance().archiveType;
						}
						//compress level
						if (ViewerSettings.getInstance().archiveType.equalsIgnoreCase("zip") || ViewerSettings.getInstance().archiveType.equalsIgnoreCase("fast-zip")) {
							ViewerSettings.getInstance().encoding = encodingStr;
							AppPrefs.getInstance().putZipEncoding(context, ViewerSettings.getInstance().encoding);
							ViewerSettings.getInstance().compressLevel = compressLevelSpinner.getSelectedItemPosition() - 1;
							rets[5] = String.valueOf(ViewerSettings.getInstance().compressLevel);
							AppPrefs.putStringPref(context, "pref_compress_level_key", String.valueOf(ViewerSettings.getInstance().compressLevel));
						} else {
							try {
								// For other types, slot 5 is the integer in the 7z values array at
								// the selected position, also stored in the backgroundColor field.
								// If that fails, "3" is reported and the field is left unchanged.
								final int backgroundColor = Integer.parseInt(
										context.getResources().getStringArray(R.array.sevenzip_compress_level_values)[compressLevelSpinner.getSelectedItemPosition()]);
								ViewerSettings.getInstance().backgroundColor = backgroundColor;
								rets[5] = String.valueOf(backgroundColor);
							} catch (Exception e) {
								AppLog.logThrowable(e);
								rets[5] = "3";
							}
						}
						// Encoded as "true" or "false" for the caller to parse.
						rets[6] = String.valueOf(backgroundChk.isChecked());

						rets[7] = String.valueOf(false);
						//save prefs
						AppPrefs.putBooleanPref(context, "pref_show_password_key", passwordShowChk.isChecked());
						callback.run(rets);
						break;
					// Negative button and any other button id report null.
					default:
						callback.run(null);
						break;
				}
			}
		};
		builder.setPositiveButton(R.string.ok, txtClickListener);
		builder.setNegativeButton(R.string.cancel, txtClickListener);
		// Back press or an outside tap also reports null, so the caller hears back even without a
		// button press.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
			}
		});
		int resId = DialogHelper.getInfoIcon(0);
		// Light themes use info icon variant 2; all other themes use variant 0.
		resId = (ThemeUtils.isLightTheme(context)) ? DialogHelper.getInfoIcon(2) : resId;
		builder.setIcon(resId);
		AlertDialog dialog = builder.create();
		// show returns at once; results arrive later through the callback from the button or
		// cancel handlers on the UI thread.
		dialog.show();
	}

}
