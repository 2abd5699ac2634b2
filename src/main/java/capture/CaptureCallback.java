package capture;

import app.callback.ResultCallback;

/**
 * Receives the file a page capture wrote (WebViewCaptureTask hands it on through accept).
 */
public abstract class CaptureCallback<T> implements ResultCallback {

    public abstract void onResult(T result);

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Object result) {
        onResult((T) result);
    }
}
