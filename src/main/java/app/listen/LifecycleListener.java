/*
 * Declares two callbacks without arguments or results, onStart and onStop.
 */
package app.listen;

public interface LifecycleListener {

    public void onStart();

    public void onStop();

}
