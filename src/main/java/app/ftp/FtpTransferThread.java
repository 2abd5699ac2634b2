/*
 * Runs one FTP session on its own thread and executes queued commands one at a time. startWorker
 * stores the settings and starts run(), which connects, reports a "login" result and then takes
 * commands from commandQueue under this object's monitor, waiting while it is empty.
 * processCommand dispatches on the command type, re-reads the server listing and reports through
 * notifyResult; when the control channel fails it reconnects and lists the last directory again.
 * Transfer and delete commands post a progress dialog to the UI thread and block briefly in
 * waitForDialog until it exists; the dialog's callback sets a shared AtomicBoolean that the loops
 * poll and cancels the client. shutdown stops the loop and closes the connection.
 */
package app.ftp;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import ftp.remotesite.FtpListener;
import ftp.remotesite.FtpResultListener;

import app.replace.FileOperations;
import app.replace.HostResolver;
import app.replace.RemoteFile;
import app.replace.RemoteFileClient;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ftp.command.ChangeDirCommand;
import app.ftp.command.ChangeParentDirCommand;
import app.ftp.command.CreateFolderCommand;
import app.ftp.command.CurrentDirListCommand;
import app.ftp.command.DeleteFileArrayCommand;
import app.ftp.command.DownloadAndViewCommand;
import app.ftp.command.DownloadFileArrayCommand;
import app.ftp.command.FtpCommand;
import app.ftp.command.FtpEntry;
import app.ftp.command.FtpSettings;
import app.ftp.command.LoginCommand;
import app.ftp.command.ReconnectCommand;
import app.ftp.command.RenameCommand;
import app.ftp.command.UploadFileArrayCommand;

import org.nornevio.com.enterprisedt.net.ftp.ControlChannelIOException;
import org.nornevio.com.enterprisedt.net.ftp.FTPException;
import org.nornevio.dialog.FtpCmdProgressDialog;
import org.nornevio.dialog.FtpDeleteProgressDialog;
import org.nornevio.exception.UserCancelException;
import org.dalvero.zipperplus.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.FileUtils2;

import app.ftp.ops.LocalTreeWalker;
import app.ftp.ops.RemoteDeleter;
import app.ftp.ops.RemoteDownloader;

/**
 * The command hand-off (enqueue, run, shutdown) and the dialog hand-off (waitForDialog,
 * notifyDialogWaiter) both use this object's monitor.
 */
public class FtpTransferThread extends Thread {
	/** Ftp client 객체 working thread에서 생성된다. */
	RemoteFileClient client;
	/** 연결 상태를 표시한다 */
	private boolean connected;
	/**
	 * Created on the UI thread by the show*Dialog methods, updated from TransferListener and
	 * nulled by cancelProgressDialog.
	 */
	private FtpCmdProgressDialog progressDialog;
	/**
	 * Passed to RemoteDeleter so deletion can report progress; closeDeleteDialog nulls it.
	 */
	private FtpDeleteProgressDialog deleteDialog;
	/** ftp event listener들을 유지하기 위한 변수 */
	private Vector listeners = new Vector();
	/**
	 * FtpResultListener instances fed by notifyResult; addCallback keeps out duplicates.
	 */
	private Vector callbacks = new Vector();
	/** working thread가 수행되고 있는 동안 true가 된다 */
	protected boolean running = false;
	/** ftp command를 처리하기 위한 큐 */
	protected ArrayList commandQueue = new ArrayList();
	/** 현재 경로명 */
	private String currentDir;
	/**
	 * Supplies strings, dialogs and the UI thread; runOnUi drops work once this activity is no
	 * longer alive.
	 */
	private Activity activity;
	/**
	 * Set by startWorker and read again on every reconnect; connect writes a default encoding back
	 * into it.
	 */
	private FtpSettings settings;
	/**
	 * True only while the worker is blocked in waitForDialog, so notifyDialogWaiter notifies only
	 * then.
	 */
	private AtomicBoolean dialogWaiting = new AtomicBoolean(false);

