/*
 * Shows a non-cancelable ProgressDialog with the given message while a Callable runs on the RxJava
 * io scheduler, then dismisses it and passes the result or error to a ResultCallback. Dismissal
 * happens in each delivery path and in cancel, and the subscription is kept so cancel can dispose
 * it.
 */
package task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.Callable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

public class ProgressTask {

    private Context context;
    private Disposable disposable;

    private Callable callable;
    private ResultCallback callback;
    private String message;
    private ProgressDialog progressDialog;

    public ProgressTask(Context context, Callable callable, ResultCallback callback, String message) {

        this.context = context;
        this.callable = callable;
        this.callback = callback;
        this.message = message;
    }

    private void dismissDialog() {
        // The isShowing check makes repeated dismissal harmless, as when cancel follows a
        // delivery.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void deliverResult(Object result) {
        dismissDialog();
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private void deliverError(Throwable error) {
        dismissDialog();
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void showDialog() {
        // The dialog is created on the calling thread, so execute must be called from a thread
        // that can show UI, normally the main thread.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        // A cancel of the dialog is routed to cancel(), which also disposes the background work.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });
        progressDialog.show();
    }

    public void cancel() {
        // After disposal the callback is not invoked; the dialog is dismissed either way.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        dismissDialog();
    }

    // Runs the callable in the background and delivers its outcome on the main thread.
    public void execute() {
        showDialog();
        // Each call shows a new dialog and replaces disposable, so only the latest run can be
        // cancelled.
        disposable = Single.fromCallable(callable).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe((result) -> {
                                    deliverResult(result);
                                }, (error) -> {
                                    deliverError((Throwable) error);
                                });
    }

    public interface ResultCallback
    {
        void onResult(Object result);
        void onError(Throwable error);
    }
}
