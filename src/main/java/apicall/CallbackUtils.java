package apicall;

import com.google.android.gms.common.api.Status;

import tasks.TaskCompleter;

/**
 * Completes the task of an API call from the call's status.
 */
public final class CallbackUtils {

    private CallbackUtils() {
    }

    /** A successful status sets the result, any other fails the task with the status message. */
    public static <T> void completeTask(Status status, T result, TaskCompleter<T> completer) {
        if (status.isSuccess()) {
            completer.setResult(result);
        } else {
            completer.setException(new Exception(status.toString()));
        }
    }
}
