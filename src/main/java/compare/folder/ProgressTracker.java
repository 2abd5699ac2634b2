/*
 * Turns a progress count into a whole percentage and notifies subclasses on each update.
 */
package compare.folder;

public abstract class ProgressTracker {
	protected int progress;
	protected int percent;
	protected int max;
	
    public void setProgress(int progress) {
        this.progress = progress;
        // in percentage
        this.percent = (int) ((progress / (float)max) * 100);
        onProgressChanged();
    }

	public void setMax(int max) {
	    this.max = max;
	}
	
	protected abstract void onProgressChanged();
	
}
