/*
 * Shows a side-by-side, line-by-line diff of two text files whose paths arrive as the "left_path"
 * and "right_path" intent extras. onCreate starts a DiffTask, which in the background reads both
 * files, diffs them with difflib and turns the deltas into a flat list of colored DiffLine rows.
 * When the task ends, its rows are handed to DiffAdapter for the ListView, or the screen closes if
 * it failed. onDestroy stops the task so that its completion no longer touches this activity's
 * views.
 */
package fc.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.bitmapcache.ViewerSettings;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

public class TextFileDiffAct extends MyActivity {

	private String leftPath;
	private String rightPath;

	private ListView listView;
	private ProgressBar progressBar;

	private DiffTask diffTask;
	private DiffAdapter diffAdapter;

	/**
	 * Row type codes stored in DiffLine.lineType and switched on in getView.
	 */
	private final int TYPE_EQUAL = 0;
	private final int TYPE_INSERT = 1;
	private final int TYPE_DELETE = 2;
	private final int TYPE_CHANGE = 3;

	/**
	 * Charset that readLines uses for both files.
	 */
	private String encoding = "UTF-8";

	private void findViews() {
		listView = (ListView) findViewById(R.id.list);
		progressBar = (ProgressBar) findViewById(R.id.loadingBar);
	}