	public FtpTransferThread(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Does nothing without a client; connect calls it right after creating a fresh one, before
	 * host and login are set.
	 */
	public void setTransferMode() {
		if (client == null) {
			return;
		}
		try {
			client.getTransferSettings().setTransferMode(HostResolver.DEFAULT_TRANSFER_MODE);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	/**
	 * working thread를 시작한다
	 * @param settings
	 */
	public void startWorker(FtpSettings settings) {
		// A second call while running is ignored; a Thread can be started only once, so this is
		// meant to be called once per instance.
		if (running) {
			return;
		}
		this.settings = settings;

		// Set before start() so the loop in run() sees true on its first check.
		running = true;
		start();
	}

	/** working thread를 중단시킨다 */
	public void stopWorker() {
		shutdown();
	}

	/**
	 * 
	 * @param serverName
	 * @param port
	 * @param user
	 * @param password
	 * @return true가 넘어오면 접속 성공
	 */
	private boolean connect(String serverName, int port, String user, String password) {
		// 해당 FTPClient객체가 만들어져있으면 쫓아낸다.
		if (client != null) {
			// Closes any previous client so a reconnect starts from a fresh one; a close failure
			// is logged and ignored.
			try {
				client.close();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		client = new RemoteFileClient();
		setTransferMode();
        try {
    		client.setHost(serverName);
    		client.setPort(port);
    		client.setUser(user);
    		client.setPassword(password);
    		// TransferListener turns the client's transfer events into broadcast messages and
    		// progress-dialog updates.
    		client.setFileOperations(new TransferListener());
    		client.getTimeouts().setConnectTimeout(500);
    		client.getTimeouts().setReadTimeout(1000);
    		// A null or empty encoding becomes "UTF-8" and is stored back in settings, so later
    		// reconnects use the same value.
    		if (TextUtils.isEmpty(settings.getEncoding())) {
    			settings.setEncoding("UTF-8");
    		}
    		client.setEncoding(settings.getEncoding());
    		client.open();
    		
    		// If open() returns without throwing but the client is not connected, control falls to
    		// return false and the client stays non-null.
    		if (client.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        	// On any failure the client is closed and nulled, so isConnected() then reports false.
        	if (client != null) {
        		try {
        			client.close();
        		} catch (Exception e1) {
        			AppLog.logThrowable(e1);
        		} finally {
        			client = null;
        		}
        	}
        }
		return false;
	}

	/**
	 * 디렉토리 리스팅
	 * 
	 * @return 디렉토리 속에 있는 세부 항목들을 가진 배열을 리턴
	 * @throws IOException
	 * @throws ParseException
	 * @throws FTPException
	 */
	private RemoteFile[] listDirectory() throws IOException, ParseException, FTPException {
		// No client yields null, which fillListing turns into a false result.
		if (client == null) {
			return null;
		}
		// "." lists the server's current directory; each name is also printed to standard output.
		RemoteFile[] files = client.listFiles(".");
		for (int i = 0; i < files.length; i++) {
			System.out.println(files[i].getName());
		}
		return files;
	}

	/**
	 * 현재 디렉토리 전체 경로명 리턴
	 * 
	 * @return
	 */
	public String getCurrentDir() {
		return currentDir;
	}

	/**
	 * 연결 상태를 리턴
	 * 
	 * @return
	 */
	public boolean isConnected() {
		return (client != null) ? client.isConnected() : false;
	}

	/**
	 * 사용자 listener들에게 메시지 전송을 요청한다
	 * 
	 * @param msg
	 *            송신할 메시지
	 */
	public void broadcastMessage(String msg) {
		// Runs on the calling thread, which may be the worker or a thread from which the client
		// reports transfer events.
		for (int i = 0; i < listeners.size(); i++) {
			FtpListener pit = (FtpListener) listeners.elementAt(i);
			pit.onMessage(msg);
		}
	}
	
	/**
	 * command 실행후 그 결과값을 notify한다.<br/>
	 */
	public void notifyResult(String cmd, boolean result, FtpCommand msg) {
		// Called from the worker thread, so listeners receive results off the UI thread.
		for (int i = 0; i < callbacks.size(); i++) {
			FtpResultListener pit = (FtpResultListener) callbacks.elementAt(i);
			pit.onResult(cmd, result, msg);
		}
	}

	public void notifyProgressMessage(String msg) {
		for (int i = 0; i < listeners.size(); i++) {
			FtpListener pit = (FtpListener) listeners.elementAt(i);
			pit.onProgressMessage(msg);
		}
	}

	/**
	 * working thread를 통해서 수행할 ftp command를 queue에 등록하고<br/>
	 * run() 메쏘드내에서 수행한다<br/>
	 * 
	 * @param command
	 *            수행하고 할 ftp command
	 */
	public void enqueue(FtpCommand command) {
		// Commands offered while not connected are dropped silently; notify wakes run() from its
		// wait on the same monitor.
		synchronized (this) {
			if (connected) {
				commandQueue.add(command);
				notify();
			}
		}
	}

	public final void runOnUi(Runnable runable) {
		// When the activity is gone the runnable is discarded, so a dialog never appears and
		// waitForDialog returns only after its 2000 timeout.
		if (ActivityUtils.isActivityAlive(activity)) {
			activity.runOnUiThread(runable);
		}
	}
	
	/** 연산후 대부분 FTP command는 명령 수행시마다 현재 서버내 목록을 읽어올 필요가 있다 */
	public void processCommand(FtpCommand cmd) {
		// result stays false unless a branch succeeds; it is what notifyResult reports at the end.
		boolean result = false;
		try {
			if (cmd instanceof CurrentDirListCommand) {
				result = fillListing(cmd);
			} else if (cmd instanceof ChangeDirCommand) {
				ChangeDirCommand chcmd = (ChangeDirCommand) cmd;
				client.changeDirectory(chcmd.path);
				result = fillListing(cmd);
			} else if (cmd instanceof ChangeParentDirCommand) {
				ChangeParentDirCommand chcmd = (ChangeParentDirCommand) cmd;
				// If moving up fails while already at the external storage root, the client jumps
				// to "/" instead; any other failure is rethrown to the outer handlers.
				try {
					client.changeToParentDirectory();
				} catch (FTPException e) {
					AppLog.logThrowable(e);
					String curDir = client.getCurrentDirectory();
					if (StringUtils.isNotEmpty(curDir)) {
						File dir = new File(curDir);
						if (FileUtils2.isSameFile(dir, Environment.getExternalStorageDirectory())) {
							client.changeDirectory("/");
						} else {
							throw e;
						}
					} else {
						throw e;
					}
				}
				result = fillListing(cmd);
			} else if (cmd instanceof DownloadAndViewCommand) {
				// Hides any leftover progress dialog before the new one is posted.
				hideProgressDialog();
				try {
					AtomicBoolean cancelFlag = new AtomicBoolean(false);
					DownloadAndViewCommand downCmd = (DownloadAndViewCommand) cmd;
					long totalSize = downCmd.fileSize;
					// The dialog is built on the UI thread; waitForDialog blocks up to 2000 for it
					// so transfer events find progressDialog set.
					runOnUi(()-> showDownloadDialog(cancelFlag));
					waitForDialog();
					client.downloadFile(downCmd.localDir, downCmd.remotePath, totalSize, cancelFlag);
					// A cancel from the dialog returns at once: no result is notified, no dialog
					// is hidden here and connected/currentDir are not refreshed.
					if (cancelFlag.get()) {
						return;
					}
					// For example localDir "/sdcard/Download" and remotePath "a.txt" give
					// "/sdcard/Download/a.txt".
					File downFile = new File(downCmd.localDir + File.separator + downCmd.remotePath); 
					// Success means a regular file now exists at localDir/remotePath (folder, then name).
					result = downFile.exists() && downFile.isFile();
				} catch (Exception e) {
					AppLog.logThrowable(e);
					// Failure leaves result false; processing continues, so listeners still
					// receive a false result.
					notifyProgressMessage(activity.getString(R.string.error_file_downloading));
				}
			} else if (cmd instanceof DownloadFileArrayCommand) {
				hideProgressDialog();
				try {
					AtomicBoolean cancelFlag = new AtomicBoolean(false);
					DownloadFileArrayCommand downCmd = (DownloadFileArrayCommand) cmd;
					final String localDir = downCmd.localDir;
					runOnUi(()-> showDownloadFileDialog(localDir, cancelFlag));
					waitForDialog();
					// The flag is checked only between entries; stopping inside one entry depends
					// on the downloader or client observing the same flag.
					for (int i = 0; i < downCmd.files.size(); i++) {
						if (cancelFlag.get()) {
							break;
						}
						FtpEntry fd = (FtpEntry) downCmd.files.get(i);
						
						// Entries that are neither folders nor isFile() are skipped.
						if (fd.isFolder()) {
							// Folders go through RemoteDownloader; plain files use the entry's
							// size as the expected total.
							RemoteDownloader remoteDownloader = new RemoteDownloader(client, client.getMonitor());
							remoteDownloader.downloadDirectory(downCmd.localDir, fd.getName(), cancelFlag);
						} else if (fd.isFile()) {
							client.downloadFile(downCmd.localDir, fd.getName(), fd.getSize(), cancelFlag);
						}
					}
					// On cancel the method returns without notifying a result.
					if (cancelFlag.get()) {
						return;
					}
					// True only when every entry finished without an exception.
					result = true;
					notifyProgressMessage(activity.getString(R.string.msg_succeed_download_file));
				} catch (UserCancelException e) {
					AppLog.logThrowable(e);
				} catch (Exception e) {
					AppLog.logThrowable(e);
					notifyProgressMessage(activity.getString(R.string.error_file_downloading));
				}
			} else if (cmd instanceof UploadFileArrayCommand) {
				hideProgressDialog();				
				try {
					AtomicBoolean cancelFlag = new AtomicBoolean(false);
					UploadFileArrayCommand ufaCmd = (UploadFileArrayCommand) cmd;
					final String dir = ufaCmd.remoteDir;
					runOnUi(()-> showUploadDialog(dir, cancelFlag));
					waitForDialog();
					for (int i = 0; i < ufaCmd.files.size(); i++) {
						if (cancelFlag.get()) {
							break;
						}
						FtpEntry fd = (FtpEntry) ufaCmd.files.get(i);
						
						if (fd.isFolder()) {
							// Folders are walked with walkDirectory; files use processFile with
							// the local length, which is 0 if the path does not exist.
							LocalTreeWalker ltw = new LocalTreeWalker(client.getMonitor());
							ltw.walkDirectory(fd.getName(), cancelFlag);
						} else if (fd.isFile()) {
							LocalTreeWalker ltw = new LocalTreeWalker(client.getMonitor());
							ltw.processFile(fd.getName(), new File(fd.getName()).length(), cancelFlag);
						}
					}
					// The finally block still runs fillListing before this return takes effect, so
					// the listing is refreshed even on cancel, though no result is notified.
					if (cancelFlag.get()) {
						return;
					}
					// result is not set here; it comes only from the listing in finally, so it
					// reflects whether the refresh succeeded, not the upload.
					notifyProgressMessage(activity.getString(R.string.msg_succeed_upload_file));
				} catch (Exception e) {
					AppLog.logThrowable(e);
					notifyProgressMessage(activity.getString(R.string.error_file_uploading));
				} finally {
					// An exception thrown here escapes to the outer handlers.
					result = fillListing(cmd);					
				}
			} else if (cmd instanceof RenameCommand) {
				try {
					RenameCommand rCmd = (RenameCommand) cmd;
					// Any failure is only logged, leaving result false with no progress message.
					client.rename(rCmd.fromName, rCmd.toName);
					result = fillListing(cmd);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			} else if (cmd instanceof CreateFolderCommand) {
				try {
					CreateFolderCommand cfCmd = (CreateFolderCommand) cmd;
					// As with rename, a failure is only logged and result stays false.
					client.createDirectory(cfCmd.folderName);
					result = fillListing(cmd);
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			} else if (cmd instanceof DeleteFileArrayCommand) {
				try {
					// Closes a leftover delete dialog before a new one is posted.
					hideDeleteDialog();
					AtomicBoolean cancelFlag = new AtomicBoolean(false);
					DeleteFileArrayCommand delCmd = (DeleteFileArrayCommand) cmd;
					runOnUi(()-> showDeleteDialog(cancelFlag));
					waitForDialog();
					
					for (int i = 0; i < delCmd.files.size(); i++) {
						if (cancelFlag.get()) {
							break;
						}
						FtpEntry fd = (FtpEntry) delCmd.files.get(i);
						
						if (fd.isFolder()) {
							RemoteDeleter dd = new RemoteDeleter(client, client.getMonitor());
							// The delete dialog shown above is handed over so the deleter can
							// report each removal.
							dd.deleteDirectory(fd.getName(), deleteDialog, cancelFlag);
						} else if (fd.isFile()) {
							RemoteDeleter dd = new RemoteDeleter(client, client.getMonitor());
							dd.deleteFile(fd.getName(), deleteDialog, cancelFlag);
						}
					}
					// As with upload, finally refreshes the listing before this return completes,
					// and no result is notified.
					if (cancelFlag.get()) {
						return;
					}

					notifyProgressMessage(activity.getString(R.string.msg_succeed_delete_file));
				} catch (UserCancelException e) {
					AppLog.logThrowable(e);
				} catch (Exception e) {
					AppLog.logThrowable(e);
					notifyProgressMessage(activity.getString(R.string.error_file_deleting));
				} finally {
					result = fillListing(cmd);					
				}
			} else if (cmd instanceof ReconnectCommand) {
				// Deliberately routes a reconnect request into the ControlChannelIOException
				// handler below.
				throw new ControlChannelIOException("");
			}
			// 명령 수행 후 연결 상태와 현재 경로를 갱신한다
			connected = client.isConnected();
			// Kept so the reconnect path can return to the last directory that was reached.
			currentDir = client.getCurrentDirectory();
		} catch (ControlChannelIOException e) {
			AppLog.logThrowable(e);
			broadcastMessage(cmd.toString());
			// After shutdown no reconnect is attempted.
			if (!running) {
				return;
			}
			notifyProgressMessage(activity.getString(R.string.ftp_reconnect_server));
			// 일단 연결을 끊었다가 다시 수행
			synchronized (this) {
				// Commands queued before the drop are discarded; while connected is false enqueue
				// also refuses new ones.
				connected = false;
				commandQueue.clear();
			}
			boolean connectOk = connect(settings.getAddress(), settings.getPort(), settings.getUserName(), settings.getPassword());
			// If reconnecting fails, control falls through to report false for this command, and
			// connected stays false, so later enqueue calls are dropped.
			if (connectOk && running) {
				try {
					// The relisted directory is reported as a ChangeDirCommand result rather than
					// as the original command.
					ChangeDirCommand ccmd = new ChangeDirCommand(currentDir);
					client.changeDirectory(ccmd.path);
					RemoteFile[] files = listDirectory();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							ccmd.getItems().add(files[i]);
						}
						result = true;
					} else {
						result = false;
					}
					notifyResult(ccmd.getName(), result, ccmd);
					// 성공적으로 재연결할 수 있었다면 연결상태를 true로 변경하고 종료한다
					connected = true;
				} catch (Exception e1) {
					AppLog.logThrowable(e1);
				}
				// Returns without hiding dialogs or reporting the original command; only the
				// ChangeDirCommand result above is sent.
				return;
			}
		} catch (Exception e) {
			// Any other failure is logged and the command's text is broadcast; result stays false.
			AppLog.logThrowable(e);
			broadcastMessage(cmd.toString());
		}
		
		// Every path that reaches here closes both dialogs, whatever the outcome.
		hideProgressDialog();
		hideDeleteDialog();
		
		// After shutdown no results are delivered.
		if (running) {
			notifyResult(cmd.getName(), result, cmd);
		}
	}
	
	/**
	 * Runs on the UI thread via runOnUi; the UploadCallback shares cancelFlag with the worker
	 * loop, and notifyDialogWaiter releases the worker waiting in waitForDialog.
	 */
	private void showUploadDialog(final String dir, AtomicBoolean cancelFlag) {
		progressDialog = FtpCmdProgressDialog.show(activity, 
				2, 
				activity.getString(R.string.ftp_uploading), dir, 
				new UploadCallback(this, cancelFlag));
		notifyDialogWaiter();
	}
	
	/**
	 * Same hand-off as the upload dialog, titled with the local target folder.
	 */
	private void showDownloadFileDialog(final String local, AtomicBoolean cancelFlag) {
		progressDialog = FtpCmdProgressDialog.show(activity, 
			1, activity.getString(R.string.ftp_downloading), 
			local, new DownloadFileCallback(this, cancelFlag));
		notifyDialogWaiter();
	}
	
	/**
	 * Starts with an empty name; downloadStarted fills in the file name and size.
	 */
	private void showDownloadDialog(AtomicBoolean cancelFlag) {
		progressDialog = FtpCmdProgressDialog.show(activity, 
			1, activity.getString(R.string.ftp_downloading), 
			"", new DownloadCallback(this, cancelFlag));
		notifyDialogWaiter();
	}
	
	/**
	 * The delete dialog is kept separately in deleteDialog and closed with dismiss rather than
	 * cancel.
	 */
	private void showDeleteDialog(AtomicBoolean cancelFlag) {
		deleteDialog = FtpDeleteProgressDialog.show(activity, 
			activity.getString(R.string.menu_item_delete), 
			new DeleteCallback(this, cancelFlag)
		);
		notifyDialogWaiter();
	}
	
	/**
	 * Must run on the UI thread; hideProgressDialog ensures this. The field is nulled even if
	 * cancel throws or the activity is gone.
	 */
	void cancelProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing() && ActivityUtils.isActivityAlive(activity)) {
				progressDialog.cancel();
			}	
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			progressDialog = null;
		}
	}
	
	/**
	 * Re-checks the field on the UI thread, since it may have been cleared between posting and
	 * running.
	 */
	private void dismissDeleteDialogOnUi() {
		if (deleteDialog != null) {
			closeDeleteDialog();
		}
	}
	
	/**
	 * Must run on the UI thread; deleteDialog is nulled whatever the outcome.
	 */
	void closeDeleteDialog() {
		try {
			if (deleteDialog != null && deleteDialog.isShowing() && ActivityUtils.isActivityAlive(activity)) {
				deleteDialog.dismiss();
			}	
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			deleteDialog = null;
		}
	}
	
	/**
	 * On the main thread it closes directly; otherwise the close is posted and is dropped if the
	 * activity is gone, leaving the field set.
	 */
	void hideProgressDialog() {
		if (progressDialog != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				cancelProgressDialog();
			} else {
				runOnUi(this::cancelProgressDialog);
			}
		}
	}
	
	/**
	 * Same thread routing as hideProgressDialog, for the delete dialog.
	 */
	void hideDeleteDialog() {
		if (deleteDialog != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				closeDeleteDialog();
			} else {
				runOnUi(()->dismissDeleteDialogOnUi());
			}
		}
	}

	/**
	 * Clears the items first so a reused command does not pile up entries; a null listing gives
	 * false, while an empty directory gives true with no items.
	 */
	private boolean fillListing(FtpCommand command) throws IOException, ParseException, FTPException {
		command.getItems().clear();
		boolean result = false;
		RemoteFile[] files = listDirectory();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				command.getItems().add(files[i]);
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Duplicates are ignored, so a listener receives each message once.
	 */
	public void addListener(FtpListener pit) {
		if (!listeners.contains(pit)) {
			listeners.add(pit);
		}
	}
	
	/**
	 * command 응답 결과(callback) 리스너를 등록한다.<br/>
	 */
	public void addCallback(FtpResultListener pit) {
		// Duplicates are ignored, so a listener receives each result once.
		if (!callbacks.contains(pit)) {
			callbacks.add(pit);
		}
	}

	/** working thread 구현부 */
	@Override
	public void run() {
		// connection
		boolean success = connect(settings.getAddress(), settings.getPort(), settings.getUserName(), settings.getPassword());
		// A failed login skips the loop below, so the thread ends right after reporting false.
		connected = success;

		// The login result is always reported, success or failure.
		notifyResult("login", success, new LoginCommand());

		while (success) {
			FtpCommand cmd = null;
			// command queue synchronized
			synchronized (this) {
				if (!running) {
					break;
				}
				try {
					// Waits for a notify from enqueue or shutdown; shutdown's interrupt also ends
					// the wait and the running check below then exits.
					if (commandQueue.isEmpty()) {
						wait();
					}
				} catch (InterruptedException e) {
				}
				if (!running) {
					break;
				}
				// Oldest command first; it is processed outside the lock so enqueue is not blocked
				// during long transfers.
				cmd = (FtpCommand) commandQueue.remove(0);
			}

			if (cmd != null) {
				processCommand(cmd);
			}
		}
		// From here enqueue drops commands because connected is false.
		connected = false;
		running = false;

		commandQueue.clear();
	}

	/**
	 * wait releases the monitor so notifyDialogWaiter can enter; if the dialog was shown before
	 * the flag was set, the notify is skipped and the wait runs the full 2000.
	 */
	public synchronized void waitForDialog() {
		dialogWaiting.set(true);
		try {
			wait(2000L);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		dialogWaiting.set(false);
	}
	
	/**
	 * Notifies only while a worker is waiting, so a call made when no one waits has no effect.
	 */
	public synchronized void notifyDialogWaiter() {
		if (dialogWaiting.get()) {
			notify();
		}
	}

	/**
	 * Dialogs are hidden first; the client is nulled even when close throws.
	 */
	public void disconnect() {
		hideProgressDialog();
		hideDeleteDialog();
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			client = null;
		}
	}

	/**
	 * working thread를 멈추고 모든 listener들과 callback들을 해제한다
	 */
	public void shutdown() {
		// Clearing running and the queue under the lock makes the loop exit at its next check;
		// notify and interrupt wake it from wait.
		try {
			synchronized (this) {
				running = false;
				commandQueue.clear();
				notify();
				interrupt();
			}
			if (client != null) {
				// Aborts a transfer in progress so a blocked operation on the worker returns.
				client.cancel();
			}
			// Listeners are cleared before disconnect, so nothing is reported after this point.
			listeners.clear();
			callbacks.clear();
			disconnect();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * event logger
	 */
	class TransferListener implements FileOperations {
		/* (non-Javadoc)
		 * @see app.replace.FileOperations#uploadCompleted(java.lang.String, java.lang.String)
		 */
		@Override
		public void uploadCompleted(String tag, String fileName) {
			// Called by the client during transfers, so the dialog is updated from the worker
			// side, not the UI thread.
			broadcastMessage("Completed upload: " + fileName);
			if (progressDialog != null) {
				progressDialog.setFileName(fileName); 
			}
		}

		/* (non-Javadoc)
		 * @see app.replace.FileOperations#downloadCompleted(java.lang.String, java.lang.String)
		 */
		@Override
		public void downloadCompleted(String tag, String fileName) {
			broadcastMessage("Completed download: " + fileName);
			if (progressDialog != null) {
				progressDialog.setCurrentFileName(fileName); 
			}
		}

		/* (non-Javadoc)
		 * @see app.replace.FileOperations#uploadStarted(java.lang.String, java.lang.String, long)
		 */
		@Override
		public void uploadStarted(String tag, String fileName, long size) {
			broadcastMessage("Started upload: " + fileName);
			if (progressDialog != null) {
				progressDialog.startNewFile(fileName, size); 
			}
		}

		/* (non-Javadoc)
		 * @see app.replace.FileOperations#commandSent(java.lang.String, java.lang.String)
		 */
		@Override
		public void commandSent(String tag, String command) {
			AppLog.logDebug("Client", "Command sent: " + command);
			broadcastMessage("Command sent: " + command);
		}

		/* (non-Javadoc)
		 * @see app.replace.FileOperations#replyReceived(java.lang.String, java.lang.String)
		 */
		@Override
		public void replyReceived(String tag, String reply) {
			broadcastMessage("Reply received: " + reply);
		}

		/* (non-Javadoc)
		 * @see app.replace.FileOperations#downloadStarted(java.lang.String, java.lang.String, long)
		 */
		@Override
		public void downloadStarted(String tag, String fileName, long totalSize) {
			broadcastMessage("Started download: " + fileName);
			if (progressDialog != null) {
				progressDialog.startNewFileWithTotal(fileName, totalSize); 
			}
		}

		@Override
		public void bytesTransferred(String tag, String fileName, long totalBytesTransferred) {
			AppLog.logDebug("Client", "Bytes transferred=" + totalBytesTransferred);
			if (progressDialog != null) {
				// The total is read back from the dialog, where startNewFileWithTotal stored it,
				// rather than supplied by the client here.
				progressDialog.updateProgress(fileName, progressDialog.getTotalSize(), totalBytesTransferred, 0, 0); 
			}						
		}

		
	}

	/**
	 * Null before connect, after a failed connect and after disconnect.
	 */
	public RemoteFileClient getClient() {
		return client;
	}
	
}
