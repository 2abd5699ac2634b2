/*
 * Lets the user open an SMI, SRT or VTT subtitle file, chosen by the extension of the "file_path"
 * extra, and view it on the left in a chosen charset. The user can then convert it to another
 * charset, format and time offset, preview the result on the right, and write it beside the
 * source. Every read goes through ReadSubtitleTask on the thread pool, and the load callback
 * records sourceFile, currentFormat and sourceCharset and aligns the spinners. The convert button
 * opens a confirmation dialog; on OK, convertSubtitle parses the source, writes the cache temp
 * file and loads it into the right pane, which sets converted. Changing either charset, the format
 * or the sync text clears converted, so saving needs a fresh conversion.
 */
package org.lordevia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import converter.SmiConverter;
import converter.SrtConverter;
import converter.SubtitleCallback;
import converter.VttConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.lordevia.SubtitleParser.SubtitleFormat;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

/**
 * The activity is its own click listener, so the single onClick below tells the five clickable
 * views apart by reference.
 */
public class SubTitleActivity extends MyAppCompatActivity implements View.OnClickListener {

	/**
	 * Set only inside the load callback, so it stays null until the first read finishes;
	 * showConfirmDialog returns early while it is null.
	 */
	private File sourceFile;
	/**
	 * Format of the file shown on the left; saveSubtitle compares it with the type spinner to
	 * choose between writing a renamed file and backing up then overwriting.
	 */
	private SubtitleFormat currentFormat;
	/**
	 * Conversion output in the cache dir; the right pane is filled from it, and onDestroy deletes
	 * it.
	 */
	private File tempFile;
	private String sourceCharset;
	/**
	 * True only after a conversion has been read back into the right pane; the sync field, the
	 * type spinner and user changes on the right spinner reset it, and saveSubtitle refuses to
	 * save while it is false.
	 */
	private boolean converted = false;

