/*
 * Shows a dialog that asks the user how a media file should be opened: copied then run, run in
 * place, or streamed. The chosen option reaches the caller only as an ExecMode passed to the
 * callback; the dialog itself opens nothing. Its explanatory text is formatted from string
 * resources, and the label part of each line is set in bold before it is shown.
 */
package app.otg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import callback.ResultCallback;
import app.filebrowser.copymove.CachedImage;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

public class MediaExecChooser
{

	public enum ExecMode
	{
		COPY_AFTER_EXEC, JUST_EXEC, STREAMING
	}

	/* Bolds each span from a line break up to the following colon. */
	private void boldPrefixes(SpannableStringBuilder style, String text)
	{
		// Each span runs from a line break up to the next colon. For "Intro\nCopy: a\nRun: b" the
		// spans are 5 to 10 and 13 to 17, and each span includes the break itself. The loop stops
		// when no later break exists or a break has no colon after it.
		int to = text.indexOf("\n");
		int ti = text.indexOf(":", to);
		while (to != -1 && ti > to)
		{
			style.setSpan(new StyleSpan(Typeface.BOLD), to, ti, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			to = text.indexOf("\n", ti);
			if (to > 0)
				ti = text.indexOf(":", to);
		}
	}

	public void showExecChooser(final Activity context, final CachedImage cachedImage, final SafFile safFile,
			final ResultCallback<ExecMode> callback)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout root = (LinearLayout) inflater.inflate(R.layout.otg_media_exec_chooser, null, false);

		android.view.View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				if (id == R.id.afterCopyExecBtn)
				{
					callback.run(ExecMode.COPY_AFTER_EXEC);
				}
				else if (id == R.id.execBtn)
				{
					callback.run(ExecMode.JUST_EXEC);
				}
				else if (id == R.id.streamingBtn)
				{
					callback.run(ExecMode.STREAMING);
				}
			}
		};

		Button copyAndExecBtn = (Button) root.findViewById(R.id.afterCopyExecBtn);
		Button justExecBtn = (Button) root.findViewById(R.id.execBtn);
		Button streamingBtn = (Button) root.findViewById(R.id.streamingBtn);
		TextView messageTv = (TextView) root.findViewById(R.id.messageTv);

		copyAndExecBtn.setOnClickListener(clickListener);
		justExecBtn.setOnClickListener(clickListener);
		streamingBtn.setOnClickListener(clickListener);

		String explain = context.getString(R.string.otg_mediafile_chooser_explain);
		// The resource's format specifiers are filled, in order, with the copy-and-play, run and
		// streaming labels.
		explain = String.format(explain, context.getString(R.string.copy_and_play), context.getString(R.string.run),
				context.getString(R.string.streaming));
		SpannableStringBuilder span = new SpannableStringBuilder(explain);
		boldPrefixes(span, explain);
		messageTv.setText(span);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(R.string.streaming);
		builder.setIcon(android.R.drawable.ic_menu_info_details);
		// Cancelling closes the dialog without calling the callback, so the caller gets no mode in
		// that case.
		builder.setCancelable(true);
		builder.setView(root);
		builder.show();
	}
}
