/*
 * A horizontal progress dialog that restores a list of recycle items out of the hidden area into a
 * target folder. When the dialog is created, it sizes the bar from the item list and runs a
 * free-space check over the items' files. Only if that check passes does it write the items to a
 * named cache and start a background service, passing the target, cache name, overwrite and move
 * flags. Progress, completion and overwrite conflicts come back as EventBus events on the main
 * thread while the dialog is started. Cancel or dismiss stops the check task and any service this
 * dialog started.
 */
package pelmelix.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import callback.ResultCallback;

import pelmelix.movemodule.HiddenZoneMoveJob;
import pelmelix.movemodule.HiddenzoneService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.CacheUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;

import recyclebin.RecycleItem;

import org.greenrobot.eventbus.Subscribe;

import trashcan.except.MoveFileException;
import trashcan.task.CalculateUsableSpaceTask;

/**
 * 보안폴더에서 보안폴더 해제시 사용하는 진행정도 다이얼로그 클래스
 */
public class MoveFromHiddenZoneProgressDialog2 extends ProgressDialog {
	
	private static final String TAG = MoveFromHiddenZoneProgressDialog2.class.getSimpleName();
	private final boolean enabled = true;
	private Context context;
	private int totalCount = 0;
	private int progressCount = 0;
	/**
	 * Set by the dismiss listener, so that a space-check result arriving after the dialog has
	 * closed does not start the service.
	 */
	private boolean dismissed = false;
	private ResultCallback completionCallback;
	private ResultCallback errorCallback;
	/**
	 * Holds RecycleItem objects. It must be set before show(), because onCreate reads its size and
	 * hands it to the space check.
	 */
	private List cacheFiles = new ArrayList();
	private CalculateUsableSpaceTask usableSpaceTask;
	private File targetFolder;
	private boolean overwrite = false;
	private boolean move = false;
	/**
	 * Becomes true only after startService succeeds, so a stop request goes out only for a service
	 * this dialog actually started.
	 */
	private boolean restoreStarted = false;
	
