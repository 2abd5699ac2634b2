/*
 * Shows a progress dialog that extracts one archive file into an output folder on a background
 * task, with a per-file bar and an overall bar. prepareAndShow checks on an io thread whether
 * UnZipServiceHelper reports its service available and whether the folder is writable. It then, on
 * the main thread, either shows a toast or builds the dialog, whose onCreate starts ExtractTask.
 * ExtractTask.runExtraction picks an extractor from archiveType, the password and what it learns
 * about the archive; the extractors feed shared counters into reportProgress, which
 * updateProgressUI draws. When a run stops for a password, finishTask prompts and starts a fresh
 * ExtractTask that relies on dialog fields such as archiveType, password, passwordRequired,
 * splitZipDetected and rarPasswordRetry keeping their values. The caller's ResultCallback receives
 * true from the open button, false from the cancel button and null when the dialog is cancelled.
 */
package org.test.flashtest.browser.dialog;

import streamarchive.ArchiveEntry;
import streamarchive.ArchiveStreamReader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import archivesize.ArchiveSizeReader;

import ziparchive.ArchiveHelper;

import org.apache.tools.bzip2.CBZip2InputStream;

import callback.ResultCallback;

import app.settings.AppPaths;
import app.settings.AppPrefs;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnEgg;
import decorder.scapDec.UnRar;

import app.dialog.DialogHelper;

import app.archive.extract.ArchiveExtractor;
import app.archive.extract.ExtractListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import mediadb.MediaScanUtil;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.serviceback.UnZipServiceHelper;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.zip.org.apache.tools.tar.SizeLimiterInputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.test.flashtest.zip.org.apache.tools.zip.DateTimeFolder;
import org.apache.tools.zip.ZipEncoding;
import org.apache.tools.zip.ZipEncodingHelper;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.test.flashtest.zip.org.apache.tools.zip.password.PasswordZipEntry;
import org.test.flashtest.zip.org.apache.tools.zip.password.PasswordZipFile;
import org.test.flashtest.zip.org.apache.tools.zip.password.ZipPasswordException;
import org.test.flashtest.zip.seven.ISevenNotify;

import app.bitmapcache.ViewerSettings;

import io.reactivex.rxjava3.core.Single;

import app.result.ServiceState;

import app.file.ExternalStorage;

import app.archive.LegacyZipExtractor;
import app.archive.RarExtractor;
import app.archive.SevenZipExtractor;
import app.archive.SevenZipSimpleExtractor;
import app.archive.ThreadedZipExtractor;
import app.archive.ThreadedZipFileExtractor;
import app.archive.ZipExtractor;

import app.zip.EncryptedZipArchive;

import net.lingala.zip4j.io.ZipInputStream;

import app.zip.model.ZipEntryHeader;


import ziputil.FileAttributes;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Holds the archive, output folder, type, encoding and password as fields that the inner
 * ExtractTask reads and sometimes rewrites (archiveType, archiveFile, password), so a retry after
 * a password prompt continues from what the earlier run found. For dialogs built by
 * prepareAndShow, back presses and outside touches are disabled, so onCancel runs only when code
 * calls cancel().
 */
