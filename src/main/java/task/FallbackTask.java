/*
 * A failure in the first step is reported to the listener at once, on the calling thread, and the
 * second step is then never started. The Disposable field holds the background subscription, which
 * isRunning, isFinished and cancel all read.
 */
package task;

import java.util.concurrent.Callable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Runs the first callable on the calling thread, then the second one in the background,
 * and delivers the outcome on the main thread.
 */
public class FallbackTask
{
    private Callable primary;
    private Callable fallback;
    private ResultListener listener;
    private Disposable disposable;

    /**
     * With no primary step, execute goes straight to the background work.
     */
    public FallbackTask(Callable fallback, ResultListener listener)
    {
        this(null, fallback, listener);
    }

    public FallbackTask(Callable primary, Callable fallback, ResultListener listener)
    {
        this.primary = primary;
        this.fallback = fallback;
        this.listener = listener;
    }

    private void deliverResult(Object result)
    {
        if (listener != null)
        {
            listener.onResult(result);
        }
    }

    private void deliverError(Throwable error)
    {
        if (listener != null)
        {
            listener.onError(error);
        }
    }

    public void cancel()
    {
        // Disposing the subscription keeps either listener method from running afterwards; before
        // execute there is nothing to dispose.
        if (disposable != null && !disposable.isDisposed())
        {
            disposable.dispose();
        }
    }

    public void execute()
    {
        try
        {
            if (primary != null)
            {
                // The primary step's return value is discarded; only its exception matters.
                primary.call();
            }
        }
        catch (Exception e)
        {
            if (listener != null)
            {
                listener.onError(e);
            }
            return;
        }
        // Running from here on: the background work may ask isFinished() before subscribe returns.
        disposable = Disposable.empty();
        // observeOn moves delivery to the main thread, so listener calls never run on the io
        // thread.
        disposable = Single.fromCallable(fallback).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe((result) -> {
                                    deliverResult(result);
                                }, (error) -> {
                                    deliverError((Throwable) error);
                                });
    }

    public boolean isFinished()
    {
        return !isRunning();
    }

    public boolean isRunning()
    {
        // False before execute and once the subscription is disposed, either by cancel or when the
        // Single has delivered its result or error.
        return disposable != null && !disposable.isDisposed();
    }

    public interface ResultListener
    {
        void onResult(Object result);
        void onError(Throwable error);
    }
}
