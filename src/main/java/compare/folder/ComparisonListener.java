/*
 * Abstract callback whose subclasses react when a folder comparison finishes.
 */
package compare.folder;

public abstract class ComparisonListener {

	private boolean finished;
	
	private Object lock;
	
	public ComparisonListener() {
		finished = false;
		lock = new Object();
	}
	
	public abstract void onComparisonFinished();
	
}