	private TextView leftSubTitleView;
	private TextView rightSubTitleView;
	private ScrollView leftScrollView;
	private ScrollView rightScrollView;
	private UserInteractSpinner leftCharsetSpinner;
	private UserInteractSpinner rightCharsetSpinner;
	private Spinner subtitleTypeSpinner;
	private ImageView leftExpandIcon;
	private ImageView rightExpandIcon;
	private ImageView arrowIcon;
	private EditText syncEditText;
	private Button convertButton;
	private Button saveButton;
	private Button cancelButton;
	private ConstraintLayout rootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subtitle_activity);
		rootLayout = findViewById(R.id.constraintLayout);
		syncEditText = findViewById(R.id.syncEd);
		convertButton = findViewById(R.id.convertBtn);
		saveButton = findViewById(R.id.saveBtn);
		cancelButton = findViewById(R.id.cancelBtn);
		leftCharsetSpinner = findViewById(R.id.leftCharsetSpn);
		rightCharsetSpinner = findViewById(R.id.rightCharsetSpn);
		leftSubTitleView = findViewById(R.id.leftSubTitleTv);
		rightSubTitleView = findViewById(R.id.rightSubTitleTv);
		subtitleTypeSpinner = findViewById(R.id.subtitleTypeSpn);
		leftExpandIcon = findViewById(R.id.leftExpandIv);
		rightExpandIcon = findViewById(R.id.rightExpandIv);
		leftScrollView = findViewById(R.id.leftSubTitleSv);
		rightScrollView = findViewById(R.id.rightSubTitleSv);
		arrowIcon = findViewById(R.id.arrowIv);

		// Reserve a temp file name for the conversion output
		try {
			// createTempFile makes an empty file; deleting it keeps only the unique name, so the
			// exists() check after converting reflects real converter output.
			tempFile = File.createTempFile("subtitle", "cnv", getCacheDir());
			if (tempFile.exists()) {
				tempFile.delete();
			}
		} catch (IOException e) {
			AppLog.logThrowable(e);
			// The activity finishes only when the exception has a message, but onCreate returns in
			// both cases before any listener or spinner is set up.
			if (e.getMessage() != null) {
				Toasts.showToastDuration(SubTitleActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
				this.finish();
			}
			return;
		}

		// Asks the keyboard for numeric entry; the text is parsed later with Float.parseFloat as
		// seconds.
		syncEditText.setPrivateImeOptions("defaultInputmode=numeric");

		addSyncTextWatcher();

		setClickListeners();

		setupSpinners();

		Intent intent = getIntent();
		SubtitleFormat subtitleFormat = null;
		File file = null;
		// The extension picks the format: "movie.srt" splits to ["movie", "srt"], upper-cased to
		// "SRT". A name with no usable extension gives "" and hits default, leaving the format
		// null so the activity finishes.
		if (intent != null && intent.hasExtra("file_path") && StringUtils
				.isNotEmpty(intent.getStringExtra("file_path"))) {
			file = new File(intent.getStringExtra("file_path"));
			if (file.exists()) {
				String ext = splitFileName(file.getName())[1].toUpperCase();
				switch (ext) {
					case "SMI":
						subtitleFormat = SubtitleFormat.SMI;
						break;
					case "SRT":
						subtitleFormat = SubtitleFormat.SRT;
						break;
					case "VTT":
						subtitleFormat = SubtitleFormat.VTT;
						break;
					default:
						break;
				}
			}
		}

		if (subtitleFormat == null || file == null) {
			finish();
			return;
		}
		getSupportActionBar().setTitle(file.getName());
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		// The toolbar's first child is cast to the title TextView; middle ellipsis keeps both the
		// start of a long file name and its extension visible.
		TextView textView = (TextView) toolbar.getChildAt(0);
		if (textView != null) {
			textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		}

		// The first read is always UTF-8; the load callback then selects a matching entry in both
		// charset spinners.
		loadSubtitle("UTF-8", file, subtitleFormat);
		Toasts.showToast(this, getString(R.string.msg_it_is_beta_function));
	}

	private void setupSpinners() {
		// Source charset: reloads the source file with the chosen charset
		ArrayAdapter arrayAdapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
						getResources().getStringArray(R.array.CharcterSet));
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// This listener ignores isUserInvoked, so any selection reloads the current file in the
		// new charset once a file has been loaded.
		leftCharsetSpinner.setOnItemSelectedListener(
				new UserInteractSpinner.OnUserItemSelectedListener() {
					@Override
					public void onItemSelected2(AdapterView parent, View view, int position, long id, boolean isUserInvoked) {
						if (sourceFile != null && currentFormat != null) {
							// CharcterSet holds display labels and CharcterSet_values the charset
							// names at the same positions, so position maps a label to the name
							// handed to InputStreamReader.
							String value = getResources().getStringArray(R.array.CharcterSet_values)[position];
							loadSubtitle(value, sourceFile, currentFormat);
							converted = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView parent) {

					}
				});
		leftCharsetSpinner.setAdapter(arrayAdapter);
		// Target charset
		arrayAdapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
						getResources().getStringArray(R.array.CharcterSet));
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rightCharsetSpinner.setOnItemSelectedListener(
				new UserInteractSpinner.OnUserItemSelectedListener() {
					@Override
					public void onItemSelected2(AdapterView parent, View view, int position, long id, boolean isUserInvoked) {
						// Only touch-driven changes clear converted, so the selection made by the
						// load callback through selectItem leaves it alone.
						if (isUserInvoked) {
							converted = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView parent) {

					}
				});
		rightCharsetSpinner.setAdapter(arrayAdapter);
		// Target subtitle format
		String[] subtitleTypes = new String[SubtitleFormat.values().length];
		for (int i = 0; i < SubtitleFormat.values().length; i++) {
			subtitleTypes[i] = SubtitleFormat.values()[i].name();
		}
		arrayAdapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subtitleTypes);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subtitleTypeSpinner.setAdapter(arrayAdapter);
		// setSelection from the load callback also lands here, so loading a file also clears
		// converted.
		subtitleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A format change requires converting again before saving.
				converted = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Builds a message listing only what differs, recording each listed line's start and end
	 * offsets so the span step can colour it blue. If nothing differs, it shows a toast instead of
	 * the dialog.
	 */
	private void showConfirmDialog() {
		if (sourceFile == null) {
			return;
		}
		String leftCharset =
				getResources().getStringArray(R.array.CharcterSet_values)[leftCharsetSpinner
						.getSelectedItemPosition()];
		final String rightCharset =
				getResources().getStringArray(R.array.CharcterSet_values)[rightCharsetSpinner
						.getSelectedItemPosition()];
		// Each pair is a [start, end) character range into newCharsetMsg, covering one changed
		// line including its newline.
		ArrayList<Pair<Integer, Integer>> posList = new ArrayList<Pair<Integer, Integer>>();
		final SubtitleFormat fromFormat = currentFormat;
		final SubtitleFormat toFormat =
				SubtitleFormat.fromCode(subtitleTypeSpinner.getSelectedItemPosition());

		// Collect the changes; each changed line gets highlighted
		boolean needConvert = false;
		int start, end;
		StringBuilder newCharsetMsg = new StringBuilder();
		newCharsetMsg.append(getString(R.string.subtitle_confirm_convert) + "\n");
		// For example, with left UTF-8 and right UTF-16 the line "UTF-8 -> UTF-16" is appended and
		// highlighted.
		if (!leftCharset.equals(rightCharset)) {
			start = newCharsetMsg.length();
			newCharsetMsg.append(String.format("%s -> %s\n", leftCharset, rightCharset));
			end = newCharsetMsg.length();
			posList.add(new Pair<Integer, Integer>(start, end));
			needConvert = true;
		}
		if (fromFormat != toFormat) {
			start = newCharsetMsg.length();
			newCharsetMsg.append(String.format("%s -> %s\n", fromFormat.name(), toFormat.name()));
			end = newCharsetMsg.length();
			posList.add(new Pair<Integer, Integer>(start, end));
			needConvert = true;
		}
		// Sync offset in seconds
		float speedTime = 0f;
		final long offsetMs;
		// Any non-empty text counts as a change, even "0". Text that does not parse shows the
		// exception message and aborts before any dialog.
		if (syncEditText.getText().length() > 0) {
			try {
				speedTime = Float.parseFloat(syncEditText.getText().toString());
			} catch (NumberFormatException e) {
				AppLog.logThrowable(e);
				if (e.getMessage() != null) {
					Toasts.showToastDuration(SubTitleActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
				}
				return;
			}
			String msg = null;
			// Positive values get an explicit "+", while negatives keep the sign from valueOf: 1.5
			// shows "+1.5", -2 shows "-2.0" and 0 shows "0.0".
			if (speedTime > 0f) {
				msg = "+" + speedTime;
			} else {
				msg = String.valueOf(speedTime);
			}
			start = newCharsetMsg.length();
			newCharsetMsg
					.append(String.format(getString(R.string.subtitle_sync_speed) + "\n", msg));
			end = newCharsetMsg.length();
			posList.add(new Pair<Integer, Integer>(start, end));
			needConvert = true;
		}
		// Seconds to milliseconds with the cast truncating toward zero: 2.5 gives 2500, 0.0005
		// gives 0, and an empty field gives 0.
		offsetMs = (long) (speedTime * 1000f);
		SpannableStringBuilder span = new SpannableStringBuilder(newCharsetMsg.toString());
		for (Pair<Integer, Integer> pair : posList) {
			span.setSpan(new ForegroundColorSpan(Color.BLUE), pair.first, pair.second,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (!needConvert) {
			Toasts.showResToastDuration(SubTitleActivity.this, R.string.subtitle_no_change,
					Toast.LENGTH_SHORT);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(span);
		// Charsets, formats and offset are captured when the dialog is built, so changing the
		// spinners while it is open does not affect this conversion.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					convertSubtitle(sourceFile, tempFile, leftCharset, rightCharset, fromFormat,
							toFormat, offsetMs);
				} catch (Exception e) {
					AppLog.logThrowable(e);
					if (e.getMessage() != null) {
						Toasts.showToastDuration(SubTitleActivity.this, e.getMessage(),
								Toast.LENGTH_SHORT);
					}
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}


	/**
	 * Reads a whole file as text in the given charset while a progress dialog is shown, then
	 * passes the string to the callback from onPostExecute.
	 */
	class ReadSubtitleTask extends CommonTask2 {

		private File file;
		private String charset;
		private SubtitleCallback callback;
		private ProgressDialog progressDialog;


		ReadSubtitleTask(File file, String charset, SubtitleCallback callback) {
			this.file = file;
			this.charset = charset;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SubTitleActivity.this);
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.show();
		}

		/**
		 * readLine drops line terminators and each line is re-joined with "\n", so CRLF input
		 * comes back LF-only and gains a final newline. On a read or charset error the exception
		 * is logged and whatever was read so far is returned, possibly "".
		 */
		protected String readFileContent(Void... params) {
			StringBuilder sb = new StringBuilder();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append("\n");
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						AppLog.logThrowable(e);
					}
				}
			}
			return sb.toString();
		}

		/**
		 * A failure to dismiss is only logged, so the callback still receives the text.
		 */
		protected void deliverResult(String value) {
			super.onPostExecute(value);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			callback.onResult(value);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return readFileContent((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((String) result);
		}

	}

	/**
	 * Saves only after a completed conversion. With a new format it writes base name plus the new
	 * extension beside the source, so "movie.smi" to SRT gives "movie.srt". With the same format
	 * it deletes any old "movie.bak", renames the source to it and writes to the original path. It
	 * returns false on any failed step and true so onClick can finish.
	 */
	private boolean saveSubtitle() throws IOException {
		File targetFile = sourceFile;

		if (!converted) {
			Toasts.showResToastDuration(SubTitleActivity.this, R.string.subtitle_click_convert_button,
					Toast.LENGTH_SHORT);
			return false;
		}

		SubtitleFormat source = this.currentFormat;
		SubtitleFormat target =
				SubtitleFormat.fromCode(subtitleTypeSpinner.getSelectedItemPosition());

		if (source != target) {
			String baseName = splitFileName(sourceFile.getName())[0];
			String targetName = null;
			switch (target) {
				case SRT:
					targetName = baseName + ".srt";
					break;
				case VTT:
					targetName = baseName + ".vtt";
					break;
				case SMI:
					targetName = baseName + ".smi";
					break;
				default:
					return false;
			}
			targetFile = new File(sourceFile.getParentFile(), targetName);
		} else {
			// Same format: keep the original as a .bak file and overwrite it
			String backName = splitFileName(sourceFile.getName())[0] + ".bak";
			File backupFile = new File(sourceFile.getParentFile(), backName);
			if (backupFile.exists()) {
				if (!FileUtils.deleteFile(SubTitleActivity.this, backupFile)) {
					return false;
				}
			}
			if (!FileUtils.renameFile(SubTitleActivity.this, sourceFile, backupFile.getName())) {
				return false;
			}
		}

		String charsetName =
				getResources().getStringArray(R.array.CharcterSet_values)[rightCharsetSpinner
						.getSelectedItemPosition()];
		OutputStream os = null;
		os = FileUtils.openOutputStream(SubTitleActivity.this, targetFile);
		// The saved bytes come from the right pane's text, re-encoded in the right spinner's
		// charset, not copied from tempFile.
		byte[] ba = rightSubTitleView.getText().toString().getBytes(charsetName);
		os.write(ba);
		os.close();
		Toasts.showToast(SubTitleActivity.this,
				String.format("%s\n%s", getString(R.string.convert_completed), targetFile.getName()));

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}

	/**
	 * A missing file returns silently. The state fields change only when the read completes, so
	 * until then the previous file's values remain.
	 */
	private void loadSubtitle(String charset, final File file, SubtitleFormat format) {
		if (!file.exists()) {
			return;
		}

		ReadSubtitleTask readTextViewTask = new ReadSubtitleTask(file, charset, new SubtitleCallback() {
			@Override
			public void onResult(Object object) {
				String result = (String) object;
				showContent(result);
			}

			public void showContent(String results) {
				currentFormat = format;
				sourceFile = file;
				sourceCharset = charset;
				// Matches by substring, comparing lower-cased label to lower-cased charset, and
				// the first hit wins. selectItem clears the touch flag, so listeners see
				// isUserInvoked false.
				for (int i = 0; i < leftCharsetSpinner.getAdapter().getCount(); i++) {
					if (leftCharsetSpinner.getAdapter().getItem(i).toString().toLowerCase()
							.contains(charset.toLowerCase())) {
						leftCharsetSpinner.selectItem(i, false);
						break;
					}
				}
				for (int i = 0; i < rightCharsetSpinner.getAdapter().getCount(); i++) {
					if (rightCharsetSpinner.getAdapter().getItem(i).toString().toLowerCase()
							.contains(charset.toLowerCase())) {
						rightCharsetSpinner.selectItem(i, false);
						break;
					}
				}
				// Selecting the type spinner fires its listener, which clears converted.
				for (int i = 0; i < subtitleTypeSpinner.getAdapter().getCount(); i++) {
					if (format.name().equals(subtitleTypeSpinner.getAdapter().getItem(i).toString())) {
						subtitleTypeSpinner.setSelection(i);
						break;
					}
				}
				leftSubTitleView.setText(results);
			}
		});
		readTextViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Splits at the last dot: "a.b.srt" gives ["a.b", "srt"]. A leading dot (".srt") or trailing
	 * dot ("name.") leaves the whole name and "".
	 */
	private String[] splitFileName(String fileName) {
		String[] result = { fileName, "" };
		int extIndex = fileName.lastIndexOf('.');
		if (extIndex > 0 && extIndex < fileName.length() - 1) {
			result[0] = fileName.substring(0, extIndex);
			result[1] = fileName.substring(extIndex + 1);
		}
		return result;
	}

	private void setClickListeners() {
		convertButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		leftExpandIcon.setOnClickListener(this);
		rightExpandIcon.setOnClickListener(this);
	}

	private void addSyncTextWatcher() {
		syncEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				converted = false;
			}

		});
	}

	/**
	 * Clears converted and the right pane, then deletes any previous output. A parser built with
	 * the offset reads the source in the source charset, and a converter without an offset writes
	 * the parsed lines to targetFile in the target charset. Only when parsing succeeds and the
	 * file exists is it read back, and converted becomes true in that callback.
	 */
	private void convertSubtitle(File sourceFile, File targetFile, String sourceCharset,
			String targetCharset, SubtitleFormat sourceFormat, SubtitleFormat targetFormat,
			long offsetMs) throws IOException {
		converted = false;

		if (targetFile.exists()) {
			targetFile.delete();
		}
		rightSubTitleView.setText("");

		SubtitleParser parser = null;
		switch (sourceFormat) {
			case SMI:
				parser = new SmiConverter(offsetMs);
				break;
			case SRT:
				parser = new SrtConverter(offsetMs);
				break;
			case VTT:
				parser = new VttConverter(offsetMs);
				break;
			default:
				break;
		}
		SubtitleParser converter = null;
		switch (targetFormat) {
			case SMI:
				converter = new SmiConverter();
				break;
			case SRT:
				converter = new SrtConverter();
				break;
			case VTT:
				converter = new VttConverter();
				break;
			default:
				break;
		}
		if (parser.parse(new FileInputStream(sourceFile), sourceCharset)) {
			converter.convert(targetCharset, targetFile, parser.getLines());
			if (targetFile.exists()) {
				// Show the converted result
				final ReadSubtitleTask loadTask =
						new ReadSubtitleTask(targetFile, targetCharset, new SubtitleCallback() {
							@Override
							public void onResult(Object object) {
								String result = (String) object;
								showContent(result);
							}

							public void showContent(String results) {
								converted = true;
								rightSubTitleView.setText(results);
							}
						});
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}
	}


	@Override
	public void onClick(View v) {
		// Save finishes the activity only when saveSubtitle returns true; an exception shows its
		// message and keeps the activity open.
		if (v == convertButton) {
			showConfirmDialog();
		} else if (v == saveButton) {
			try {
				if (saveSubtitle()) {
					this.finish();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				if (e.getMessage() != null) {
					Toasts.showToastDuration(SubTitleActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		} else if (v == cancelButton) {
			this.finish();
		} else if (v == leftExpandIcon) {
			// The expand icons toggle symmetrically: tapping one hides the other pane, its icon
			// and the arrow, and swaps the tapped icon to collapse; tapping again restores them.
			if (rightScrollView.getVisibility() == View.VISIBLE) {
				rightScrollView.setVisibility(View.GONE);
				rightExpandIcon.setVisibility(View.GONE);
				arrowIcon.setVisibility(View.GONE);
				leftExpandIcon.setImageResource(R.drawable.ic_arrow_collapse_all_black_72);
			} else {
				rightScrollView.setVisibility(View.VISIBLE);
				rightExpandIcon.setVisibility(View.VISIBLE);
				arrowIcon.setVisibility(View.VISIBLE);
				leftExpandIcon.setImageResource(R.drawable.ic_arrow_expand_all_black_72);
			}
		} else if (v == rightExpandIcon) {
			if (leftScrollView.getVisibility() == View.VISIBLE) {
				leftScrollView.setVisibility(View.GONE);
				leftExpandIcon.setVisibility(View.GONE);
				arrowIcon.setVisibility(View.GONE);
				rightExpandIcon.setImageResource(R.drawable.ic_arrow_collapse_all_black_72);
			} else {
				leftScrollView.setVisibility(View.VISIBLE);
				leftExpandIcon.setVisibility(View.VISIBLE);
				arrowIcon.setVisibility(View.VISIBLE);
				rightExpandIcon.setImageResource(R.drawable.ic_arrow_expand_all_black_72);
			}
		}
	}
}
