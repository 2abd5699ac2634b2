package org.test.flashtest.browser.callback;

/**
 * callback.ResultCallback under the name the grid viewer and the radio dialog use.
 */
public abstract class Callback<T> extends callback.ResultCallback<T> {
}