	/**
	 * Reads the whole file into memory. On IOException it logs and throws a RuntimeException, so
	 * an unreadable file fails the diff. A null encoding uses the platform default
	 * charset.
	 */
	private List readLines(String path, String encoding) {

		List list = new LinkedList();

		BufferedReader br = null;
		String line;
		try {
			if (encoding != null) {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), encoding), 8192);
			} else {
				br = new BufferedReader(new FileReader(new File(path)), 8192);
			}
			// readLine strips the line terminator, so each entry is one line of text without its
			// ending.
			while ((line = br.readLine()) != null) {
				list.add(line);
			}

		} catch (IOException e) {
			AppLog.logThrowable(e);
			throw new RuntimeException(e);
		} finally {
			// An error while closing is ignored, because the lines have already been read.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}

		return list;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(TextFileDiffAct.this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only theme 1 overrides the theme; any other value keeps the activity's declared theme.
		if (ViewerSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}

		super.onCreate(savedInstanceState);
		// The feature is requested before setContentView, which Android requires.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_textdiff_layout);

		Intent intent = getIntent();
		leftPath = intent.getExtras().getString("left_path");
		rightPath = intent.getExtras().getString("right_path");

		// A missing path closes the screen without starting the diff.
		if (TextUtils.isEmpty(leftPath) || TextUtils.isEmpty(rightPath)) {
			finish();
		} else {
			findViews();
			diffTask = new DiffTask();
			diffTask.startTask(new String[] { leftPath, rightPath });
		}
	}

	/**
	 * Background diff job. It fills diffLines, failed and errorMessage, which onPostExecute reads
	 * on the UI thread.
	 */
	class DiffTask extends CommonTask {
		private boolean stopped = false;

		private Vector diffLines = new Vector();

		/**
		 * currentLine is the next index in the left file that has not been emitted yet. rightLine
		 * is the 1-based display row number, not a line number in either file. Example: left
		 * [a,b,c] and right [a,x,c] give one CHANGE at position 1. "a" becomes row 1, the pair
		 * (b,x) row 2, currentLine moves to 2, and the final call adds "c" as row 3.
		 */
		protected Void runDiff(String... params) {
			String path1 = params[0];
			String path2 = params[1];
			try {
				List leftText = readLines(path1, encoding);
				List rightText = readLines(path2, encoding);
				Patch patch = DiffUtils.diff(leftText, rightText);

				if (patch.getDeltas().size() > 0) {

					int currentLine = 0;
					int rightLine = 1;
					// Each delta first emits the unchanged left lines up to its position, then its
					// own rows, then moves currentLine past its original chunk. This needs the
					// deltas to come in increasing position order.
					for (int n = 0; n < patch.getDeltas().size(); n++) {
						Delta d = (Delta) patch.getDeltas().get(n);

						switch (d.getType()) {
						case INSERT: {

							int position = d.getOriginal().getPosition();
							rightLine = addUnchangedLines(leftText, rightLine, currentLine, position);

							BackgroundColorSpan insertBg = new BackgroundColorSpan(Color.parseColor("#efefff"));
							ForegroundColorSpan insertFg = new ForegroundColorSpan(Color.BLUE);
							// Inserted lines appear only in the right column, in blue, with an
							// empty left side.
							for (int i = 0; i < d.getRevised().getLines().size(); i++) {
								SpannableString str = new SpannableString((CharSequence) d.getRevised().getLines().get(i));
								str.setSpan(insertFg, 0, ((String) d.getRevised().getLines().get(i)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								diffLines.add(new DiffLine(rightLine, "", str, TYPE_INSERT));
								rightLine++;
							}

							// An insert normally has an empty original chunk, so currentLine
							// simply lands at the insert position.
							currentLine = position + d.getOriginal().size();
							break;
						}
						case DELETE: {

							int position = d.getOriginal().getPosition();
							rightLine = addUnchangedLines(leftText, rightLine, currentLine, position);

							BackgroundColorSpan deleteBg = new BackgroundColorSpan(Color.parseColor("#ff854a"));
							ForegroundColorSpan deleteFg = new ForegroundColorSpan(Color.parseColor("#ff9900"));
							// Deleted lines appear only in the left column, with an empty right
							// side.
							for (int i = 0; i < d.getOriginal().getLines().size(); i++) {
								SpannableString str = new SpannableString((CharSequence) d.getOriginal().getLines().get(i));
								str.setSpan(deleteFg, 0, ((String) d.getOriginal().getLines().get(i)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								diffLines.add(new DiffLine(rightLine, str, "", TYPE_DELETE));
								rightLine++;
							}

							currentLine = position + d.getOriginal().size();
							break;
						}
						// Changed lines are shown in red on both sides. For example, 2 original
						// lines against 3 revised lines give 3 rows, and the third row's left side
						// is empty.
						case CHANGE: {

							int position = d.getOriginal().getPosition();
							d.getRevised().size();
							rightLine = addUnchangedLines(leftText, rightLine, currentLine, position);

							BackgroundColorSpan changeBg = new BackgroundColorSpan(Color.parseColor("#fce636"));
							ForegroundColorSpan changeFg = new ForegroundColorSpan(Color.RED);

							// Pairs lines up to the longer of the two lists, leaving the missing side empty.
							for (int i = 0; i < d.getOriginal().getLines().size() || i < d.getRevised().getLines().size(); i++) {
								CharSequence originalLine = "";
								if (i < d.getOriginal().getLines().size()) {
									SpannableString originalSpan = new SpannableString((CharSequence) d.getOriginal().getLines().get(i));
									originalSpan.setSpan(changeFg, 0, ((String) d.getOriginal().getLines().get(i)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									originalLine = originalSpan;
								}

								CharSequence revisedLine = "";
								if (i < d.getRevised().getLines().size()) {
									SpannableString revisedSpan = new SpannableString((CharSequence) d.getRevised().getLines().get(i));
									revisedSpan.setSpan(changeFg, 0, ((String) d.getRevised().getLines().get(i)).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									revisedLine = revisedSpan;
								}

								diffLines.add(new DiffLine(rightLine, originalLine, revisedLine, TYPE_CHANGE));
								rightLine++;
							}

							currentLine = position + d.getOriginal().size();
							break;
						}
						default:
							break;
						}

					}
					// Emits the left lines that remain after the last delta.
					addUnchangedLines(leftText, rightLine, currentLine, leftText.size());

				} else { // show leftfile only
					// No deltas means the files match, so each left line becomes an equal row.
					addUnchangedLines(leftText, 1, 0, leftText.size());
				}

				// Clearing the inputs does not affect rows already built, which keep their own
				// references to the line strings.
				leftText.clear();
				rightText.clear();

			} catch (Exception e) {
				AppLog.logThrowable(e);
				failed = true;
				errorMessage = e.getMessage();
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
				failed = true;
				errorMessage = e.getMessage();
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runDiff((String[]) params);
		}

		/**
		 * Emits left lines from start up to end as equal rows, numbered from startRightLineNumber,
		 * and stops early at the end of the list. It returns the next row number, for example rows
		 * 1 to 3 for start 0, end 3, which returns 4. An empty range returns the start number
		 * unchanged.
		 */
		private int addUnchangedLines(List leftText, int startRightLineNumber, int start, int end) {
			int rightLine = startRightLineNumber;
			for (int i = start; i < end; i++) {
				if (i >= end || i >= leftText.size()) {
					break;
				}
				CharSequence cs = (CharSequence) leftText.get(i);
				diffLines.add(new DiffLine(rightLine, cs, "", TYPE_EQUAL));
				rightLine++;
			}
			return rightLine;
		}

		private boolean failed = false;
		private String errorMessage = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Sets stopped only once, so repeated calls are harmless. The flag alone makes
		 * onPostExecute skip its UI work even if the result still arrives.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		/**
		 * Forwards the untyped callback to the Void overload below.
		 */
		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A stopped or cancelled task leaves the views alone, because the activity may already
			// be destroyed.
			if (!stopped && !isCancelled()) {
				progressBar.setVisibility(View.GONE);
				// A failure finishes the screen; the message is shown only when it is not empty.
				if (failed) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toasts.showToastDuration(TextFileDiffAct.this, errorMessage, Toast.LENGTH_SHORT);
					}
					finish();
				} else {
					diffAdapter = new DiffAdapter();
					diffAdapter.setLines(diffLines);
					listView.setAdapter(diffAdapter);
				}
			}
		}

	}

	/**
	 * Adapter over the DiffLine rows. Each item shows the left text, the right text and the row
	 * number.
	 */
	class DiffAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public DiffAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Keeps the task's vector by reference, not as a copy.
		 */
		public void setLines(Vector lines) {
			this.lines = lines;
			notifyDataSetChanged();
		}

		private Vector lines;

		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= lines.size())
				return null;
			return lines.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LineViewHolder holder;
			View view = convertView;

			// A new row view is inflated and its TextViews are cached in a holder; recycled views
			// reuse the holder from their tag.
			if (convertView == null) {
				holder = new LineViewHolder();

				view = inflater.inflate(R.layout.fc_textdiff_list_item, null);

				holder.leftView = (TextView) view.findViewById(R.id.leftTv);
				holder.rightView = (TextView) view.findViewById(R.id.rightTv);
				holder.lineNumberView = (TextView) view.findViewById(R.id.lineTv);

				view.setTag(holder);
			} else {
				holder = (LineViewHolder) view.getTag();
			}

			DiffLine diffLine = (DiffLine) getItem(position);
			switch (diffLine.lineType) {
			// Equal rows have an empty right text, so the left text is shown on both sides. The
			// other types show each side as stored, with an empty string on a missing side.
			case TYPE_EQUAL:
				holder.leftView.setText(diffLine.leftText);
				holder.rightView.setText(diffLine.leftText);
				break;
			case TYPE_INSERT:
				holder.leftView.setText(diffLine.leftText);
				holder.rightView.setText(diffLine.rightText);
				break;
			case TYPE_DELETE:
				holder.leftView.setText(diffLine.leftText);
				holder.rightView.setText(diffLine.rightText);
				break;
			case TYPE_CHANGE:
				holder.leftView.setText(diffLine.leftText);
				holder.rightView.setText(diffLine.rightText);
				break;
			default:
				break;
			}
			holder.lineNumberView.setText(String.valueOf(diffLine.lineNumber));

			return view;
		}
	}

	class LineViewHolder {
		TextView leftView;
		TextView rightView;
		TextView lineNumberView;
	}

	class DiffLine {
		int lineNumber;
		CharSequence leftText;
		CharSequence rightText;
		int lineType;

		public DiffLine(int linenumber, CharSequence leftText, CharSequence rightText, int linetype) {
			this.lineNumber = linenumber;
			this.leftText = leftText;
			this.rightText = rightText;
			this.lineType = linetype;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (diffTask != null) {
			diffTask.stopTask();
		}
	}
}