public class UnZipProgressDialogEx extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private TextView titleText = null;
	private TextView infoText1 = null;
	private ProgressBar progressBar1 = null;
	private TextView infoText2 = null;
	private ProgressBar progressBar2 = null;
	private Button openButton = null;
	private Button cancelButton = null;
	private CheckBox startScanCheckBox = null;

	/**
	 * Read by every extraction loop and native callback as the stop signal. It is set true at the
	 * start of runExtraction and false by the buttons, onCancel and finishTask; stopTask does not
	 * clear it, so those callers clear it right after calling stopTask.
	 */
	private boolean taskRunning = false;
	private ExtractTask extractTask = null;
	private Context context;
	/**
	 * Set by the catch blocks of runExtraction and cleared only when a run completes; finishTask
	 * treats true as failure and cancels the dialog.
	 */
	private boolean failed = false;

	/**
	 * Text of the failure toast; finishTask substitutes the generic extract error when it is
	 * empty.
	 */
	private String errorMessage = "";
	/**
	 * Charset for entry names supplied by the caller; runExtraction turns an empty value into
	 * UTF-8 before any extractor reads it, and type 35 forces UTF-8.
	 */
	private String encoding = "";
	/**
	 * Empty until the user enters one in the prompt from finishTask. Several extractors reset it
	 * to empty when they find the archive needs a password, which makes finishTask prompt again.
	 */
	private String password = "";
	/**
	 * Set by the extractors and checkEncrypted when the archive needs a password. Together with an
	 * empty password it makes finishTask show the prompt instead of the done state, and on the
	 * next run it steers the branch for types 82, 92 and 128.
	 */
	private boolean passwordRequired = false;
	/**
	 * Set once a sibling .z01 volume is confirmed by EncryptedZipArchive.isSplitArchive; later
	 * runs for the same dialog then go straight to the zipProcessor path.
	 */
	private boolean splitZipDetected = false;
	/**
	 * True only after a run finished without failure or password prompt; it gates the media scan
	 * in onClick.
	 */
	private boolean extractionDone = false;
	/**
	 * Result of the check after extraction that every entry's target path exists; finishTask shows
	 * a notice when it is true.
	 */
	private boolean someFilesMissing = false;
	private File archiveFile;
	private File outputDir;
	/**
	 * Numeric archive kind chosen by the caller that selects the branch in runExtraction. Several
	 * paths overwrite it with 87, so later cancels, password retries and error mapping treat the
	 * run as the 87 path.
	 */
	private int archiveType;

	/**
	 * Kept across runs so the archive opened before a password prompt is reused by the retry;
	 * onCancel and onStop close it and set it to null.
	 */
	private EncryptedZipArchive zipProcessor;
	
	/**
	 * Invoked at most once: each caller sets it to null right after run, so a later cancel or
	 * button press cannot report a second result.
	 */
	private ResultCallback resultCallback;

	/**
	 * Created once by acquireWakeLock and released by releaseWakeLock; null means no lock is held.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Set when the quick-failure fallback in extractRarWith7z switched to extractRar. Afterwards
	 * password retries go to extractRar with rarFlags, and stopTask also cancels UnRar.
	 */
	private boolean rarPasswordRetry = false;
	/**
	 * Filled from extractRar's onTotalFileCnt and passed back as the extract mode when that
	 * extractor is retried with a password.
	 */
	private int rarFlags = 0;

	/**
	 * Registers itself as cancel listener, so a cancel() call from finishTask or the password
	 * prompt runs onCancel and reports null to the callback. The archive fields are filled in by
	 * prepareAndShow before show().
	 */
	public UnZipProgressDialogEx(Context context) {
		super(context);
		setOnCancelListener(this);

		this.context = context;
		this.passwordRequired = false;
		this.splitZipDetected = false;
	}

	/**
	 * Reads the entry list with ArchiveExtractor and reports whether it is encrypted; a list that
	 * cannot be read counts as not encrypted. The result is also stored in passwordRequired, so
	 * finishTask prompts when runExtraction returns with completed false.
	 */
	private boolean checkEncrypted() {
		boolean encrypted = false;
		ArchiveExtractor totalExtractor = new ArchiveExtractor();
		if (totalExtractor.readList(archiveFile)) {
			encrypted = totalExtractor.isEncrypted();
		}
		totalExtractor.reset();

		this.passwordRequired = encrypted;
		return encrypted;
	}

	/**
	 * Entry point for callers. The readiness check touches storage and service state, so it runs
	 * on an io thread, and the dialog is built on the main thread where Android requires views to
	 * be created; a failing Single goes to showErrorToast and nothing is shown.
	 */
	public static void prepareAndShow(
	        Context context,
	        String title,
	        File archiveFile,
	        File outputDir,
	        int archiveType,
	        String encoding,
	        boolean openWhenDone,
	        ResultCallback callback) {

	    Single.fromCallable(() -> checkExtractReadiness(context, outputDir))
	            .subscribeOn(Schedulers.io())
	            .observeOn(AndroidSchedulers.mainThread())
	            .subscribe(
	                    result -> showDialogForReadiness(
	                            context,
	                            callback,
	                            archiveFile,
	                            outputDir,
	                            archiveType,
	                            encoding,
	                            openWhenDone,
	                            title,
	                            result
	                    ),
	                    error -> showErrorToast(context, error)
	            );
	}

	/**
	 * The service check comes first, so a running service is reported even when the folder is also
	 * not writable.
	 */
	private static ServiceState checkExtractReadiness(Context context, File outputDir) throws Exception {
	    if (UnZipServiceHelper.isServiceAvailable()) {
	        return ServiceState.SERVICE_WORKING;
	    }

	    if (!FileUtils.canWriteToDirectory(context, outputDir)) {
	        return ServiceState.NOT_WRITABLE;
	    }

	    return ServiceState.READY;
	}

	private static void showDialogForReadiness(
	        Context context,
	        ResultCallback callback,
	        File archiveFile,
	        File outputDir,
	        int archiveType,
	        String encoding,
	        boolean openWhenDone,
	        String title,
	        ServiceState state) {

	    // Only READY builds the dialog; the other two states show a toast and the callback is
	    // never invoked.
	    switch (state) {
	        case SERVICE_WORKING:
	            Toasts.showToastDuration(
	                    context,
	                    context.getString(R.string.msg_doing_archive_work_do_it_again_afterward),
	                    Toast.LENGTH_LONG
	            );
	            break;

	        case NOT_WRITABLE:
	            Toasts.showResToastDuration(
	                    context,
	                    R.string.lollipop_file_write_permission_error,
	                    Toast.LENGTH_SHORT
	            );
	            break;

	        case READY:
	            UnZipProgressDialogEx dialog = new UnZipProgressDialogEx(context);
	            // Not cancelable by back or outside touch, so the task can only be stopped through
	            // the buttons or code that calls cancel().
	            dialog.setCanceledOnTouchOutside(false);
	            dialog.setCancelable(false);

	            dialog.resultCallback = callback;

	            // All fields must be set before show(): the first show() runs onCreate, which
	            // reads archiveFile and outputDir and starts the task at once.
	            dialog.archiveFile = archiveFile;
	            dialog.outputDir = outputDir;
	            dialog.archiveType = archiveType;
	            dialog.encoding = encoding;
	            dialog.openWhenDone = openWhenDone;
	            dialog.setTitle(title);

	            // When show() throws, the error is logged, its message is toasted if it has one,
	            // and the callback is not called.
	            try {
	                dialog.show();
	            } catch (Exception e) {
	                AppLog.logThrowable(e);
	                String message = e.getMessage();
	                if (message != null) {
	                    Toasts.showToastDuration(context, message, Toast.LENGTH_SHORT);
	                }
	            }
	            break;
	    }
	}

	private static void showErrorToast(Context context, Throwable error) {
	    AppLog.logThrowable(error);

	    String message = error.getMessage();
	    if (message != null) {
	        Toasts.showToastDuration(context, message, Toast.LENGTH_SHORT);
	    }
	}


	/**
	 * Called from onStop and from finishTask after a successful run; nulling the field lets
	 * acquireWakeLock create a new lock later.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/***************************************************************************
	 * 절전 방지
	 **************************************************************************/
	public final String wakeLockTag = "zipper:UnZipProgressDialogEx";
	/**
	 * Always true in the code shown, so the partial lock is used: the CPU keeps running for the
	 * extraction while the screen may turn off.
	 */
	private boolean usePartialWakeLock = true;

	/**
	 * Creates the lock once per dialog and acquires it from onCreate. With reference counting off,
	 * one release() frees the lock however many acquire() calls came before, so onStop and
	 * finishTask need not match calls. The acquire has no timeout, so the lock is held until one
	 * of those releases.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (usePartialWakeLock) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			} else {
				wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
			}
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	private boolean cancelled = false;
	/**
	 * Set from prepareAndShow; when true, finishTask clicks the open button itself after a
	 * successful run.
	 */
	private boolean openWhenDone = false;

	/**
	 * Runs for every cancel() call: on a failed run, on an empty password answer and when a caller
	 * cancels. It stops a running task, closes the zip processor and reports null to the callback.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		this.cancelled = true;

		// do some work to stop the actions
		if (taskRunning) {
			if (extractTask != null) {
				extractTask.stopTask();
			}
			taskRunning = false;
		}

		if (zipProcessor != null) {
			zipProcessor.close();
			zipProcessor = null;
		}

		if (resultCallback != null) {
			resultCallback.run(null);
			resultCallback = null;
		}
	}

	@Override
	public void onClick(View v) {
		// The open button is enabled only after a successful run. The media scan here is skipped
		// when openWhenDone is set, that is when finishTask clicked the button itself.
		if (openButton == v) {
			if (!openWhenDone && extractionDone && ViewerSettings.getInstance().mediaScanAfterExtract) {
				MediaScanUtil.scanFolder(context, outputDir);
			}
			
			if (resultCallback != null) {
				resultCallback.run(true);
				resultCallback = null;
			}
			
			try {
				if (isShowing()) {
					dismiss();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		} else if (cancelButton == v) {
			// cancel task
			if (taskRunning) {
				// A click during a run stops the task. After a successful run this button reads
				// Close and only dismisses, still running the media scan when the setting is on.
				if (extractTask != null) {
					extractTask.stopTask();
				}
				taskRunning = false;
			}

			if (extractionDone && ViewerSettings.getInstance().mediaScanAfterExtract) {
				MediaScanUtil.scanFolder(context, outputDir);
			}
			
			if (resultCallback != null) {
				resultCallback.run(false);
				resultCallback = null;
			}
			
			try {
				if (isShowing()) {
					dismiss();
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		} else if (startScanCheckBox == v) {
			try {
				ViewerSettings.getInstance().mediaScanAfterExtract = startScanCheckBox.isChecked();
				AppPrefs.putBooleanPref(context, "pref_start_media_scan_extracted", ViewerSettings.getInstance().mediaScanAfterExtract);
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * Builds the view and starts extraction right away, so the fields set by prepareAndShow must
	 * already be there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestFeature must come before the content view is set or Android throws; the left icon
		// drawable is set once the feature exists.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd_progressbar_dialog);

		// DialogHelper picks the icon by the index passed; light themes get a different one.
		int iconId = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(getContext()))
			iconId = DialogHelper.getInfoIcon(2);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);

		applyMaxWidth();
		
		// The wake lock is taken before the task starts so the device does not sleep in the middle
		// of an extraction; it is released in onStop or after a successful run.
		acquireWakeLock();

		titleText = (TextView) findViewById(R.id.progressTitle);
		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);
		startScanCheckBox = (CheckBox) findViewById(R.id.startScanningChkbx);

		openButton = (Button) findViewById(R.id.openBtn);
		openButton.setOnClickListener(this);
		openButton.setEnabled(false);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(this);

		// Both bars work in percent; updateProgressUI converts byte and entry counts to 0 to 100
		// before setting them.
		progressBar1.setMax(100);
		progressBar2.setMax(100);

		titleText.setText(R.string.msg_read_archive_header);

		startScanCheckBox.setVisibility(View.VISIBLE);
		startScanCheckBox.setText(R.string.msg_start_media_scanner_when_extracted);
		startScanCheckBox.setChecked(ViewerSettings.getInstance().mediaScanAfterExtract);
		startScanCheckBox.setOnClickListener(this);

		this.extractionDone = false;
		// A fresh task with its own counters and buffers; finishTask creates another one after
		// each password answer.
		extractTask = new ExtractTask(context);
		extractTask.startTask(new File[] { archiveFile, outputDir });
	}

	/**
	 * Dialog.onStop runs when the dialog is dismissed or cancelled, so the wake lock and the zip
	 * processor are released on every way out.
	 */
	@Override
	protected void onStop() {
		releaseWakeLock();
		super.onStop();

		this.cancelled = true;

		if (zipProcessor != null) {
			zipProcessor.close();
			zipProcessor = null;
		}
	}

	/**
	 * Tags a progress report. reportProgress drops FILE_START and FILE_UPDATE reports that come
	 * within 500 ms of the last published one, while START, FILE_END and COMPLETE always publish;
	 * the stage is not passed on to the UI.
	 */
	enum ExtractStage { START, FILE_START, FILE_UPDATE, FILE_END, COMPLETE }
	/**
	 * Time of the last published report. It lives on the dialog, so a new task after a password
	 * prompt shares the throttle window with the old one.
	 */
	private long lastProgressTime;

	/**
	 * Runs runExtraction through CommonTask's doInBackground and routes results and progress to
	 * finishTask and updateProgressUI. Its counters currentSize, bytesDone, totalCount and
	 * entriesDone are written by the worker and by native extractor callbacks and passed in that
	 * order to each progress report.
	 */
	private class ExtractTask extends CommonTask {
		private Context context;

		ArchiveHelper helper = null;
		/**
		 * Default sizes; the constructor replaces them before onPreExecute allocates the buffers.
		 */
		private int bufferSize = 1024 * 20;
		private int bufferSize2 = 1024 * 20;
		/**
		 * buffer receives data read from each entry stream; buffer2 is handed to PasswordZipFile
		 * and EncryptedZipArchive when they open an entry stream. Both are dropped when the task
		 * ends.
		 */
		private byte[] buffer = null;
		private byte[] buffer2 = null;
		/**
		 * Maps an entry name as the zip library reports it to the name decoded from raw bytes with
		 * the chosen charset. Filled by extractZip and extractZipChecking, read by extractZipEntry
		 * and verifyZipEntries, and cleared when runExtraction ends.
		 */
		private HashMap nameMap;
		private ByteArrayOutputStream byteBuffer;
		/**
		 * Cache of the shortened entry name; updateProgressUI recomputes it only when currentName
		 * holds a different String object.
		 */
		private String lastDisplayName;
		private String displayName;
		/**
		 * Charset used for names on the current path; it starts null and is set by the zip, stream
		 * and tar extractors.
		 */
		private String archiveEncoding = null;
		/**
		 * currentSize and bytesDone describe the current entry, totalCount and entriesDone the
		 * whole archive. Native paths set currentSize to 100, so their onProgress value is used
		 * directly as a percent.
		 */
		private long totalCount;
		private long entriesDone;
		private long bytesDone;
		private long currentSize;
		/**
		 * Entry shown on the first line; currentFileName is the archive name shown on the second
		 * line.
		 */
		private String currentName;
		private String currentFileName;
		private boolean pending = true;
		/**
		 * Makes stopTask run only once and makes updateProgressUI ignore reports that arrive after
		 * the stop.
		 */
		private boolean stopped = false;// thread의 종료를 확인할때 사용
		private String shownFileName;
		private String shownDisplayName;

		/**
		 * Chooses buffer sizes from free memory: above 50 MB both buffers are 63535 bytes,
		 * otherwise 4 KB each.
		 */
		public ExtractTask(Context context) {
			this.context = context;
			byteBuffer = new ByteArrayOutputStream();

			nameMap = new HashMap();
			if (SystemUtils.getAvailableMemoryMb(context) > 50) {
				bufferSize = 63535;
				bufferSize2 = 63535;
			} else {
				bufferSize = 1024 * 4;
				bufferSize2 = 1024 * 4;
			}
		}

		/**
		 * Used when the user has already entered a password. A first pass counts the entries and
		 * looks for the UTF-8 name flag and any encrypted entry; when nothing is encrypted the
		 * work goes to extractZip, whose false result is thrown here. Otherwise the file is
		 * reopened with the caller's charset unless names are UTF-8, and every entry is extracted
		 * with the password.
		 */
		private void extractZipWithPassword() throws IOException {
			if (!taskRunning)
				return;

			currentFileName = archiveFile.getName();

			PasswordZipFile zipFile = new PasswordZipFile(archiveFile);
			Enumeration entries;
			boolean utf8Encoding = false;
			boolean encrypted = false;
			int count = 0;
			entries = zipFile.getEntries();
			while (entries.hasMoreElements() && taskRunning) {
				PasswordZipEntry zipArchiveEntry = (PasswordZipEntry) entries.nextElement();
				// One flagged entry is enough to treat all names as UTF-8, and one encrypted entry
				// to treat the archive as encrypted.
				if (!utf8Encoding) {
					// general purpose bit 11: names are UTF-8
					if ((zipArchiveEntry.getGeneralPurposeFlag() & (1 << 11)) != 0) {
						utf8Encoding = true;
					}
				}
				if (!encrypted) {
					encrypted = zipArchiveEntry.isEncrypted();
				}
				count++;
			}
			// Also reached after a stop during the first pass; extractZip then returns at once
			// because taskRunning is false.
			if (!encrypted || !taskRunning) {
				// nothing encrypted: use the plain zip extraction
				zipFile.close();
				if (!extractZip()) {
					throw new IOException(context.getString(R.string.error_extract_file));
				}
				return;
			}

			List dirList = new ArrayList();
			try {
				// Without the UTF-8 flag the names are decoded with the caller's encoding, so the
				// file is reopened with that encoding.
				if (!utf8Encoding) {
					zipFile.close();
					archiveEncoding = encoding;
					zipFile = new PasswordZipFile(archiveFile, archiveEncoding);
				}
				zipFile.setPassword(password, archiveEncoding);

				// count comes from the first pass; the second pass publishes entry numbers against
				// it.
				this.totalCount = count;
				this.entriesDone = 0;

				Enumeration e = zipFile.getEntries();
				while (e.hasMoreElements() && taskRunning) {
					this.entriesDone++;
					this.bytesDone = 0;
					this.currentSize = 0;
					PasswordZipEntry ze = (PasswordZipEntry) e.nextElement();
					extractPasswordZipEntry(zipFile, ze, dirList);
				}

				if (taskRunning) {
					// verify files
					boolean verified = verifyEntries(count, zipFile.getEntries());
					// someFilesMissing is set on each finished pass, so a result from an earlier
					// run does not carry over.
					if (!verified) {
						someFilesMissing = true;
					} else {
						someFilesMissing = false;
					}

					// apply date/time to extracted folders
					if (taskRunning && dirList.size() > 0) {
						// Folder times are restored only after all files are written, because
						// writing a file into a folder changes that folder's modification time.
						// The DateTimeFolder entries are sorted by their own ordering first.
						Collections.sort(dirList);
						Iterator it = dirList.iterator();
						while (it.hasNext()) {
							DateTimeFolder dtf = (DateTimeFolder) it.next();
							dtf.restoreTime();
						}
					}
				}
			} finally {
				// The finally closes whichever PasswordZipFile is current, including the reopened
				// one.
				zipFile.close();
				dirList.clear();
			}
		}
		
		private long getEntrySize(ZipEntryHeader header) {
			return header.getUncompressedSize();
		}

		/**
		 * Closes the output before the input; extractZipProcessor uses it after each file and on
		 * failure.
		 */
		private void closeStreams(ZipInputStream is, OutputStream os) throws IOException {
			if (os != null)
				os.close();
			if (is != null)
				is.close();
		}

		private void doNothing() {
		}

		/**
		 * Rejects any target whose canonical path is neither the output folder nor inside it.
		 * Canonical paths resolve '..' first: with outputDir /sdcard/out, the name '../x' gives
		 * /sdcard/x and is refused. The separator added to the prefix keeps /sdcard/out2/a from
		 * passing as inside /sdcard/out.
		 */
		private void checkInsideOutputDir(File target) throws IOException {
			String basePath = outputDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
				throw new IOException(context.getString(R.string.error_extract_file));
			}
		}

		/**
		 * Writes one entry of a ZipFile opened by extractZip or extractZipChecking. The name comes
		 * from nameMap when present, and a decoded name ending in '/' is handled as a folder even
		 * if the entry does not say so.
		 */
		private void extractZipEntry(ZipFile dataFile, ZipEntry entry, List dirList) throws IOException {
			String fileName = entry.getName();
			boolean isDirectory = false;
			if (nameMap.containsKey(fileName)) {
				fileName = (String) nameMap.get(fileName);
				if (fileName.endsWith("/")) {
					isDirectory = true;
				}
			}

			this.currentName = fileName;
			reportProgress(ExtractStage.FILE_START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			// The path is outputDir joined with '/' and the entry name; checkInsideOutputDir runs
			// before anything is created.
			File targetFile = new File(outputDir + "/" + fileName);
			checkInsideOutputDir(targetFile);
			AppLog.logDebug("Zipper", "unCompressFile:" + targetFile);

			if (entry.isDirectory() || isDirectory) {
				if (!FileUtils.createDirectory(context, targetFile.getParentFile(), targetFile.getName())) {
					throw new IOException(context.getString(R.string.error_extract_file));
				}

				// 파일을 먼저 추출하고 상위 폴더에 적용하도록 나중에 사용할 수 있게  폴더 정보 기억하기
				if (dirList.size() < DateTimeFolder.MAX_FOLDERS) dirList.add(new DateTimeFolder(dirList.size(), entry.getTime(), targetFile));
			} else {
				// Only the immediate parent is created: createDirectory gets the grandparent and
				// the parent's name, and a failure aborts the whole archive with an IOException.
				if (!targetFile.getParentFile().exists()) {
					if (!FileUtils.createDirectory(context, targetFile.getParentFile().getParentFile(), targetFile.getParentFile().getName())) {
						throw new IOException(context.getString(R.string.error_extract_file));
					}

					// 파일을 먼저 추출하고 상위 폴더에 적용하도록 나중에 사용할 수 있게 폴더 정보 기억하기
					if (dirList.size() < DateTimeFolder.MAX_FOLDERS) dirList.add(new DateTimeFolder(dirList.size(), entry.getTime(), targetFile.getParentFile()));
				}

				// The entry's uncompressed size is the denominator of the per-file percentage; -1
				// for an unknown size leaves the per-file line empty.
				this.currentSize = entry.getSize();

				FileOutputStream fos = null;
				OutputStream os = null;
				// When the FileOutputStream cannot be opened, a path on the external SD card on
				// Lollipop or later gets its stream from ExternalStorage; if there is still none,
				// createSafeFile picks a new target under outputDir and that is opened instead.
				try {
					fos = new FileOutputStream(targetFile);
					os = fos;
				} catch(FileNotFoundException e) {
					AppLog.logThrowable(e);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
						try {
							os = ExternalStorage.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
						} catch (Exception e1) {
							AppLog.logThrowable(e1);
						}
					}

					if (os == null) {
						try {
							targetFile = FileUtils2.createSafeFile(fileName, outputDir, true);
							fos = new FileOutputStream(targetFile);
							os = fos;
						}catch(Exception ee){
							AppLog.logThrowable(ee);
						}
					}
				}
				
				InputStream is = null;
				try {
					is = dataFile.getInputStream(entry);
					// counter starts at the threshold, so the first chunk is reported at once;
					// after that a report goes out on every fourth chunk, for example chunks 1, 5
					// and 9, and reportProgress may still drop it inside 500 ms.
					int counter = 3;
					int reads;
					int threshold = 3;
					// Stops at end of stream or when taskRunning turns false; a stop leaves the
					// file as far as it was written.
					while ((reads = is.read(buffer)) > 0 && taskRunning) {
						os.write(buffer, 0, reads);

						this.bytesDone += reads;

						if (counter++ < threshold) {
							continue;
						}
						counter = 0;
						reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
					}
				} finally {
					if (is != null) {
						is.close();
					}
					if (os != null) {
						os.close();
					}
				}

				// An entry time of zero or less leaves the file with the time it got when written.
				try {
					if (entry.getTime() > 0) {
						targetFile.setLastModified(entry.getTime());
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

			// Setting both counters to 100 shows the entry at 100 percent; COMPLETE bypasses the
			// throttle, so each entry's end is published.
			this.bytesDone = 100;
			this.currentSize = 100;
			reportProgress(ExtractStage.COMPLETE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
		}

		/**
		 * Same flow as extractZipEntry for a PasswordZipFile: the folder test uses the raw name's
		 * trailing '/', nameMap is not consulted, and the entry stream is opened with buffer2
		 * while data is read through buffer.
		 */
		private void extractPasswordZipEntry(PasswordZipFile dataFile, PasswordZipEntry entry, List dirList) throws IOException {
			String fileName = entry.getName();
			boolean isDirectory = false;
			if (fileName.endsWith("/")) {
				isDirectory = true;
			}

			this.currentName = fileName;
			reportProgress(ExtractStage.FILE_START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			File targetFile = new File(outputDir + "/" + fileName);
			checkInsideOutputDir(targetFile);
			AppLog.logDebug("Zipper", "unCompressFile:" + targetFile);

			if (entry.isDirectory() || isDirectory) {
				if (!FileUtils.createDirectory(context, targetFile.getParentFile(), targetFile.getName())) {
					throw new IOException(context.getString(R.string.error_extract_file));
				}

				// 파일을 먼저 추출하고 상위 폴더에 적용하도록 나중에 사용할 수 있게  폴더 정보 기억하기
				if (dirList.size() < DateTimeFolder.MAX_FOLDERS) dirList.add(new DateTimeFolder(dirList.size(), entry.getTime(), targetFile));
			} else {
				if (!targetFile.getParentFile().exists()) {
                    if (!FileUtils.createDirectory(context, targetFile.getParentFile().getParentFile(), targetFile.getParentFile().getName())) {
                        throw new IOException(context.getString(R.string.error_extract_file));
                    }

                    // 파일을 먼저 추출하고 상위 폴더에 적용하도록 나중에 사용할 수 있게 폴더 정보 기억하기
                    if (dirList.size() < DateTimeFolder.MAX_FOLDERS)
                        dirList.add(new DateTimeFolder(dirList.size(), entry.getTime(), targetFile.getParentFile()));
                }

				this.currentSize = entry.getSize();

				FileOutputStream fos = null;
				OutputStream os = null;
				try {
					fos = new FileOutputStream(targetFile);
					os = fos;
				} catch(FileNotFoundException e) {
					AppLog.logThrowable(e);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
						try {
							os = ExternalStorage.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
						} catch (Exception e1) {
							AppLog.logThrowable(e1);
						}
					}

					if (os == null) {
						try {
							targetFile = FileUtils2.createSafeFile(fileName, outputDir, true);
							fos = new FileOutputStream(targetFile);
							os = fos;
						}catch(Exception ee){
							AppLog.logThrowable(ee);
						}
					}
				}
				
				InputStream is = null;
				try {
					is = dataFile.getInputStream(entry, this.buffer2 );
					int counter = 3;
					int reads;
					int threshold = 3;
					while ((reads = is.read(buffer)) > 0 && taskRunning) {
						os.write(buffer, 0, reads);

						this.bytesDone += reads;

						if (counter++ < threshold) {
							continue;
						}
						counter = 0;
						reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
					}
				} finally {
					if (is != null) {
						is.close();
					}
					if (os != null) {
						os.close();
					}
				}

				try {
					if (entry.getTime() > 0) {
						targetFile.setLastModified(entry.getTime());
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

			this.bytesDone = 100;
			this.currentSize = 100;
			// Ends with FILE_END, which like COMPLETE bypasses the throttle.
			reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
		}

		/**
		 * Counts entries whose target path, mapped through nameMap as in extractZipEntry, exists
		 * under outputDir. It returns false only when the task is still running and the count
		 * differs from the list size; the return in finally overrides the one in catch, so an
		 * exception before the count is reached also gives false, and a stopped task gives true.
		 * Null slots are skipped but still counted in expected.
		 */
		private boolean verifyZipEntries(List entryList) {
			int expected = entryList.size();
			int count = 0;

			try {
				for (int i = 0; i < entryList.size() && taskRunning; i++) {
					ZipEntry zipArchiveEntry = (ZipEntry) entryList.get(i);
					if (zipArchiveEntry == null) {
						continue;
					}

					String fileName = zipArchiveEntry.getName();
					if (nameMap.containsKey(fileName)) {
						fileName = (String) nameMap.get(fileName);
					}

					File targetFile = new File(outputDir + "/" + fileName);
					if (targetFile.exists()) {
						count++;
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} finally {
				if (taskRunning && expected != count) {
					return false;
				}
			}
			return true;
		}

		/***************************************************************************
		 * seven zip
		 **************************************************************************/
		private boolean ensureUn7ZipLoaded() {
			// The check runs once per ImageViewerApp instance. The first call sets nativeLibTried
			// and records any Exception or Error in nativeLibFailed, and later calls only read
			// that flag. Without an app instance the native path counts as usable.
			ImageViewerApp app = ImageViewerApp.instance;
			if (app == null) {
				return true;
			}

			if (!app.nativeLibTried) {
				app.nativeLibTried = true;
				try {
					int rv = Un7Zip.RESULT_KSUCCESS;
				} catch (Exception e) {
					// Failed to load library
					AppLog.logThrowable(e);
					ImageViewerApp.instance.nativeLibFailed = true;
					return false;
				} catch (Error e) {
					// Failed to load library
					AppLog.logThrowable(e);
					ImageViewerApp.instance.nativeLibFailed = true;
					return false;
				}
			} else {
				return app.nativeLibFailed == false;
			}

			return true;
		}

		/**
		 * Same check as verifyZipEntries for the ZipEntryHeader list of extractZipProcessor, using
		 * the header's file name without nameMap.
		 */
		private boolean verifyRarEntries(List entryList) {
			int expected = entryList.size();
			int count = 0;
			try {
				for (int i = 0; i < entryList.size() && taskRunning; i++) {
					ZipEntryHeader fileHeader = (ZipEntryHeader) entryList.get(i);
					if (fileHeader == null) {
						continue;
					}

					String fileName = fileHeader.getFileName();

					File targetFile = new File(outputDir + "/" + fileName);
					if (targetFile.exists()) {
						count++;
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} finally {
				if (taskRunning && expected != count) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Same check for a PasswordZipFile, comparing against the count from the first pass of
		 * extractZipWithPassword instead of a list size.
		 */
		private boolean verifyEntries(int expected, Enumeration entries) {
			int count = 0;

			try {
				while (entries.hasMoreElements() && taskRunning) {
					PasswordZipEntry zipArchiveEntry = (PasswordZipEntry) entries.nextElement();

					String fileName = zipArchiveEntry.getName();

					File targetFile = new File(outputDir + "/" + fileName);
					if (targetFile.exists()) {
						count++;
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} finally {
				if (taskRunning && expected != count) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Worked example: a FILE_UPDATE at 1,000 ms after a publish at 700 ms is dropped, one at
		 * 1,250 ms is published and moves the mark. The values are the counters at call time, in
		 * the order currentSize, bytesDone, totalCount, entriesDone.
		 */
		private void reportProgress(ExtractStage stage, Long... progresses) {
			// 너무 자주 업데이트를 하는 것을 방지하기 위해서 추가
			if ((ExtractStage.FILE_UPDATE==stage || ExtractStage.FILE_START==stage) && (System.currentTimeMillis() - lastProgressTime < 500)) {
				return;
			} else {
				lastProgressTime = System.currentTimeMillis();
				publishProgress(progresses);
			}
		}

		/**
		 * Drives the native SevenZipExtractor. The Un7Zip listener is static, so it is cleared
		 * before this task's listener is added and cleared again, with cancelTask, in finally.
		 * Returns true when done, when a password is needed (passwordRequired set) and, after
		 * logging, when an Exception is thrown; false on a failing result code or an archive
		 * setArchive rejects.
		 */
		private boolean extract7zArchive(final String password) {
			if (!taskRunning) {
				return true;
			}
			currentFileName = archiveFile.getName();

			reportProgress(ExtractStage.START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			final SevenZipExtractor extractor = new SevenZipExtractor();
			extractor.outputDir = outputDir.getAbsolutePath();

			try {
				if (extractor.setArchive(archiveFile)) {
					extractor.password = password;

					this.entriesDone = 0;
					this.totalCount = 0;
					Un7Zip.clearListener();
					// Each callback also checks taskRunning and cancels the native job, which is
					// how the cancel button reaches the native extraction.
					Un7Zip.addListener(new ISevenNotify() {
						long lastValue=0;
						final int threshold=300;
						@Override
						public void onFileInfoList(String path[]) {
						}

						@Override
						public void onFileStart(String fileName) {
							// Each file counts as one entry and its progress arrives in percent,
							// so currentSize is fixed at 100.
							entriesDone++;
							bytesDone = 0;
							currentSize = 100;
							currentName = fileName;
							reportProgress(ExtractStage.FILE_START, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onFileEnd(String fileName) {
							bytesDone = currentSize;

							reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onTotalFileCnt(int mTotal) {
							// The native total sizes the overall bar and is stored in
							// extractor.reserved.
							extractor.reserved = mTotal;
							totalCount = mTotal;
							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onProgress(int value) {
							// Equal values are skipped, so repeated callbacks for the same percent
							// do not reach reportProgress.
							if(bytesDone!=value){
								bytesDone = value;
								reportProgress(ExtractStage.FILE_UPDATE, currentSize, bytesDone, totalCount, entriesDone);
							}
							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}
					});
					// Without a password, the password error result is not a failure: the method
					// returns true, passwordRequired makes finishTask ask for one, and the retry
					// passes it here.
					if(TextUtils.isEmpty(extractor.password)){
						int res = extractor.extract();
						// 20: the archive needs a password
						if (Un7Zip.RESULT_KNOPASSWORD_ERROR == res) {
							AppLog.logDebug("Zipper", "Enter Password:");
							extractor.setCancelled(true);
							passwordRequired = true;
							return true;
						} else if (res == 0) {
							currentSize = 100;
							bytesDone = 100;
							// entriesDone is set to the native total so the overall line reads n/n
							// at the end.
							entriesDone=this.totalCount;
							reportProgress(ExtractStage.COMPLETE, currentSize, bytesDone, totalCount, entriesDone);
						} else {
							return false;
						}	
					}else{
						if(0 == extractor.extract()){
							currentSize = 100;
							bytesDone = 100;
							entriesDone=this.totalCount;
							reportProgress(ExtractStage.COMPLETE, currentSize, bytesDone, totalCount, entriesDone);
						}else{
							AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
							return false;	
						}
					}
				} else {
					AppLog.logDebug("Zipper", "7Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				// An exception is logged and reported as success, so runExtraction does not throw
				// its generic error for it.
				return true;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Same flow as extract7zArchive through LegacyZipExtractor, with the entry-name charset
		 * also passed to the extractor.
		 */
		private boolean extractZipWith7z(final String charsetName, final String password) {
			if (!taskRunning) {
				return true;
			}
			currentFileName = archiveFile.getName();

			reportProgress(ExtractStage.START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			final LegacyZipExtractor extractor = new LegacyZipExtractor();

			extractor.outputDir = outputDir.getAbsolutePath();
			try {
				if (extractor.setArchive(archiveFile)) {
					extractor.password = password;
					extractor.charset = charsetName;
					
					this.entriesDone = 0;
					this.totalCount = 0;
					Un7Zip.clearListener();
					Un7Zip.addListener(new ISevenNotify() {
						long lastValue=0;
						final int threshold=300;
						@Override
						public void onFileInfoList(String path[]) {
						}

						@Override
						public void onFileStart(String fileName) {
							// Callbacks with an empty name are ignored and do not advance
							// entriesDone.
							if (fileName == null || fileName.length() == 0) {
								return;
							}

							entriesDone++;
							bytesDone = 0;
							currentSize = 100;
							currentName = fileName;
							reportProgress(ExtractStage.FILE_START, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onFileEnd(String fileName) {
							bytesDone = currentSize;

							reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onTotalFileCnt(int mTotal) {
							extractor.reserved = mTotal;
							totalCount = mTotal;
						}

						@Override
						public void onProgress(int value) {
							if(bytesDone!=value){
								bytesDone = value;
								reportProgress(ExtractStage.FILE_UPDATE, currentSize, bytesDone, totalCount, entriesDone);
							}
							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}
					});
					if(TextUtils.isEmpty(extractor.password)){
						int res = extractor.extract();

						// 20: the archive needs a password
						if (Un7Zip.RESULT_KNOPASSWORD_ERROR == res) {
							AppLog.logDebug("Zipper", "Enter Password:");
							
							extractor.setStopped(true);
							passwordRequired = true;
							return true;
						} else if (res == 0) {
							currentSize = 100;
							bytesDone = 100;
							entriesDone=this.totalCount;
							reportProgress(ExtractStage.COMPLETE, currentSize, bytesDone, totalCount, entriesDone);
						} else {
							return false;
						}
					}else{
						if(0 == extractor.extract()){
							currentSize = 100;
							bytesDone = 100;
							entriesDone=this.totalCount;
							reportProgress(ExtractStage.COMPLETE, currentSize, bytesDone, totalCount, entriesDone);
						}else{
							AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
							return false;
						}
					}
				} else {
					AppLog.logDebug("Zipper", "Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/***************************************************************************
		 * egg, alz
		 **************************************************************************/
		private boolean extractAlzEgg(final String password, final int[] error) {
			if (!taskRunning) {
				return true;
			}
			currentFileName = archiveFile.getName();

			reportProgress(ExtractStage.START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			final ArchiveExtractor totalExtractor = new ArchiveExtractor();
			totalExtractor.destDir = outputDir.getAbsolutePath();

			try {
				if (totalExtractor.readList(archiveFile)) {
					totalExtractor.password = password;

					if (totalExtractor.isEncrypted() && TextUtils.isEmpty(totalExtractor.password)) {
						AppLog.logDebug("Zipper", "Enter Password:");
						return true;
					}

					// The entry count from the list read gives the overall total before any
					// callback.
					this.totalCount = totalExtractor.entryCount;
					this.entriesDone = 0;

					UnEgg.clearListener();
					UnEgg.addListener(new ExtractListener() {
						@Override
						public void onEntry(String fileName) {
							entriesDone++;
							bytesDone = 0;
							currentSize = 100;
							currentName = fileName;
							reportProgress(ExtractStage.FILE_START, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								UnEgg.cancelTask();
							}
						}

						@Override
						public void onError(String fileName) {
							// An error on one entry is shown as that entry's end.
							bytesDone = currentSize;

							reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								UnEgg.cancelTask();
							}
						}

						@Override
						public void onProgress(int value) {
							bytesDone = value;
							reportProgress(ExtractStage.FILE_UPDATE, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								UnEgg.cancelTask();
							}
						}
					});

					// Success with an entry count of zero is treated as failure.
					if (totalExtractor.extract(error)) {
						this.entriesDone = this.totalCount;
						if (this.entriesDone != 0) {
							reportProgress(ExtractStage.COMPLETE, currentSize, bytesDone, totalCount, entriesDone);
						} else {
							AppLog.logDebug("Zipper", "Failed to Extract (Alz/Egg):");
							return false;
						}
					} else {
						// 19: wrong or missing password
						if (error[0] == 19) {
							// Clearing the password makes finishTask prompt again even after a
							// wrong one was given.
							passwordRequired = true;
							UnZipProgressDialogEx.this.password = "";
							return true;
						} else {
							AppLog.logDebug("Zipper", "Failed to Extract (Alz/Egg):");
							return false;
						}
					}
				} else {
					AppLog.logDebug("Zipper", "Alz/Egg \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} finally {
				try {
					UnEgg.clearListener();
					UnEgg.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Decompresses a single stream into one output file. The first two bytes must be 'B' and
		 * 'Z'; they are consumed here, so the decoder receives the stream just after them. The
		 * output name is the archive name without its last extension, for example notes.txt.bz2
		 * becomes notes.txt, made unique in outputDir.
		 */
		private void extractBz2() throws Exception {
			if (!taskRunning) {
				return;
			}

			archiveEncoding = encoding;

			currentFileName = archiveFile.getName();
			FileInputStream fis = new FileInputStream(archiveFile);
			int b = fis.read();
			int z = fis.read();
			if (b != 'B') {
				fis.close();
				throw new Exception("Invalid bz2 file");
			}
			if (z != 'Z') {
				fis.close();
				throw new Exception("Invalid bz2 file");
			}

			String extractedFileName = currentFileName;
			int lastDot = extractedFileName.lastIndexOf('.');
			// A dot that is the last character is kept: 'a.' stays 'a.'.
			if (lastDot >= 0 && lastDot < (extractedFileName.length() - 1)) {
				extractedFileName = extractedFileName.substring(0, lastDot);
			}

			extractedFileName = FileUtils2.makeUniqueNameWithSuffix(extractedFileName, "", outputDir);

			File destFile = new File(outputDir, extractedFileName);
			// If even the unique name exists, nothing is written and the method returns without an
			// error.
			if (destFile.exists()) {
				fis.close();
				return;
			}

			CBZip2InputStream is = new CBZip2InputStream(fis, true);

			// totalCount starts at 1 and both counters are incremented after the copy, so the line
			// reads 1/2 at FILE_END and 2/2 once entriesDone is set to totalCount at the end.
			this.totalCount = 1;
			this.entriesDone = 0;

			if (taskRunning) {
				FileOutputStream fos = null;
				OutputStream os = null;
				// Same output fallback as the entry writers, without the createSafeFile step.
				try {
					fos = new FileOutputStream(destFile);
					os = fos;
				} catch(FileNotFoundException e) {
					AppLog.logThrowable(e);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, destFile.getParentFile().getAbsolutePath())) {
						try {
							os = ExternalStorage.openOutputStream(context, destFile.getParentFile(), destFile.getName());
						} catch (Exception e1) {
							AppLog.logThrowable(e1);
						}
					}
				}

				int counter = 3;
				int reads;
				try {
					while ((reads = is.read(buffer)) != -1 && taskRunning) {
						os.write(buffer, 0, reads);

						this.bytesDone += reads;

						if (counter++ < 3) {
							continue;
						}
						counter = 0;
						reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
					}

					is.close();
				} finally {
					is.close();
					os.close();
				}

				this.entriesDone++;
				this.totalCount++;

				reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
			}

			this.entriesDone = this.totalCount;
			reportProgress(ExtractStage.COMPLETE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
		}

		/**
		 * Native extraction through ThreadedZipExtractor for type 91. Unlike the other native
		 * paths, entriesDone advances in onFileEnd, so a file counts only once it has finished;
		 * exceptions are logged and reported as success.
		 */
		private boolean extractZip7z() {
			if (!taskRunning) {
				return true;
			}
			currentFileName = archiveFile.getName();

			reportProgress(ExtractStage.START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			final ThreadedZipExtractor extractor = new ThreadedZipExtractor();
			extractor.outputDir = outputDir.getAbsolutePath();
			try {
				if (extractor.setArchive(archiveFile)) {
					this.entriesDone = 0;
					this.totalCount = 1;
					Un7Zip.clearListener();
					Un7Zip.addListener(new ISevenNotify() {
						@Override
						public void onFileInfoList(String path[]) {
						}

						@Override
						public void onFileStart(String fileName) {
							if (fileName == null || fileName.length() == 0) {
								return;
							}

							bytesDone = 0;
							currentSize = 100;
							currentName = fileName;
							reportProgress(ExtractStage.FILE_START, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onFileEnd(String fileName) {
							// The entry counter moves here rather than in onFileStart.
							entriesDone++;

							bytesDone = currentSize;
							reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onTotalFileCnt(int mTotal) {
							extractor.reserved = mTotal;
							totalCount = mTotal;
						}

						@Override
						public void onProgress(int value) {
							bytesDone = value;
							reportProgress(ExtractStage.FILE_UPDATE, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}
					});
					int res = extractor.extract();
					if (res == 0) {
						currentSize = 100;
						bytesDone = 100;
						entriesDone=this.totalCount;
						reportProgress(ExtractStage.COMPLETE, currentSize, bytesDone, totalCount, entriesDone);
						return true;
					}else{
						AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
						return false;
					}
				} else {
					AppLog.logDebug("Zipper", "Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Same naming and counting as extractBz2; GZIPInputStream reads and checks the gzip header
		 * itself, so no magic bytes are tested here. If the unique output name already exists the
		 * method returns without writing.
		 */
		private void extractGzip() throws IOException {
			if (!taskRunning) {
				return;
			}

			archiveEncoding = encoding;

			currentFileName = archiveFile.getName();
			String extractedFileName = currentFileName;
			int lastDot = extractedFileName.lastIndexOf('.');
			if (lastDot >= 0 && lastDot < (extractedFileName.length() - 1)) {
				extractedFileName = extractedFileName.substring(0, lastDot);
			}

			extractedFileName = FileUtils2.makeUniqueNameWithSuffix(extractedFileName, "", outputDir);

			File destFile = new File(outputDir, extractedFileName);
			if (destFile.exists()) {
				return;
			}

			GZIPInputStream is = new GZIPInputStream(new FileInputStream(archiveFile));

			this.totalCount = 1;
			this.entriesDone = 0;

			if (taskRunning) {
				FileOutputStream fos = null;
				OutputStream os = null;
				try {
					fos = new FileOutputStream(destFile);
					os = fos;
				} catch(FileNotFoundException e) {
					AppLog.logThrowable(e);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, destFile.getParentFile().getAbsolutePath())) {
						try {
							os = ExternalStorage.openOutputStream(context, destFile.getParentFile(), destFile.getName());
						} catch (Exception e1) {
							AppLog.logThrowable(e1);
						}
					}
				}

				int counter = 3;
				int reads;
				try {
					while ((reads = is.read(buffer)) != -1 && taskRunning) {
						os.write(buffer, 0, reads);

						this.bytesDone += reads;

						if (counter++ < 3) {
							continue;
						}
						counter = 0;
						reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
					}

					is.close();
				} finally {
					is.close();
					os.close();
				}

				this.entriesDone++;
				this.totalCount++;

				reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
			}

			this.entriesDone = this.totalCount;
			reportProgress(ExtractStage.COMPLETE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
		}

		/**
		 * ArchiveEntry.charset is a static field, so the encoding set here stays in effect after
		 * this call. totalCount comes from ArchiveSizeReader before any entry is read.
		 */
		private boolean extractCompressedStream() {
			if (!taskRunning) {
				return true;
			}

			// Counters are reset because this path reports real byte sizes per entry.
			this.entriesDone = 0;
			this.totalCount = 0;
			this.bytesDone = 0;
			this.currentSize = 0;
			currentFileName = archiveFile.getName();

			ArchiveStreamReader arcs = null;
			try {
				ArchiveEntry.charset = encoding;
				
				// ArchiveSizeReader opens the file separately just to count entries, so the
				// overall bar has a total from the start.
				ArchiveSizeReader sizeReader = new ArchiveSizeReader(archiveFile);
				this.totalCount = sizeReader.getEntryCount();
				sizeReader.close();
				
				// Entries are read in stream order, and arcs.read returns the current entry's data
				// until -1.
				arcs = new ArchiveStreamReader(new FileInputStream(archiveFile));
				ArchiveEntry ae;
				while ((ae = arcs.getNextEntry()) != null && taskRunning) {
					this.entriesDone++;
					this.bytesDone = 0;
					this.currentSize = ae.getSize();
					this.currentName = ae.getName();
					reportProgress(ExtractStage.FILE_START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

					String fileName = ae.getName();
					// getPath gives the entry's folder inside the archive; an empty path puts the
					// file directly in outputDir. Both the folder and the final file are checked
					// against outputDir.
					String parentPath = ae.getPath();
					File parentFolder = null;
					if (parentPath != null && parentPath.length() > 0) {
						parentFolder = new File(outputDir + File.separator + parentPath);
					} else {
						parentFolder = new File(outputDir.getAbsolutePath());
					}
					checkInsideOutputDir(parentFolder);

					// A path that exists as a file rather than a folder also goes to
					// createDirectory.
					if ((!parentFolder.exists()) || (!parentFolder.isDirectory())) {
						if (!FileUtils.createDirectory(context, parentFolder.getParentFile(), parentFolder.getName())) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}
					}
					File newFile = new File(parentFolder, fileName);
					checkInsideOutputDir(newFile);

					OutputStream os = null;
					FileOutputStream fos = null;
					try {
						try {
							fos = new FileOutputStream(newFile);
							os = fos;
						} catch(FileNotFoundException e) {
							AppLog.logThrowable(e);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, newFile.getParentFile().getAbsolutePath())) {
								try {
									os = ExternalStorage.openOutputStream(context, newFile.getParentFile(), newFile.getName());
								} catch (Exception e1) {
									AppLog.logThrowable(e1);
								}
							}
						}

						int counter = 3;
						int reads;
						while ((reads = arcs.read(buffer)) != -1 && taskRunning) {
							os.write(buffer, 0, reads);

							this.bytesDone += reads;

							if (counter++ < 3) continue;
							counter = 0;
							reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
						}

						// 1 of 1 marks the entry as finished whatever its size.
						this.currentSize = 1;
						this.bytesDone = 1;
						reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
					} catch (IOException ee) {
						// A write error on one entry is logged and the loop moves on to the next
						// entry.
						AppLog.logThrowable(ee);
					} finally {
						// release resources and proceed to the next entry
						if (os != null) {
							os.close();
						}
					}
				}
			} catch (IOException e) {
				// An IOException from reading the archive ends the loop and is reported as
				// success.
				AppLog.logThrowable(e);
				return true;
			} finally {
				try {
					if (arcs != null) {
						arcs.close();
					}
				} catch (Exception e) {
				}
			}
			return true;
		}

		/**
		 * Switches the run to archiveType 87 before the native call, so stopTask and finishTask
		 * cancel Un7Zip and runExtraction applies the 87 error mapping. A false result becomes the
		 * generic extract error.
		 */
		private boolean retryWith7zip() throws Exception {
			if (!taskRunning) {
				return true;
			}

			archiveType = 87;
			if (!extractZipWith7z(encoding, password)) {
				throw new Exception(context.getString(R.string.error_extract_file));
			}

			return true;
		}

		/**
		 * Native RarExtractor with UnRar callbacks. extractMode is passed in and replaced with the
		 * count reported by onTotalFileCnt, which is also kept in rarFlags for a password retry. A
		 * password error with no password sets passwordRequired and returns true; with a password
		 * it is a failure.
		 */
		private boolean extractRar(final String password, final int extractMode) {
			if (!taskRunning) {
				return true;
			}

			currentFileName = archiveFile.getName();
			reportProgress(ExtractStage.START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			final RarExtractor totalExtractor = new RarExtractor();
			totalExtractor.outputDir = outputDir.getAbsolutePath();

			try {
				if (totalExtractor.setArchive(archiveFile)) {
					totalExtractor.password = password;
					totalExtractor.extractMode = extractMode;
					
					this.entriesDone = 0;
					this.totalCount = 0;
					UnRar.clearListener();
					UnRar.addListener(new ISevenNotify() {
						@Override
						public void onFileInfoList(String path[]) {
						}

						@Override
						public void onFileStart(String fileName) {
							if (fileName == null || fileName.length() == 0) {
								return;
							}

							entriesDone++;
							bytesDone = 0;
							currentSize = 100;
							currentName = fileName;
							reportProgress(ExtractStage.FILE_START, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								UnRar.cancelTask();
							}
						}

						@Override
						public void onFileEnd(String fileName) {
							bytesDone = currentSize;

							reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								UnRar.cancelTask();
							}
						}

						@Override
						public void onTotalFileCnt(int mTotal) {
							// The same reported number goes into extractMode, the overall total
							// and rarFlags.
							totalExtractor.extractMode = mTotal;
							totalCount = mTotal;
							rarFlags = mTotal;
						}

						@Override
						public void onProgress(int value) {
							if(bytesDone!=value){
								bytesDone = value;
								reportProgress(ExtractStage.FILE_UPDATE, currentSize, bytesDone, totalCount, entriesDone);
							}
							if (!taskRunning) {
								UnRar.cancelTask();
							}
						}
					});
					int res = totalExtractor.extract();

					// 20: the archive needs a password
					if (Un7Zip.RESULT_KNOPASSWORD_ERROR == res) {
						if (TextUtils.isEmpty(totalExtractor.password)) {
							passwordRequired = true;
							UnZipProgressDialogEx.this.password = "";
							return true;
						} else {
							AppLog.logDebug("Zipper", "Failed to Extract (rar)");
							return false;
						}
					} else if (res == 0) {
						currentSize = 100;
						bytesDone = 100;
						entriesDone=this.totalCount;
						// Success publishes FILE_END, not COMPLETE; both bypass the throttle, so
						// the final counts still reach the UI.
						reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);
					} else {
						AppLog.logDebug("Zipper", "Failed to Extract (rar)");
						return false;
					}
				} else {
					AppLog.logDebug("Zipper", "Rar \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} catch (Error e) {
				// Errors, including OutOfMemoryError, are rethrown after finally clears the
				// listener, so runExtraction's OutOfMemoryError handler can report them.
				throw e;
			} finally {
				try {
					UnRar.clearListener();
					UnRar.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * First choice for types 82, 92 and 128: extracts through SevenZipSimpleExtractor,
		 * starting from the first volume when given a later part. A password error with no
		 * password returns true with passwordRequired set; a failure within 2 s falls back to
		 * extractRar.
		 */
		private boolean extractRarWith7z(final String password) {
			if (!taskRunning) {
				return true;
			}
			currentFileName = archiveFile.getName();

			// .part2.rar, .part3.rar등 예외처리
			try {
				// Worked example: /d/movie.part3.rar gives dotPos at '.rar' and dotPos2 at
				// '.part3', a gap of 6 (at least 5), ext 'part3' and number 3, so
				// /d/movie.part1.rar is used if it exists as a file. A non-numeric suffix such as
				// 'partx' throws NumberFormatException, which is logged and the file is used as
				// given.
				String fileName = archiveFile.getAbsolutePath();
				int dotPos = fileName.lastIndexOf('.');
				if (dotPos > 0) {
					String tmp = fileName.substring(0, dotPos);
					if (tmp.length() > 0) {
						String ext = tmp;
						int dotPos2 = ext.lastIndexOf('.');
						if (dotPos2 > 0 && (dotPos - dotPos2) >= 5) {
							ext = fileName.substring(dotPos2 + 1, dotPos);
							if (ext.startsWith("part") && Integer.parseInt(ext.substring(4)) > 1) {
								// start from the first volume
								tmp = fileName.substring(0, dotPos2) + ".part1.rar";
								File file = new File(tmp);
								if (file.exists() && file.isFile()) {
									// archiveFile is a dialog field, so later runs and the retry
									// use the first volume too.
									archiveFile = file;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			reportProgress(ExtractStage.FILE_START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			final SevenZipSimpleExtractor extractor = new SevenZipSimpleExtractor();

			extractor.outputDir = outputDir.getAbsolutePath();
			try {
				if (extractor.setArchive(archiveFile)) {

					extractor.password = password;
					
					this.entriesDone = 0;
					this.totalCount = 0;
					Un7Zip.clearListener();
					Un7Zip.addListener(new ISevenNotify() {
						@Override
						public void onFileInfoList(String path[]) {
						}

						@Override
						public void onFileStart(String fileName) {
							if (fileName == null || fileName.length() == 0) {
								return;
							}

							entriesDone++;
							bytesDone = 0;
							currentSize = 100;
							currentName = fileName;
							reportProgress(ExtractStage.FILE_START, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onFileEnd(String fileName) {

							bytesDone = currentSize;

							reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onTotalFileCnt(int mTotal) {
							extractor.reserved = mTotal;
							totalCount = mTotal;
						}

						@Override
						public void onProgress(int value) {
							if(bytesDone!=value){
								bytesDone = value;
								reportProgress(ExtractStage.FILE_UPDATE, currentSize, bytesDone, totalCount, entriesDone);
							}
							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}
					});

					long startTime = System.currentTimeMillis();
					int res = extractor.extract();

					// 20: the archive needs a password
					if (Un7Zip.RESULT_KNOPASSWORD_ERROR == res) {
						if (TextUtils.isEmpty(extractor.password)) {
							passwordRequired = true;
							return true;
						} else {
							AppLog.logDebug("Zipper", "Failed to Extract (rar)");
							return false;
						}
					} else if (res == 0) {
						currentSize = 100;
						bytesDone = 100;
						entriesDone=this.totalCount;
						reportProgress(ExtractStage.COMPLETE, currentSize, bytesDone, totalCount, entriesDone);
					} else {
						AppLog.logDebug("Zipper", "Failed to Extract (rar)");

						// Measured from just before extract(): a failure within 2,000 ms is
						// retried with extractRar without a password, and rarPasswordRetry routes
						// any later password run to extractRar.
						if ((System.currentTimeMillis() - startTime) < 2000) {
							// a quick failure is retried with the RAR extractor
							rarPasswordRetry = true;
							UnZipProgressDialogEx.this.password = "";
							return extractRar("", 0);
						} else {
							return false;
						}
					}
				} else {
					AppLog.logDebug("Zipper", "Rar \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Reads a tar stream with UTF-8 names and writes each entry under outputDir. The entries
		 * are not counted ahead, so totalCount starts at 1 and grows with entriesDone: after three
		 * entries the line reads 3/4, and the final step sets entriesDone to 4 for 4/4.
		 */
		private void extractTar() throws IOException {
			if (!taskRunning) {
				return;
			}
			currentFileName = archiveFile.getName();

			this.archiveEncoding = "UTF-8";

			TarInputStream is = new TarInputStream(new FileInputStream(archiveFile), this.archiveEncoding);

			this.totalCount = 1;
			this.entriesDone = 0;
			try {
				while (taskRunning) {
					TarEntry entry = is.getNextEntry();
					if (entry == null) {
						break;
					}

					// The entry name is joined to outputDir and checked before any folder is made.
					File targetFile = new File(outputDir, entry.getName());
					checkInsideOutputDir(targetFile);
					File targetFolder = targetFile.getParentFile();

					this.bytesDone = 0;
					this.currentSize = entry.getSize();
					this.currentName = targetFile.getName();
					reportProgress(ExtractStage.FILE_START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

					// The parent folder is created first, for both file and folder entries.
					if (!targetFolder.exists()) {
						if (!FileUtils.createDirectory(context, targetFolder.getParentFile(), targetFolder.getName())) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}
					}

					if (entry.isDirectory()) {
						if (!FileUtils.createDirectory(context, targetFile.getParentFile(), targetFile.getName())) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}
					} else {
						InputStream eis = null;
						FileOutputStream fos = null;
						OutputStream os = null;
						try {
							try {
								fos = new FileOutputStream(targetFile);
								os = fos;
							} catch(FileNotFoundException e) {
								AppLog.logThrowable(e);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
									try {
										os = ExternalStorage.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
									} catch (Exception e1) {
										AppLog.logThrowable(e1);
									}
								}
							}

							// The copy reads through SizeLimiterInputStream, given the entry size
							// as its limit over the tar stream.
							eis = new SizeLimiterInputStream(is, entry.getSize());
							int counter = 3;
							int reads;
							while ((reads = eis.read(buffer)) != -1 && taskRunning) {
								os.write(buffer, 0, reads);

								this.bytesDone += reads;

								if (counter++ < 3) {
									continue;
								}
								counter = 0;
								reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
							}

							eis.close();
						} finally {
							if (eis != null) {
								eis.close();
							}
							if (os != null) {
								os.close();
							}
						}

						try {
							// Only regular files get the tar modification time; folders keep the
							// time they were created with.
							Date d = entry.getModTime();
							if (d != null) {
								targetFile.setLastModified(d.getTime());
							}
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}

					this.entriesDone++;
					this.totalCount++;

					reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
				}
			} finally {
				is.close();
			}

			this.entriesDone = this.totalCount;
			reportProgress(ExtractStage.COMPLETE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

		}

		/**
		 * Native extraction through ZipExtractor into outputDir; with doDelete true the archive
		 * file is deleted after a successful result. extractNestedArchive calls it with true to
		 * extract and remove the intermediate file it produced.
		 */
		private boolean extractSevenZipAndDelete(final boolean doDelete) {
			if (!taskRunning) {
				return true;
			}

			// run on UI thread
			ImageViewerApp.instance.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!taskRunning)
						return;
					// Views may only be touched on the main thread, so the title change is posted
					// to the app's main handler; the check inside skips it if the task has stopped
					// by then.
					titleText.setText(R.string.msg_read_archive_header);
				}
			});
			currentFileName = archiveFile.getName();

			reportProgress(ExtractStage.START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			final ZipExtractor extractor = new ZipExtractor();
			extractor.outputDir = outputDir.getAbsolutePath();
			try {
				if (extractor.setArchive(archiveFile)) {
					this.entriesDone = 0;
					this.totalCount = 1;
					Un7Zip.clearListener();
					Un7Zip.addListener(new ISevenNotify() {
						@Override
						public void onFileInfoList(String path[]) {
						}

						@Override
						public void onFileStart(String fileName) {
							if (fileName == null || fileName.length() == 0) {
								return;
							}

							entriesDone++;
							bytesDone = 0;
							currentSize = 100;
							currentName = fileName;

							reportProgress(ExtractStage.FILE_START, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onFileEnd(String fileName) {
							bytesDone = currentSize;

							reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onTotalFileCnt(int mTotal) {
							extractor.reserved = mTotal;
							totalCount = mTotal;
						}

						@Override
						public void onProgress(int value) {
							bytesDone = value;
							reportProgress(ExtractStage.FILE_UPDATE, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}
					});
					int res = extractor.extract();
					if (res == 0) {
						currentSize = 100;
						bytesDone = 100;
						entriesDone=this.totalCount;
						reportProgress(ExtractStage.COMPLETE, currentSize, bytesDone, totalCount, entriesDone);

						if (doDelete) {
							archiveFile.delete();
						}
					} else {
						AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
						return false;
					}
				} else {
					AppLog.logDebug("Zipper", "Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Same as extractTar over a bzip2 stream, after the same 'B' and 'Z' check as extractBz2;
		 * file modification times are not set here.
		 */
		private void extractTarBz2() throws Exception {
			if (!taskRunning) {
				return;
			}

			currentFileName = archiveFile.getName();
			this.archiveEncoding = "UTF-8";

			FileInputStream fis = new FileInputStream(archiveFile);

			int b = fis.read();
			int z = fis.read();
			if (b != 'B') {
				fis.close();
				throw new Exception("Invalid bz2 file");
			}
			if (z != 'Z') {
				fis.close();
				throw new Exception("Invalid bz2 file");
			}

			TarInputStream is = new TarInputStream(new CBZip2InputStream(fis, true), this.archiveEncoding);

			this.totalCount = 1;
			this.entriesDone = 0;
			try {
			while (taskRunning) {
				TarEntry entry = is.getNextEntry();
				if (entry == null) {
					break;
				}

				File targetFile = new File(outputDir, entry.getName());
				checkInsideOutputDir(targetFile);
				File targetFolder = targetFile.getParentFile();

				this.bytesDone = 0;
				this.currentSize = entry.getSize();
				this.currentName = targetFile.getName();
				reportProgress(ExtractStage.FILE_START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

				if (!targetFolder.exists()) {
					if (!FileUtils.createDirectory(context, targetFolder.getParentFile(), targetFolder.getName())) {
						throw new IOException(context.getString(R.string.error_extract_file));
					}
				}

				if (entry.isDirectory()) {
					if (!FileUtils.createDirectory(context, targetFile.getParentFile(), targetFile.getName())) {
						throw new IOException(context.getString(R.string.error_extract_file));
					}
				} else {
					InputStream eis = null;
					FileOutputStream fos = null;
					OutputStream os = null;
					try {
						try {
							fos = new FileOutputStream(targetFile);
							os = fos;
						} catch(FileNotFoundException e) {
							AppLog.logThrowable(e);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
								try {
									os = ExternalStorage.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
								} catch (Exception e1) {
									AppLog.logThrowable(e1);
								}
							}
						}

						eis = new SizeLimiterInputStream(is, entry.getSize());

						int counter = 3;
						int reads;
						while ((reads = eis.read(buffer)) != -1 && taskRunning) {
							os.write(buffer, 0, reads);

							this.bytesDone += reads;

							if (counter++ < 3) {
								continue;
							}
							counter = 0;
							reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
						}

						eis.close();
					} finally {
						if (eis != null) {
							eis.close();
						}
						if (os != null) {
							os.close();
						}
					}
				}

				this.entriesDone++;
				this.totalCount++;

				reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
			}
			} finally {
				is.close();
			}

			this.entriesDone = this.totalCount;
			reportProgress(ExtractStage.COMPLETE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
		}

		/**
		 * Two-stage native extraction for type 90. The outer layer is extracted into
		 * AppPaths.tempDeleteDir, the first file produced there is taken as the inner archive, and
		 * extractSevenZipAndDelete then extracts that file into outputDir and deletes it.
		 */
		private boolean extractNestedArchive() {
			if (!taskRunning) {
				return true;
			}

			// The temporary folder is created when missing; if it is still not a folder the method
			// gives up with false.
			File dir = new File(AppPaths.tempDeleteDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (!dir.isDirectory()) {
				return false;
			}

			currentFileName = archiveFile.getName();
			reportProgress(ExtractStage.START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			final ThreadedZipFileExtractor extractor = new ThreadedZipFileExtractor();
			extractor.outputDir = dir.getAbsolutePath();

			try {
				if (extractor.setArchivePath(archiveFile.getAbsolutePath())) {
					this.entriesDone = 0;
					this.totalCount = 1;
					Un7Zip.clearListener();
					Un7Zip.addListener(new ISevenNotify() {
						@Override
						public void onFileInfoList(String path[]) {
						}

						@Override
						public void onFileStart(String name) {
							if (name == null || name.length() == 0) {
								return;
							}

							entriesDone++;
							bytesDone = 0;
							currentSize = 100;
							currentName = name;
							reportProgress(ExtractStage.FILE_START, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}

							// remember the first extracted file as the inner archive
							File outputDir = new File(extractor.outputDir);
							if (outputDir.exists() && outputDir.isDirectory()) {
								// Only the first non-empty name is recorded, because
								// getArchiveFile() is non-null afterwards.
								if (extractor.getArchiveFile() == null) {
									File archiveFile = new File(outputDir, name);
									extractor.setArchiveFile(archiveFile);
								}
							}
						}

						@Override
						public void onFileEnd(String name) {
							bytesDone = currentSize;
							reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}

						@Override
						public void onTotalFileCnt(int reserved) {
							extractor.reserved = reserved;
							totalCount = reserved;
						}

						@Override
						public void onProgress(int value) {
							bytesDone = value;
							reportProgress(ExtractStage.FILE_UPDATE, currentSize, bytesDone, totalCount, entriesDone);

							if (!taskRunning) {
								Un7Zip.cancelTask();
							}
						}
					});

					int res = extractor.extract();
					if (res == 0) {
						currentSize = 100;
						bytesDone = 100;
						entriesDone=this.totalCount;
						reportProgress(ExtractStage.FILE_END, currentSize, bytesDone, totalCount, entriesDone);

						// Only a non-empty regular file is passed on; otherwise the outer result
						// stands and nothing more is extracted.
						File innerFile = extractor.getArchiveFile();
						if (innerFile != null && innerFile.exists() && innerFile.isFile() && innerFile.length() > 0) {
							// archiveFile now points at the temporary inner file for the rest of
							// the dialog's life, and that is the file extractSevenZipAndDelete
							// deletes.
							archiveFile = new File(innerFile.getAbsolutePath());

							bytesDone = 0;
							currentSize = 0;
							this.entriesDone = 0;
							this.totalCount = 1;
							reportProgress(ExtractStage.FILE_UPDATE, currentSize, bytesDone, totalCount, entriesDone);

							extractSevenZipAndDelete(true);
						}
						return true;
					} else {
						AppLog.logDebug("Zipper", "Failed to Extract (7zip)");
						return false;
					}
				} else {
					AppLog.logDebug("Zipper", "Zip \ud30c\uc77c \uc555\ucd95\ud574\uc81c \uc2e4\ud328");
					return false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
				return true;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Same as extractTar over a GZIPInputStream; unlike extractTar it does not set file
		 * modification times.
		 */
		private void extractTarGz() throws IOException {
			if (!taskRunning) {
				return;
			}

			currentFileName = archiveFile.getName();
			this.archiveEncoding = "UTF-8";

			TarInputStream is = new TarInputStream(new GZIPInputStream(new FileInputStream(archiveFile)), this.archiveEncoding);

			this.totalCount = 1;
			this.entriesDone = 0;
			try {
			while (taskRunning) {
				TarEntry entry = is.getNextEntry();
				if (entry == null) {
					break;
				}

				File targetFile = new File(outputDir, entry.getName());
				checkInsideOutputDir(targetFile);
				File targetFolder = targetFile.getParentFile();

				this.bytesDone = 0;
				this.currentSize = entry.getSize();
				this.currentName = targetFile.getName();
				reportProgress(ExtractStage.FILE_START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

				if (!targetFolder.exists()) {
					if (!FileUtils.createDirectory(context, targetFolder.getParentFile(), targetFolder.getName())) {
						throw new IOException(context.getString(R.string.error_extract_file));
					}
				}

				if (entry.isDirectory()) {
					if (!FileUtils.createDirectory(context, targetFile.getParentFile(), targetFile.getName())) {
						throw new IOException(context.getString(R.string.error_extract_file));
					}
				} else {
					InputStream eis = null;
					FileOutputStream fos = null;
					OutputStream os = null;
					try {
						try {
							fos = new FileOutputStream(targetFile);
							os = fos;
						} catch(FileNotFoundException e) {
							AppLog.logThrowable(e);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
								try {
									os = ExternalStorage.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
								} catch (Exception e1) {
									AppLog.logThrowable(e1);
								}
							}
						}

						eis = new SizeLimiterInputStream(is, entry.getSize());

						int counter = 3;
						int reads;
						while ((reads = eis.read(buffer)) != -1 && taskRunning) {
							os.write(buffer, 0, reads);

							this.bytesDone += reads;

							if (counter++ < 3) {
								continue;
							}
							counter = 0;
							reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
						}

						eis.close();
					} finally {
						if (eis != null) {
							eis.close();
						}
						if (os != null) {
							os.close();
						}
					}
				}

				this.entriesDone++;
				this.totalCount++;

				reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

			}
			} finally {
				is.close();
			}

			this.entriesDone = this.totalCount;
			reportProgress(ExtractStage.COMPLETE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

		}

		/**
		 * Extracts with the Java zip classes: list all entries, decode their names into nameMap,
		 * then write each entry with extractZipEntry, verify and restore folder times. Returns
		 * false only when name decoding or the empty-archive check fails; write errors are thrown
		 * to runExtraction.
		 */
		private boolean extractZip() throws IOException {
			if (!taskRunning) {
				return true;
			}

			List closeList = new ArrayList();
			List dirList = new ArrayList();
			currentFileName = archiveFile.getName();

			ZipFile zipFile = new ZipFile(archiveFile);

			try {
				boolean encrypted = false;
				Enumeration entries = zipFile.getEntries();
				while (entries.hasMoreElements() && taskRunning) {
					ZipEntry zipArchiveEntry = (ZipEntry) entries.nextElement();
					closeList.add(zipArchiveEntry);
					AppLog.logDebug("Zipper", zipArchiveEntry.getName());

					// The variable is overwritten per entry, so after the loop it holds
					// usesUTF8ForNames() of the last entry; names are decoded only when that is
					// false.
					encrypted = zipArchiveEntry.getGeneralPurposeBit().usesUTF8ForNames();
				}

				if (!encrypted && taskRunning) {
					if (TextUtils.isEmpty(encoding)) {
						encoding = "UTF-8";
					}

					archiveEncoding = encoding;
					AppLog.logDebug("Zipper", "encoding-->" + archiveEncoding);
					// For UTF-8 a decode error fails the whole call; for other charsets each
					// failing name falls back to its raw bytes read as UTF-8.
					boolean utf8Encoding = "UTF-8".equalsIgnoreCase(archiveEncoding);

					try {
						ZipEncoding zipEncoding = ZipEncodingHelper.getZipEncoding(archiveEncoding);

						if (utf8Encoding) {
							for (int i = 0; i < closeList.size() && taskRunning; i++) {
								ZipEntry zipArchiveEntry = (ZipEntry) closeList.get(i);
								nameMap.put(zipArchiveEntry.getName(), zipEncoding.decode(zipArchiveEntry.getRawName()));
							}
						} else {
							for (int i = 0; i < closeList.size() && taskRunning; i++) {
								ZipEntry zipArchiveEntry = (ZipEntry) closeList.get(i);
								try {
									nameMap.put(zipArchiveEntry.getName(), zipEncoding.decode(zipArchiveEntry.getRawName()));
								} catch (Exception e) {
									AppLog.logThrowable(e);
									nameMap.put(zipArchiveEntry.getName(), new String(zipArchiveEntry.getRawName(), "UTF-8"));
								}
							}
						}
						// An archive with no entries is treated as a damaged header while the task
						// runs; the throw is caught just below and turns into false.
						if (closeList.size() <= 0) {
							if (taskRunning) {
								throw new Exception(context.getString(R.string.msg_get_damaged_archive_header));
							}
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
						ZipFile.closeQuietly(zipFile);
						closeList.clear();
						return false;
					}
				}

				// totalCount is the number of listed entries, folders included.
				this.totalCount = closeList.size();
				this.entriesDone = 0;
				for (int i = 0; i < closeList.size() && taskRunning; i++) {
					this.entriesDone++;
					this.bytesDone = 0;
					this.currentSize = 0;
					extractZipEntry(zipFile, (ZipEntry) closeList.get(i), dirList);
				}

				if (taskRunning) {
					// verify files
					boolean verified = verifyZipEntries(closeList);
					if (!verified) {
						someFilesMissing = true;
					} else {
						someFilesMissing = false;
					}

					// apply date/time to extracted folders
					if (taskRunning && dirList.size() > 0) {
						Collections.sort(dirList);
						Iterator it = dirList.iterator();
						while (it.hasNext()) {
							DateTimeFolder dtf = (DateTimeFolder) it.next();
							dtf.restoreTime();
						}
					}
				}
			} finally {
				ZipFile.closeQuietly(zipFile);
				closeList.clear();
				dirList.clear();
			}

			return true;
		}

		/**
		 * Extracts a zip with the java zip classes, stopping as soon as an entry needs a password.
		 * 
		 * @param bPassword set to true when a password is needed
		 * @return false when the entry names could not be decoded
		 * @throws IOException
		 */
		private boolean extractZipChecking(boolean[] bPassword) throws IOException {
			if (!taskRunning) {
				return true;
			}
			List closeList = new ArrayList();
			List dirList = new ArrayList();

			currentFileName = archiveFile.getName();
			ZipFile zipFile = new ZipFile(archiveFile);
			try {
				boolean encrypted = false;
				Enumeration entries = zipFile.getEntries();
				while (entries.hasMoreElements() && taskRunning) {
					ZipEntry zipArchiveEntry = (ZipEntry) entries.nextElement();
					closeList.add(zipArchiveEntry);
					AppLog.logDebug("Zipper", zipArchiveEntry.getName());

					encrypted = zipArchiveEntry.getGeneralPurposeBit().usesUTF8ForNames();
					// The encryption test runs during listing, before anything is written, so an
					// encrypted entry anywhere stops the run with no files extracted; clearing
					// password and setting passwordRequired make finishTask prompt.
					if (zipArchiveEntry.getGeneralPurposeBit().usesEncryption()) {
						bPassword[0] = true;

						ZipFile.closeQuietly(zipFile);
						closeList.clear();

						passwordRequired = true;
						password = "";
						return true;
					}
				}

				// Unlike extractZip, the encoding is not defaulted here; runExtraction has already
				// made it UTF-8 when empty.
				if (!encrypted && taskRunning) {

					archiveEncoding = encoding;
					AppLog.logDebug("Zipper", "encoding-->" + archiveEncoding);
					boolean utf8Encoding = "UTF-8".equalsIgnoreCase(archiveEncoding);

					try {
						ZipEncoding zipEncoding = ZipEncodingHelper.getZipEncoding(archiveEncoding);

						if (utf8Encoding) {
							for (int i = 0; i < closeList.size() && taskRunning; i++) {
								ZipEntry zipArchiveEntry = (ZipEntry) closeList.get(i);
								nameMap.put(zipArchiveEntry.getName(), zipEncoding.decode(zipArchiveEntry.getRawName()));
							}
						} else {
							for (int i = 0; i < closeList.size() && taskRunning; i++) {
								ZipEntry zipArchiveEntry = (ZipEntry) closeList.get(i);
								try {
									nameMap.put(zipArchiveEntry.getName(), zipEncoding.decode(zipArchiveEntry.getRawName()));
								} catch (Exception e) {
									AppLog.logThrowable(e);
									nameMap.put(zipArchiveEntry.getName(), new String(zipArchiveEntry.getRawName(), "UTF-8"));
								}
							}
						}
						if (closeList.size() <= 0) {
							if (taskRunning) {
								throw new Exception(context.getString(R.string.msg_get_damaged_archive_header));
							}
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
						ZipFile.closeQuietly(zipFile);
						closeList.clear();
						return false;
					}
				}

				this.totalCount = closeList.size();
				this.entriesDone = 0;
				for (int i = 0; i < closeList.size() && taskRunning; i++) {
					this.entriesDone++;
					this.bytesDone = 0;
					this.currentSize = 0;
					extractZipEntry(zipFile, (ZipEntry) closeList.get(i), dirList);
				}

				if (taskRunning) {
					// verify files
					boolean verified = verifyZipEntries(closeList);
					if (!verified) {
						someFilesMissing = true;
					} else {
						someFilesMissing = false;
					}

					// apply date/time to extracted folders
					if (taskRunning && dirList.size() > 0) {
						Collections.sort(dirList);
						Iterator it = dirList.iterator();
						while (it.hasNext()) {
							DateTimeFolder dtf = (DateTimeFolder) it.next();
							dtf.restoreTime();
						}
					}
				}
			} finally {
				ZipFile.closeQuietly(zipFile);
				closeList.clear();
				dirList.clear();
			}

			return true;
		}

		/**
		 * Shorthand used by the split-archive branches, which need no compression method back.
		 */
		private boolean extractWithProcessor(EncryptedZipArchive processor, boolean hasPassword) throws net.lingala.zip4j.exception.ZipException {
			return extractZipProcessor(processor, hasPassword, null);
		}

		/**
		 * Extracts through the EncryptedZipArchive headers and returns false on any Exception in the
		 * entry loop (the charset, password and header list calls throw their ZipException),
		 * including a null header.
		 */
		private boolean extractZipProcessor(EncryptedZipArchive processor, boolean hasPassword, int[] outErrors) throws net.lingala.zip4j.exception.ZipException {
			if (!taskRunning) {
				return true;
			}
			currentFileName = archiveFile.getName();

			archiveEncoding = encoding;
			AppLog.logDebug("Zipper", "encoding-->" + archiveEncoding);
			// Charset and, when asked, the password are set on the processor before the header
			// list is read.
			processor.setCharset(archiveEncoding);
			if (hasPassword) {
				processor.setPassword(password);
			}

			List list = processor.getFileHeaders();
			List dirList = new ArrayList();

			this.totalCount = list.size();
			this.entriesDone = 0;
			OutputStream os = null;
			ZipInputStream zis = null;
			try {
				for (int idx = 0; idx < list.size() && taskRunning; idx++) {
					ZipEntryHeader fh = (ZipEntryHeader) list.get(idx);
					if (fh == null) {
						throw new Exception("fileheader is null. Shouldn't be here");
					}
					this.entriesDone++;
					this.bytesDone = 0;
					this.currentSize = 0;
					File targetFile = new File(outputDir + "/" + fh.getFileName());
					checkInsideOutputDir(targetFile);
					this.currentName = targetFile.getName();
					reportProgress(ExtractStage.FILE_START, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);

					if (fh.isDirectory()) {
						if (!FileUtils.createDirectory(context, targetFile.getParentFile(), targetFile.getName())) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}

						// 파일을 먼저 추출하고 상위 폴더에 적용하도록 나중에 사용할 수 있게  폴더 정보 기억하기
						if (dirList.size() < DateTimeFolder.MAX_FOLDERS) dirList.add(new DateTimeFolder(dirList.size(), fh.getLastModifiedTime(), targetFile));

						this.bytesDone = 100;
						this.currentSize = 100;
						reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
					} else {
						File parentFile = targetFile.getParentFile();
						if (!parentFile.exists()) {
							if (!FileUtils.createDirectory(context, parentFile.getParentFile(), parentFile.getName())) {
								throw new IOException(context.getString(R.string.error_extract_file));
							}

							// 파일을 먼저 추출하고 상위 폴더에 적용하도록 나중에 사용할 수 있게  폴더 정보 기억하기
							if (dirList.size() < DateTimeFolder.MAX_FOLDERS) dirList.add(new DateTimeFolder(dirList.size(), fh.getLastModifiedTime(), targetFile.getParentFile()));
						}

						// outErrors[0] is overwritten for each file entry before it is opened, so
						// after a failure it holds the compression method of the entry being
						// written; the type 94 branch compares it with 14.
						if (outErrors != null) {
							outErrors[0] = fh.getCompressionMethod();
						}

						zis = processor.getInputStream(fh, this.buffer2);

						os = null;
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(targetFile);
							os = fos;
						} catch(FileNotFoundException e) {
							AppLog.logThrowable(e);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
								try {
									os = ExternalStorage.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
								} catch (Exception e1) {
									AppLog.logThrowable(e1);
								}
							}
							if (os == null) {
								try {
									targetFile = FileUtils2.createSafeFile(fh.getFileName(), outputDir, true);
									fos = new FileOutputStream(targetFile);
									os = fos;
								} catch(Exception ee) {
									AppLog.logThrowable(ee);
								}
							}
						}

						int counter = 3;
						int readLen = -1;

						// currentSize comes from the header's uncompressed size once the streams
						// are open.
						this.currentSize = getEntrySize(fh);

						while ((readLen = zis.read(buffer)) != -1 && taskRunning) {
							os.write(buffer, 0, readLen);

							this.bytesDone += readLen;

							if (counter++ < 3) {
								continue;
							}
							counter = 0;
							reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
						}

						this.bytesDone = 100;
						this.currentSize = 100;
						reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
						// Streams are closed per file and the references cleared, so the catch
						// below does not close them a second time.
						closeStreams(zis, os);
						zis = null;
						os = null;

						try {
							// FileAttributes.apply copies header attributes onto the written file;
							// a failure there is logged and the entry still counts.
							FileAttributes.apply(fh, targetFile);
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}
				}

				if (taskRunning) {
					// verify files
					boolean verified = verifyRarEntries(list);
					if (!verified) {
						someFilesMissing = true;
					} else {
						someFilesMissing = false;
					}

					// apply date/time to extracted folders
					if (taskRunning && dirList.size() > 0) {
						Collections.sort(dirList);
						Iterator it = dirList.iterator();
						while (it.hasNext()) {
							DateTimeFolder dtf = (DateTimeFolder) it.next();
							dtf.restoreTime();
						}
					}
				}
			} catch (Exception e) {
				// Any exception in the loop, the check or a write closes the current streams and
				// returns false; the finally still clears both lists.
				AppLog.logThrowable(e);
				try {
					closeStreams(zis, os);
				} catch (IOException ioe) {
					AppLog.logThrowable(ioe);
				}
				return false;
			} finally {
				list.clear();
				dirList.clear();
			}

			return true;
		}

		/**
		 * Chooses and runs the extractor for archiveType on the worker thread and records the
		 * outcome in failed, errorMessage and passwordRequired for finishTask. completed is
		 * cleared when a branch stops to ask for a password, leaving failed as it was; exceptions
		 * set failed with a message. A type with no branch extracts nothing and still counts as
		 * success.
		 */
		protected Long runExtraction(File... params) {
			if (isCancelled())
				return 0L;

			if (TextUtils.isEmpty(encoding)) {
				encoding = "UTF-8";
			}

			try {
				// The raised priority applies to this worker thread only.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
				taskRunning = true;

				// false when the task stops to ask for a password
				boolean completed = true;
				
				// Types 80 and 93 first look for a split archive, then use native or Java zip
				// extraction with password handling.
				if (archiveType == 80 || archiveType == 93) {
					// Set by an earlier run of this dialog that found a split archive, for example
					// one that stopped to ask for the password.
					if (splitZipDetected) {
						if (zipProcessor == null) {
							zipProcessor = new EncryptedZipArchive(archiveFile);
						}
						zipProcessor.setCharset(encoding);
						passwordRequired = zipProcessor.isEncrypted();

						if (passwordRequired) {
							if (TextUtils.isEmpty(password)) {
								completed = false;
							} else {
								zipProcessor.setPassword(password);

								if (extractWithProcessor(zipProcessor, passwordRequired)) {
								} else {
									throw new Exception(context.getString(R.string.error_extract_file));
								}
							}
						} else {
							if (extractWithProcessor(zipProcessor, passwordRequired)) {
							} else {
								throw new Exception(context.getString(R.string.error_extract_file));
							}
						}
					} else {
						// The .z01 probe runs only without a password: /d/a.zip leads to /d/a.z01,
						// and only if that exists does EncryptedZipArchive decide whether the
						// archive is split.
						if (TextUtils.isEmpty(password)) {
							String fileName = archiveFile.getAbsolutePath();

							int dotPos = 0;
							dotPos = fileName.lastIndexOf(".");
							if (dotPos != -1) {
								if (fileName.length() > dotPos) {
									// a .z01 volume next to the archive means a split zip
									String newPath = fileName.substring(0, dotPos) + ".z01";
									if (new File(newPath).exists()) {
										if (zipProcessor == null) {
											zipProcessor = new EncryptedZipArchive(archiveFile);
										}
										zipProcessor.setCharset(encoding);

										if (zipProcessor.isSplitArchive()) {
											splitZipDetected = true;
											passwordRequired = zipProcessor.isEncrypted();

											if (passwordRequired) {
												completed = false;
											} else {
												if (extractWithProcessor(zipProcessor, false)) {
												} else {
													throw new Exception(context.getString(R.string.error_extract_file));
												}
											}
										}
									}
								}
							}
						}

						// A split archive was handled above; everything else goes to the native or
						// Java extractors.
						if (splitZipDetected) {
						} else {
							boolean using7zipUn7zip = ensureUn7ZipLoaded();
							boolean isX86 = FileIntentUtils.isX86();
							// Native extraction is used only when the library check passed and the
							// device is not x86. archiveType becomes 87 first, so when
							// extractZipWith7z asks for a password the retry comes back through
							// the type 87 branch.
							if (using7zipUn7zip && !isX86) {
								long startTime = System.currentTimeMillis();

								archiveType = 87;
								if (extractZipWith7z(encoding, password)) {
								} else {
									// a slow failure is reported, a quick one falls back to the java zip classes
									if ((System.currentTimeMillis() - startTime) >= 2000) {
										// A failure after at least 2 s is reported; a quicker one
										// falls back to the Java zip classes, with or without the
										// password.
										throw new Exception(context.getString(R.string.error_extract_file));
									}
									if (!TextUtils.isEmpty(password)) {
										extractZipWithPassword();
									} else {
										boolean[] encryptedTemp = { false };
										try {
											if (!extractZipChecking(encryptedTemp)) {
												throw new Exception(context.getString(R.string.error_extract_file));
											}
										} catch (Exception e) {
											AppLog.logThrowable(e);
											throw e;
										}
										// Encryption found while listing stops this run for the
										// password prompt.
										if (encryptedTemp[0]) {
											completed = false;
										}
									}
								}
							} else if (!TextUtils.isEmpty(password)) {
								extractZipWithPassword();
							} else {
								boolean newEncrypted = false;
								try {
									boolean[] encryptedTemp = { false };
									if ((extractZipChecking(encryptedTemp))) {
										newEncrypted = encryptedTemp[0];
									} else {
										throw new Exception(context.getString(R.string.error_extract_file));
									}
								} catch (Exception e) {
									AppLog.logThrowable(e);
									// An IllegalArgumentException from the Java path switches to
									// native extraction as type 87; any other exception is
									// rethrown to the handlers below.
									if (e instanceof IllegalArgumentException) {
										archiveType = 87;
										if (extractZipWith7z(encoding, password)) {
										} else {
											throw new Exception(context.getString(R.string.error_extract_file));
										}
									} else {
										throw e;
									}
								}

								if (newEncrypted) {
									completed = false;
								}
							}
						}
					}
				} else if (archiveType == 82 || archiveType == 92 || archiveType == 128) {
					// Without a known password requirement the first try uses extractRarWith7z.
					// After a prompt, extractRar is used when the earlier run fell back to it,
					// otherwise extractRarWith7z again with the password.
					if (!passwordRequired) {
						if (extractRarWith7z("")) {
						} else {
							throw new Exception(context.getString(R.string.error_extract_file));
						}
					} else {
						if (rarPasswordRetry) {
							if (extractRar(password, rarFlags)) {
							} else {
								throw new Exception(context.getString(R.string.error_extract_file));
							}
						} else {
							if (extractRarWith7z(password)) {
							} else {
								throw new Exception(context.getString(R.string.error_extract_file));
							}
						}
					}
				} else if (archiveType == 81) {
					// Types 81, 83, 84 and 89 run their Java stream extractors, whose errors
					// arrive as exceptions.
					extractJar();
				} else if (archiveType == 83) {
					extractTar();
				} else if (archiveType == 84) {
					extractTarGz();
				} else if (archiveType == 85) {
					// extractAlzEgg writes error[0]; code 18 adds a note to the message.
					int[] error = new int[1];
					if (!TextUtils.isEmpty(password)) {
						if (extractAlzEgg(password, error)) {
						} else {
							String errMessage = context.getString(R.string.error_extract_file);
							// 18: missing volumes of a split archive
							if (error[0] == 18) {
								errMessage = errMessage + "( " + context.getString(R.string.error_extract_splitfile_for_lack_files) + " )";
							}
							throw new Exception(errMessage);
						}
					} else {
						// Without a password the list is checked first, so an encrypted archive
						// stops for the prompt before anything is written.
						if (checkEncrypted()) {
							// ask for the password first
							completed = false;
						} else {
							if (extractAlzEgg(password, error)) {
							} else {
								String errMessage = context.getString(R.string.error_extract_file);
								if (error[0] == 18) {
									errMessage = errMessage + "( " + context.getString(R.string.error_extract_splitfile_for_lack_files) + " )";
								}
								throw new Exception(errMessage);
							}
						}
					}
				} else if (archiveType == 88) {
					// Types 88, 90 and 91 each have a native path and a Java fallback, chosen by
					// the same library and x86 test.
					boolean using7zipUn7zip = ensureUn7ZipLoaded();
					boolean isX86 = FileIntentUtils.isX86();
					if (using7zipUn7zip && !isX86) {
						retryWith7zip();
					} else {
						extractCompressedStream();
					}
				} else if (archiveType == 89) {
					extractGzip();
				} else if (archiveType == 90) {
					boolean using7zipUn7zip = ensureUn7ZipLoaded();
					boolean isX86 = FileIntentUtils.isX86();
					if (using7zipUn7zip && !isX86) {
						extractNestedArchive();
					} else {
						extractTarBz2();
					}
				} else if (archiveType == 91) {
					boolean using7zipUn7zip = ensureUn7ZipLoaded();
					boolean isX86 = FileIntentUtils.isX86();
					if (using7zipUn7zip && !isX86) {
						extractZip7z();
					} else {
						extractBz2();
					}
				} else if (archiveType == 86) {
					if (!extract7zArchive(password)) {
						throw new Exception(context.getString(R.string.error_extract_file));
					}
				} else if (archiveType == 87) {
					if (!extractZipWith7z(encoding, password)) {
						throw new Exception(context.getString(R.string.error_extract_file));
					}
				} else if (archiveType == 35) {
					// Type 35 ignores the caller's encoding and decodes names as UTF-8.
					encoding = "UTF-8";
					if (!extractZip()) {
						throw new Exception(context.getString(R.string.error_extract_file));
					}
				} else if (archiveType == 94) {
					// Type 94 goes through EncryptedZipArchive, kept in zipProcessor so the
					// password retry reuses it.
					if (zipProcessor == null) {
						zipProcessor = new EncryptedZipArchive(archiveFile);
					}
					zipProcessor.setCharset(encoding);
					passwordRequired = zipProcessor.isEncrypted();

					if (passwordRequired && TextUtils.isEmpty(password)) {
						completed = false;
					} else {
						if (passwordRequired) {
							zipProcessor.setPassword(password);
						}
						int[] errors = new int[1];
						if (!extractZipProcessor(zipProcessor, false, errors)) {
							// 14: compression method not handled here, retry with 7zip
							if (errors[0] != 14) {
								throw new Exception(context.getString(R.string.error_extract_file));
							}
							// archiveType becomes 87 before the native retry, so cancels and error
							// mapping follow that path.
							archiveType = 87;
							if (!extractZipWith7z(encoding, password)) {
								throw new Exception(context.getString(R.string.error_extract_file));
							}
						}
					}
				} else if (archiveType == 95 || archiveType == 0) {
					// Types 95 and 0 use the Java zip classes only.
					if (!TextUtils.isEmpty(password)) {
						extractZipWithPassword();
					} else {
						boolean[] encryptedTemp = { false };
						if ((extractZipChecking(encryptedTemp))) {
							if (encryptedTemp[0]) {
								completed = false;
							}
						} else {
							throw new Exception(context.getString(R.string.error_extract_file));
						}
					}
				}

				// failed is cleared only when the run was not stopped for a password.
				if (completed) {
					doNothing();
					failed = false;
				}
			} catch (ZipPasswordException e) {
				// A password rejected by the password zip classes becomes the password_miss
				// message, and finishTask then cancels the dialog.
				failed = true;
				errorMessage = context.getString(R.string.password_miss);

				AppLog.logThrowable(e);
			} catch (Exception e) {
				failed = true;
				errorMessage = e.getMessage();
				// For types 80 and 87 a message that mentions 'offset' in any letter case is
				// replaced with the corrupted-archive text.
				if (archiveType == 80 || archiveType == 87) {
					if (StringUtils.isNotEmpty(errorMessage)) {
						if (errorMessage.toLowerCase().contains("offset")) {
							errorMessage = context.getString(R.string.msg_archive_file_is_corrupted);
						}
					}
				}
				AppLog.logThrowable(e);
			} catch (OutOfMemoryError err) {
				// Out of memory is reported with a message string from the app, followed by a
				// garbage collection request.
				failed = true;
				errorMessage = ImageViewerApp.getInstance().getString(R.string.mgif_gif_complete_err);

				AppLog.logThrowable(err);

				SystemUtils.requestGarbageCollection();
			} finally {
				// nameMap is emptied on every exit of the run.
				nameMap.clear();
				try {
					byteBuffer.close();
				} catch (IOException e) {
					AppLog.logThrowable(e);
				}
			}

			return 0L;
		}

		/**
		 * Extracts with java.util.jar.JarFile for type 81. Each file entry calls createDirectory
		 * for its parent and adds that parent to dirList, so a folder holding several files is
		 * recorded once per file, up to MAX_FOLDERS.
		 */
		public void extractJar() throws IOException {
			if (!taskRunning) {
				return;
			}
			currentFileName = archiveFile.getName();

			List dirList = new ArrayList();

			// The annotation only silences the resource warning; the finally below closes the
			// JarFile.
			@SuppressWarnings("resource")
			JarFile jarFile = new JarFile(archiveFile);
			// The JarFile size counts every entry, folders included, and gives the total for the
			// overall bar.
			this.totalCount = jarFile.size();
			this.entriesDone = 0;
			try {
				Enumeration entries = jarFile.entries();
				while (entries.hasMoreElements() && taskRunning) {
					this.entriesDone++;
					this.bytesDone = 0;
					this.currentSize = 100;

					JarEntry item = (JarEntry) entries.nextElement();
					this.currentName = item.getName();
					if (item.isDirectory()) {
						File targetFile = new File(outputDir, item.getName());
						checkInsideOutputDir(targetFile);
						if (!FileUtils.createDirectory(context, targetFile.getParentFile(), targetFile.getName())) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}

						// 파일을 먼저 추출하고 상위 폴더에 적용하도록 나중에 사용할 수 있게  폴더 정보 기억하기
						if (dirList.size() < DateTimeFolder.MAX_FOLDERS) dirList.add(new DateTimeFolder(dirList.size(), item.getTime(), targetFile));
					} else {
						this.currentSize = item.getSize();
						File targetFile = new File(outputDir, item.getName());
						checkInsideOutputDir(targetFile);
						if (!FileUtils.createDirectory(context, targetFile.getParentFile().getParentFile(), targetFile.getParentFile().getName())) {
							throw new IOException(context.getString(R.string.error_extract_file));
						}

						// 파일을 먼저 추출하고 상위 폴더에 적용하도록 나중에 사용할 수 있게  폴더 정보 기억하기
						if (dirList.size() < DateTimeFolder.MAX_FOLDERS) dirList.add(new DateTimeFolder(dirList.size(), item.getTime(), targetFile.getParentFile()));

						InputStream jis = jarFile.getInputStream(item);

						OutputStream os = null;
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(targetFile);
							os = fos;
						} catch(FileNotFoundException e) {
							AppLog.logThrowable(e);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ExternalStorage.isInExternalSd(context, targetFile.getParentFile().getAbsolutePath())) {
								try {
									os = ExternalStorage.openOutputStream(context, targetFile.getParentFile(), targetFile.getName());
								} catch (Exception e1) {
									AppLog.logThrowable(e1);
								}
							}
						}
						int counter = 3;
						int reads;
						while ((reads = jis.read(buffer)) != -1 && taskRunning) {
							os.write(buffer, 0, reads);

							this.bytesDone += reads;

							if (counter++ < 3) {
								continue;
							}
							counter = 0;
							reportProgress(ExtractStage.FILE_UPDATE, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
						}

						os.flush();

						jis.close();
						os.close();

						try {
							if (item.getTime() > 0) {
								targetFile.setLastModified(item.getTime());
							}
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}

					// FILE_END after each entry bypasses the throttle, so the entry counter
					// advances on screen for every entry.
					reportProgress(ExtractStage.FILE_END, this.currentSize, this.bytesDone, this.totalCount, this.entriesDone);
				}

				if (taskRunning && dirList.size() > 0) {
					Collections.sort(dirList);
					Iterator it = dirList.iterator();
					while (it.hasNext()) {
						DateTimeFolder dtf = (DateTimeFolder) it.next();
						dtf.restoreTime();
					}
				}
			} finally {
				jarFile.close();
				dirList.clear();
			}
		}

		/**
		 * Drops the buffers when the task is cancelled.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();

			this.buffer = null;
			this.buffer2 = null;
		}

		/**
		 * Runs on the main thread after runExtraction. It stops any native job left for the type,
		 * then returns quietly when the activity is finishing, cancels the dialog with an error
		 * toast on failure, shows the password prompt, or switches the dialog to its done state.
		 */
		protected void finishTask(Long result) {
			super.onPostExecute(result);

			taskRunning = false;
			// Native cancels are sent by type; a run switched to 87 along the way is handled by
			// that branch.
			if (archiveType == 85) {
				try {
					UnEgg.cancelTask();
				} catch (Exception e) {
				}
			} else if (archiveType == 86) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			} else if (archiveType == 87) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			} else if (archiveType == 82) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			// When the host activity is finishing, no dialog or toast is shown; only the buffers
			// are dropped.
			if (context != null && context instanceof Activity && ((Activity) context).isFinishing()) {
				buffer = null;
				buffer2 = null;
				SystemUtils.requestGarbageCollection();
				return;
			}

			if (failed || isCancelled()) {
				try {
					// cancel() runs onCancel, which reports null to the callback before the toast
					// is shown.
					UnZipProgressDialogEx.this.cancel();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				if (TextUtils.isEmpty(errorMessage)) {
					errorMessage = context.getString(R.string.error_extract_file);
				}

				Toasts.showToastDuration(UnZipProgressDialogEx.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
			} else {
				// A run that needs a password and has none ends here instead of in the done state.
				if (passwordRequired && TextUtils.isEmpty(password)) {
					int infoStringRes = R.string.msg_inputpassword;

					String infoMsg = context.getString(infoStringRes) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);

					DialogHelper.showPasswordDialogWithOptions(context, context.getString(R.string.title_inputpassword), infoMsg, "", "", true,
							new ResultCallback() {
								// An empty answer cancels the dialog. Otherwise the password is
								// stored on the dialog and a new ExtractTask starts; the dialog
								// fields left by this run, such as archiveType, splitZipDetected
								// and rarPasswordRetry, steer the new run.
								public void onPassword(String pwd) {
									try {
										if (context != null && context instanceof Activity && ((Activity) context).isFinishing()) {
											return;
										}
										if (TextUtils.isEmpty(pwd)) {
											UnZipProgressDialogEx.this.cancel();
										} else {
											password = pwd;

											// The old task has already finished; stopTask marks it
											// stopped so its late progress reports are ignored.
											if (extractTask != null) {
												extractTask.stopTask();
											}
											extractTask = new ExtractTask(context);
											extractTask.startTask(new File[] { archiveFile, outputDir });
										}
									} catch (Exception e) {
										AppLog.logThrowable(e);
									}
								}

								@Override
								public void run(Object param) {
									onPassword((String) param);
								}
							});

				} else {
					// Success: the cancel button becomes Close and open is enabled, and
					// extractionDone lets onClick run the media scan.
					cancelButton.setText(context.getString(R.string.close_btn));
					openButton.setEnabled(true);
					extractionDone = true;

					if (someFilesMissing) {
						try {
							DialogHelper.showMessageDialogSafely(context, context.getString(R.string.notice), context.getString(R.string.error_zipfile_some_file_not_extracted));
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}

					// The wake lock is released here on success; failures and cancels release it
					// through onStop when the dialog closes.
					releaseWakeLock();

					// performClick goes through onClick, which reports true to the callback and
					// dismisses the dialog.
					if (openWhenDone) {
						openButton.performClick();
					}
				}
			}

			this.buffer = null;
			this.buffer2 = null;
			SystemUtils.requestGarbageCollection();
		}

		/**
		 * Allocates the copy buffers for every type except 85 and 87, whose extraction paths never
		 * read them; a run switched to 87 later keeps the buffers already allocated.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			titleText.setVisibility(View.VISIBLE);

			if ((archiveType != 85) && (archiveType != 87)) {
				if (buffer == null) {
					buffer = new byte[bufferSize];
				}
				if (buffer2 == null) {
					buffer2 = new byte[bufferSize2];
				}
			}
		}

		/**
		 * values are currentSize, bytesDone, totalCount and entriesDone in that order. Worked
		 * example: 5,000,000 of 20,000,000 bytes gives 25 on the first bar, and entry 3 of 12
		 * gives 25 on the second with the text 'name (3/12)'.
		 */
		protected void updateProgressUI(Long... values) {
			super.onProgressUpdate(values);

			// 스레드가 해제된 상태면 화면을 제공할 필요가 없다.
			if (stopped || isCancelled()) {
				return;
			}

			// Names longer than 30 characters are shortened to '...' plus their last 30
			// characters.
			if (lastDisplayName != currentName) {
				lastDisplayName = currentName;
				if (currentName != null && currentName.length() > 30) displayName = "..." + currentName.substring(currentName.length() - 30);
				else displayName = currentName;
			}

			String txt = "";
			// A size of zero or less hides the per-file text and leaves the bar where it was; a
			// negative ratio is clamped to 0.
			if (values[0] > 0) {
				if (titleText.getVisibility() != View.GONE) titleText.setVisibility(View.GONE);

				int pct = 0;
				pct = (int) ((((double) values[1]) / ((double) values[0])) * 100);
				if (pct < 0) {
					pct = 0;
				}

				progressBar1.setProgress(pct);

				txt = String.format("%s (%d)%%", displayName, pct);
			}
			infoText1.setText(txt);

			if (shownFileName != currentFileName) {
				shownFileName = currentFileName;
				if (currentFileName != null && currentFileName.length() > 30) shownDisplayName = "..." + currentFileName.substring(currentFileName.length() - 30);
				else shownDisplayName = shownFileName;
			}

			txt = "";
			// The overall bar is guarded only by totalCount being above zero; its ratio is not
			// clamped.
			if (values[2] > 0) {
				int pct = 0;
				pct = (int) ((((double) values[3]) / (double) values[2]) * 100);
				progressBar2.setProgress(pct);

				txt = String.format("%s (%d/%d)", shownDisplayName, values[3], values[2]);
			}
			infoText2.setText(txt);
		}

		/**
		 * Runs once per task. cancel(false) does not interrupt the worker, so the Java loops stop
		 * when callers clear taskRunning, while native jobs are cancelled here by archive type;
		 * type 82 also cancels UnRar after the extractRar fallback.
		 */
		public void stopTask() {
			if (stopped) {
				return;
			}
			stopped = true;

			cancel(false);

			if (archiveType == 87 || archiveType == 82 || archiveType == 92 || archiveType == 86) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
				if (archiveType == 82) {
					try {
						if (rarPasswordRetry) {
							UnRar.cancelTask();
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			} else if (archiveType == 85) {
				try {
					UnEgg.clearListener();
					UnEgg.cancelTask();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}

		/**
		 * CommonTask uses raw Object parameters; these overrides cast them and forward to the
		 * typed methods.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return runExtraction((File[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishTask((Long) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgressUI((Long[]) values);
		}
	}
}