	/**
	 * 생성자
	 * 
	 * @param context	context
	 */
	public MoveFromHiddenZoneProgressDialog2(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * 복원시에 여유공간 점검하는 루틴
	 */
	private void startSpaceCheck() {
		// Copies each item's file into an array sized from the list; the index bound keeps writes
		// inside that array.
		List files = cacheFiles;
		int filesLength = files.size();
		File[] fileArray = new File[filesLength];
		int index = 0;
		for (Iterator it = files.iterator(); it.hasNext(); ) {
			if (index >= filesLength)
				break;
			fileArray[index++] = (((RecycleItem)it.next()).getFile());
		}
		
		usableSpaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.Listener() {
			
			@Override
			public void onResult(boolean result) {
				// A result is acted on only while the dialog is still open.
				if (!MoveFromHiddenZoneProgressDialog2.this.dismissed) {
					if (result) {
						try {
							startRestoreService(context, targetFolder, cacheFiles);
						} catch (IOException e) {
							AppLog.logThrowable(e);
							// Only an exception with a non-empty message shows a toast and closes
							// the dialog; otherwise the error is only logged and the dialog stays
							// up.
							if (StringUtils.isNotEmpty(e.getMessage())) {
								Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_LONG);
								dismiss();
							}
						}
					} else {
						// there is no free space on destination storage
						Toasts.showResToastDuration(context, R.string.no_space_fail, Toast.LENGTH_LONG);
						dismiss();
					}
				}
			}
		});
		// For a move, ignore-root is set only when the target lies outside primary external
		// storage (a null target sets nothing); a copy always sets it.
		if (move) {
			if (targetFolder != null) {
				if (!targetFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					usableSpaceTask.setIgnoreRoot(true);
				}
			} 
		} else {
			usableSpaceTask.setIgnoreRoot(true);
		}
		usableSpaceTask.startTask(fileArray);
	}
	
	/**
	 * 복원 서비스 시작
	 */
	private void startRestoreService(Context context, File targetFolder, List cacheFiles) throws IOException {
		// A null or empty list starts nothing, so restoreStarted stays false and the bar never
		// advances.
		if (cacheFiles != null && cacheFiles.size() > 0) {
			RecycleItem[] array = (RecycleItem[]) cacheFiles.toArray(new RecycleItem[cacheFiles.size()]);
			// The items reach the service through a cache written under this name, and the intent
			// carries only the name.
			String cacheName = "hiddenzone_service_cache_restore_hidden";
			CacheUtil.writeObjectArray(context, cacheName, array);
			Intent intent = new Intent(context, HiddenzoneService.class);
			intent.setAction(HiddenzoneService.ActionType.RESTORE_FROM_HIDDEN.getAction());
			intent.putExtra(HiddenzoneService.ExtraKey.TargetFolder.getKey(), targetFolder.getAbsolutePath());
			intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), cacheName);
			intent.putExtra(HiddenzoneService.ExtraKey.IsOverWrite.getKey(), overwrite);
			intent.putExtra(HiddenzoneService.ExtraKey.IsMove.getKey(), move);
			context.startService(intent);
			restoreStarted = true;
		}
	}

	/**
	 * 복원 서비스 중지
	 */
	private void stopRestoreService() {
		// The flag is cleared before the request, so cancel followed by dismiss sends the stop
		// request only once.
		if (restoreStarted) {
			restoreStarted = false;
			HiddenzoneService.requestStopService(getContext());
		}
	}

	/**
	 * 파일 복사시에 프로그레스쪽을 보여주는 다이얼로그를 생성하고 보여주는 함수
	 * 
	 * @param context	context
	 * @param title	다이얼로그에 사용될 제목
	 * @param message	다이얼로그에 사용될 메세지
	 * @param targetFolder	대상 폴더
	 * @param files	복사할 파일들
	 * @param move	이동 여부
	 * @param overwrite	파일 충돌시 덮어쓰기 여부
	 * @param completionCallback	작업완료 수신자
	 * @param errorCallback	에러 수신자
	 * @return		MoveFromHiddenZoneProgressDialog2 를 반환
	 */
	public static MoveFromHiddenZoneProgressDialog2 createAndShow(Context context, CharSequence title, CharSequence message,
		File targetFolder, List files, boolean move, boolean overwrite,
		ResultCallback completionCallback, ResultCallback errorCallback) {
		MoveFromHiddenZoneProgressDialog2 dialog = new MoveFromHiddenZoneProgressDialog2(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        // This null listener is replaced in onCreate by one that stops the check task and the
        // service.
        dialog.setOnCancelListener(null);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTargetFolder(targetFolder);
		dialog.setCacheFiles(files);
		dialog.setMove(move);
		dialog.setOverwrite(overwrite);
		dialog.setCompletionCallback(completionCallback);
		dialog.setErrorCallback(errorCallback);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
		return dialog;
	}

	@Override
	public void dismiss() {
		// Any exception from super.dismiss is logged rather than thrown, so stopRestoreService
		// still runs.
		try {
			super.dismiss();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		stopRestoreService();
	}
	
	/**
	 * 작업 완료후 콜백을 설정하는 함수
	 * @param completionCallback		작업 완료후 콜백
	 */
	public void setCompletionCallback(ResultCallback completionCallback) {
		this.completionCallback = completionCallback;
	}
	
	/**
	 * 에러 발생시 콜백 설정
	 * @param errorCallback		작업 중 에러 콜백
	 */
	public void setErrorCallback(ResultCallback errorCallback) {
		this.errorCallback = errorCallback;
	}
	
	/**
	 * 대상 파일들을 설정하는 함수
	 * 
	 * @param cacheFiles	RecycleItem 목록
	 */
	public void setCacheFiles(List cacheFiles) {
		this.cacheFiles = cacheFiles;
	}
	
	/**
	 * 초기 셋팅 함수
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The bar first counts items; the first progress event switches it to a percentage scale
		// with a maximum of 100.
		totalCount = cacheFiles.size();
		setCancelable(true);
		setMax(totalCount);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling stops the space check if it exists, and stops the service if it was started.
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (usableSpaceTask != null) {
					usableSpaceTask.stopTask();
				}
				stopRestoreService();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
			}
		});
		
		startSpaceCheck();
	}
	
	/**
	 * EventBus 를 통한 작업 진행 및 완료 수신 함수
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventBusHelper.Event event) {
		// Events already marked cancelled are ignored.
		if (event == null) return;
		if (!event.isCanceled()) {
			switch (event.type) {
				case RestoreFromHidden:
					if (event.data != null) {
						if (event.data instanceof HiddenZoneMoveJob.MoveEvent) {
							HiddenZoneMoveJob.MoveEvent moveEvent = (HiddenZoneMoveJob.MoveEvent) event.data;
							AppLog.logDebug(TAG, moveEvent.type.name());
							switch (moveEvent.type) {
							case Start :
							case Update :
							case End :
								// The update is skipped when the total is zero or less, which
								// avoids dividing by zero.
								if (moveEvent.totalCount > 0) {
									// For example, doneCount 3 and totalCount 8 give 37.5, which
									// is cast to progress 37 out of 100.
									final double rateVal = ((double) moveEvent.doneCount / (double) moveEvent.totalCount) * 100;
									final String strMsg = String.format("%s (%d/%d)", moveEvent.jobLabel, moveEvent.doneCount,
											moveEvent.totalCount);
									try {
										setMessage(strMsg);
										setMax(100);
										setProgress((int) rateVal);
									} catch (NumberFormatException e) {
										AppLog.logThrowable(e);
									}
								}
								// On End, the completion callback and the dismiss run 100 ms later
								// on the app's main handler, so the last progress update is drawn
								// first.
								if (moveEvent.type == HiddenZoneMoveJob.EventType.End) {
									final Handler mainHandler = ImageViewerApp.getInstance().mainHandler;
									Runnable endAction = new Runnable() {
										
										@Override
										public void run() {
											completionCallback.run(Boolean.TRUE);
											dismiss();
										}
									};
									mainHandler.postDelayed(endAction, 100L);
								}
								break;
							default :
								break;
							}
						}
					}
					break;
				// The event is marked cancelled, its data is taken as a String, and that String is
				// wrapped as an already-exists error. The dialog is dismissed, which stops the
				// service, whether or not an error callback is set.
				case OverWriteConfirm_At_HiddenZoneAct:
					event.cancel();
					if (errorCallback != null) {
						Object data = event.data;
						MoveFileException e = new MoveFileException(MoveFileException.Reason.ALREADY_EXIST, "", (String) data);
						errorCallback.run(e);
					}
					dismiss();
					break;
				default :
					break;
			}
		}
	}
	
	/**
	 * 뷰가 시작될때 EventBus에 등록
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The dialog is registered only between onStart and onStop, so it does not receive events
		// while it is stopped.
		if (enabled)
			EventBusHelper.register(this);
	}
	
	/**
	 * 뷰 정지시 EventBus에 해제
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (enabled)
			EventBusHelper.unregister(this);
	}

	public void setMove(boolean move) {
		this.move = move;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public void setTargetFolder(File targetFolder) {
		this.targetFolder = targetFolder;
	}

}
