/*
 * Wraps a private EventBus instance with static post, register and unregister calls, so only code
 * going through this helper shares its subscribers. Register and unregister log EventBusException
 * instead of throwing it. Events carry a fixed EventType plus optional data, a message and a
 * cancel flag.
 */
package org.test.flashtest.util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public abstract class EventBusHelper {
	/**
	 * A separate instance, not EventBus.getDefault(), so events posted on the default bus do not
	 * reach these subscribers.
	 */
	private static final EventBus eventBus = new EventBus();

	public enum EventType {
		UnZipCompleted, ArchiveCompleted, GrantedWriteExternalStorage, RefreshFileBrowser, StartFileCopyInHttpServer, EndFileCopyInHttpServer, 
		FullLocalFileSearch, StopFullSearchService,TextSearch, MoveToHidden,RestoreFromHidden, OverWriteConfirm_At_HiddenZoneAct, MoveToTrashCan, RestoreFromTrashCan, OverWriteConfirm_At_RecycleBinAct, StopHiddenzoneService,
		CopyFile, MoveFile, DeleteFile
	}
	
	public static class Event  {
		public final EventType type;
		public Object data = null;
		public String message = null;
		/**
		 * Subscribers can set this through cancel() so later code can check isCanceled().
		 */
		private boolean canceled = false;
		
		public Event(EventType eventType) {
			this.type = eventType;
		}
		public Event(EventType eventType, Object data) {
			this.type = eventType;
			this.data = data;
		}
		
		public void cancel() {
			canceled = true;
		}
		
		public boolean isCanceled(){
			return canceled;
		}
	}

	public static void post(Event event) {
		eventBus.post(event);
	}

	public static void register(Object object) {
		try {
			eventBus.register(object);
		} catch (EventBusException e) {
			AppLog.logThrowable(e);
		}
	}

	public static void unregister(Object object) {
		try {
			eventBus.unregister(object);
		} catch (EventBusException e) {
			AppLog.logThrowable(e);
		}
	}
}
