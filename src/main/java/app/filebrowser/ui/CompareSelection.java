/*
 * Tracks which of two FileListView panes is current, marking the chosen one active and the
 * previous one inactive. setHolders supplies the two panes that selectSide picks between.
 */
package app.filebrowser.ui;

public class CompareSelection {

	private boolean active;

	private FileListView leftHolder;

	private FileListView rightHolder;

	private FileListView currentHolder;

	private void highlight(FileListView l) {
		l.setActive(true);
	}

	private void unhighlight(FileListView l) {
		l.setActive(false);
	}

	public boolean isActive() {
		return this.active;
	}

	public FileListView getLeftHolder() {
		return leftHolder;
	}

	public FileListView getRightHolder() {
		return rightHolder;
	}

	public FileListView getCurrentHolder() {
		return currentHolder;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setHolders(FileListView left, FileListView right) {
		this.leftHolder = left;
		this.rightHolder = right;
	}

	// 1: left side, 2: right side
	public void selectSide(int side) {
		if (side == 1) {
			select(leftHolder);
		}
		else if (side == 2) {
			select(rightHolder);
		}
	}

	/**
	 * Switching panes unhighlights the old pane first; choosing the current pane again changes
	 * nothing, though it still clears active.
	 */
	public void select(FileListView in) {
		if (in != currentHolder) {
			if (currentHolder != null) {
				unhighlight(currentHolder);
			}
			highlight(in);
			this.currentHolder = in;
		}
		this.active = false;
	}
}
