package listener;

/**
 * Gets the value picked in a choice dialog or popup list; the same contract as
 * app.callback.ResultCallback, under the name these callers use.
 */
public interface ResultListener extends app.callback.ResultCallback {
}
