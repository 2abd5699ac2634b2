/*
 * Offers to send files either as they are or as one zip archive. showSendConfirmDialog builds a
 * styled confirmation dialog: its positive button runs the caller's callback, and its negative
 * button hands a copy of the file list to SendConfirmListener. That listener checks total size and
 * free space, then starts a ZipThread that runs ZipTask. ZipTask builds the archive with zip4j
 * under a temp folder and posts either ZipCompleteNotifier, which shares the archive through an
 * ACTION_SEND chooser, or an error toast to the app's main handler. Each step first checks that
 * the Activity is not finishing, so a closed screen stops the flow quietly.
 */
package app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.settings.AppPaths;
import net.lingala.zip4j.core.ZipFile;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class KakaoShareHelper {

	/**
	 * Any Context that is not an Activity counts as not finishing, so the flow always continues
	 * for it.
	 */
	final boolean isActivityFinishing(Context ctx) {
		if (ctx instanceof Activity)
			return ((Activity) ctx).isFinishing();
		return false;
	}

	final void shareZipFile(Context ctx, File zipFile) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(android.content.Intent.ACTION_SEND);

		Uri uri = FileUris.getShareUri(zipFile, sendIntent);
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// When FileUris reports a provider is in use, the same uri is also placed in the intent's
		// ClipData alongside EXTRA_STREAM.
		if (FileUris.useFileProvider()) {
			sendIntent.setClipData(ClipData.newRawUri("", uri));
		}
		sendIntent.putExtra(android.content.Intent.EXTRA_TITLE, zipFile.getName());

		sendIntent.setType("application/zip");

		// The package is fixed to one app, so the chooser offers only that target.
		sendIntent.setPackage("com.kakao.talk");
		ctx.startActivity(Intent.createChooser(sendIntent, "공유"));
	}

	public void showSendConfirmDialog(final Context ctx, ArrayList files, final callback.ResultCallback callback) {
		if (isActivityFinishing(ctx))
			return;

		boolean lightTheme = ThemeUtils.isLightTheme(ctx);

		// Copies the list so later changes by the caller do not alter what gets zipped.
		final ArrayList files_ = new ArrayList(files);

		String not_support_file_type = ctx.getString(R.string.kakao_send_not_support_file_type);
		String enable_max_size = ctx.getString(R.string.kakao_send_senable_archive_max_size);

		String message = String.format(ctx.getString(R.string.kakao_send_archive_exaplain), not_support_file_type, enable_max_size);
		// The two placeholder texts are located in the formatted message so the colour, underline
		// and size spans cover exactly those words.
		int type_start = message.indexOf(not_support_file_type);
		int type_end = type_start + not_support_file_type.length();

		SpannableStringBuilder builder = new SpannableStringBuilder(message);
		if (lightTheme) {
			builder.setSpan(new ForegroundColorSpan(Color.parseColor("#606060")), type_start, type_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E0E0E0")), type_start, type_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		builder.setSpan(new UnderlineSpan(), type_start, type_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		int max_start = message.indexOf(enable_max_size);
		int max_end = max_start + enable_max_size.length();

		// 15 is converted by DensityUtil into pixels for AbsoluteSizeSpan.
		builder.setSpan(new AbsoluteSizeSpan((int) DensityUtil.convertToPixels(ctx, 15.0f)), max_start, max_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (lightTheme) {
			builder.setSpan(new ForegroundColorSpan(Color.parseColor("#606060")), max_start, max_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E0E0E0")), max_start, max_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		RoundCornerAlertDialogBuilder dlgBldr = new RoundCornerAlertDialogBuilder(ctx);
		dlgBldr.setTitle(R.string.confirmation);
		dlgBldr.setMessage(builder);
		dlgBldr.setPositiveButton(R.string.kakao_send_just_send, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isActivityFinishing(ctx))
					return;

				callback.run(ctx);
			}
		});

		dlgBldr.setNegativeButton(R.string.kakao_send_after_zip_send, new SendConfirmListener(this, ctx, files_));

		AlertDialog dialog = dlgBldr.create();
		dialog.show();

		// Button styling runs after show because the buttons are looked up only then. Each part
		// has its own try, so a failure in one leaves the other applied.
		try {
			TextView btn_just_send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (btn_just_send != null) {
				btn_just_send.setTypeface(null, Typeface.BOLD);
				btn_just_send.setPaintFlags(btn_just_send.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		try {
			TextView btn_zip_send = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			if (btn_zip_send != null) {
				btn_zip_send.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.zip_compressed_icon, null), null, null, null);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Runs the given Runnable on a new thread so zipping stays off the main thread; a null
	 * Runnable does nothing.
	 */
	class ZipThread extends Thread {
		private Runnable r;

		ZipThread(Runnable r) {
			this.r = r;
		}

		@Override
		public void run() {
			if (r != null)
				r.run();
		}
	}

	class SendConfirmListener implements DialogInterface.OnClickListener {
		final KakaoShareHelper outer;
		final Context ctx;
		final ArrayList files_;

		SendConfirmListener(KakaoShareHelper outer, final Context ctx, ArrayList files_) {
			this.outer = outer;
			this.ctx = ctx;
			this.files_ = files_;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				if (outer.isActivityFinishing(ctx))
					return;

				// mkdirs' result is not checked; a failure surfaces later when the archive is
				// written.
				File kakaoDir = new File(AppPaths.tempDeleteDir + "/KakaoSend");
				if (!kakaoDir.exists()) {
					kakaoDir.mkdirs();
				}

				// An empty list does nothing: no archive and no toast.
				if (files_.size() > 0) {
					// The current millisecond timestamp gives each archive a distinct name.
					final File zipFile = new File(kakaoDir, "kakao_send_" + System.currentTimeMillis() + ".zip");
					if (zipFile.exists())
						zipFile.delete();
					final ArrayList srcFiles = new ArrayList<File>();
					long totalSize = 0L;
					for (Iterator itr = files_.iterator(); itr.hasNext();) {
						File f = (File) itr.next();
						srcFiles.add(f);
						totalSize += f.length();
					}

					// 300L * 1024 * 1024 is 314,572,800 bytes. The L keeps the product and the sum
					// in long arithmetic.
					if (totalSize > 300L * 1024 * 1024) {
						Toasts.showResToastDuration(ctx, R.string.kakao_send_error_over_max_size, Toast.LENGTH_SHORT);
						return;
					}

					// Free space is checked only when the archive lies under external storage,
					// using the uncompressed total as the space needed.
					if (zipFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						if (Environment.getExternalStorageDirectory().getUsableSpace() < totalSize) {
							Toasts.showResToastDuration(ctx, R.string.kakao_send_error_no_space_for_archive, Toast.LENGTH_SHORT);
							return;
						}
					}

					Toasts.showResToastDuration(ctx, R.string.kakao_send_start_zip, Toast.LENGTH_SHORT);

					// ZipThread is an inner class of KakaoShareHelper, so it is created through
					// outer.
					outer.new ZipThread(new ZipTask(this, zipFile, srcFiles)).start();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		class ZipTask implements Runnable {
			final SendConfirmListener sendConfirmListener;
			final File zipFile;
			final ArrayList srcFiles;

			ZipTask(SendConfirmListener sendConfirmListener, File zipFile, ArrayList srcFiles) {
				this.sendConfirmListener = sendConfirmListener;
				this.zipFile = zipFile;
				this.srcFiles = srcFiles;
			}

			@Override
			public void run() {
				try {
					// Checked again because the Activity may have finished between the click and
					// the start of this thread.
					if (sendConfirmListener.outer.isActivityFinishing(sendConfirmListener.ctx))
						return;

					ZipFile arch = new ZipFile(zipFile.getAbsolutePath());
					ZipParameters zp = new ZipParameters();
					zp.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
					zp.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

					arch.addFiles(srcFiles, zp);

					// Completion is posted only for an archive that exists and is not empty;
					// otherwise nothing further happens.
					if (zipFile.exists() && zipFile.length() > 0L) {
						ImageViewerApp.instance.mainHandler.post(new ZipCompleteNotifier(this));
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
					// A partly written archive is deleted. The toast text falls back to toString
					// when the exception has no message.
					if (zipFile.exists())
						zipFile.delete();
					final String msg = e.getMessage() != null ? e.getMessage() : e.toString();
					// The toast is posted to the main handler because this code runs on the zip
					// thread.
					ImageViewerApp.instance.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!sendConfirmListener.outer.isActivityFinishing(sendConfirmListener.ctx))
								Toast.makeText(sendConfirmListener.ctx, msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			class ZipCompleteNotifier implements Runnable {
				final ZipTask zipTask;

				ZipCompleteNotifier(ZipTask zipTask) {
					this.zipTask = zipTask;
				}

				@Override
				public void run() {
					// Skips the toast and the share if the Activity finished while zipping.
					if (zipTask.sendConfirmListener.outer.isActivityFinishing(zipTask.sendConfirmListener.ctx))
						return;

					try {
						Toasts.showResToastDuration(zipTask.sendConfirmListener.ctx, R.string.kakao_send_completed_zip, Toast.LENGTH_SHORT);
						// Any exception from starting the share is caught and logged below.
						zipTask.sendConfirmListener.outer.shareZipFile(zipTask.sendConfirmListener.ctx, zipTask.zipFile);
					} catch (Exception e) {
						AppLog.logThrowable(e);

					}
				}
			}
		}
	}

}
