/*
 * A callback invoked by `GalvaTroManager.notifyListeners` on each registered listener.
 */
package galvatro;

public interface Listener {
	public void onUpdate();
}
