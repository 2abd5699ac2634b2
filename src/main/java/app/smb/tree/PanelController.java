package app.smb.tree;

/**
 * Keeps the two panes of the SMB browser (1: remote, 2: local), which of them is active, the
 * pending back-press exit and the loading flag the panes report.
 */
public class PanelController {
	private SmbFileListView leftPanel;
	private SmbFileListView rightPanel;
	private int activePaneIndex;
	private boolean exitPending;
	private boolean loading;

	public void setPanes(SmbFileListView left, SmbFileListView right) {
		leftPanel = left;
		rightPanel = right;
	}

	public SmbFileListView getLeftPanel() {
		return leftPanel;
	}

	public SmbFileListView getRightPanel() {
		return rightPanel;
	}

	/** Marks the pane active and the other one inactive; a pending exit is dropped. */
	public void setActivePaneIndex(int index) {
		activePaneIndex = index;
		exitPending = false;
		if (leftPanel != null) {
			leftPanel.setActive(index == 1);
		}
		if (rightPanel != null) {
			rightPanel.setActive(index == 2);
		}
	}

	public int getActivePaneIndex() {
		return activePaneIndex;
	}

	public SmbFileListView getActivePane() {
		return activePaneIndex == 1 ? leftPanel : activePaneIndex == 2 ? rightPanel : null;
	}

	/** A touched pane becomes the active one. */
	public void onPanelTouched(SmbFileListView pane) {
		if (pane.getPaneIndex() != activePaneIndex) {
			setActivePaneIndex(pane.getPaneIndex());
		}
		exitPending = false;
	}

	/** True once a first back press has asked for the exit. */
	public boolean isExitConfirmed() {
		return exitPending;
	}

	public void setExitPending(boolean pending) {
		exitPending = pending;
	}

	public void setBusy(boolean busy) {
		loading = busy;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}
}
