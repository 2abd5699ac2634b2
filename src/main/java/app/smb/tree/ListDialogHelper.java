package app.smb.tree;

import java.lang.ref.WeakReference;

import org.test.flashtest.browser.smb.SmbFileBrowserWrapperAct;

/**
 * Base of the SMB browser's side trees: holds the pager activity that hosts them, weakly, so a
 * finished activity is not kept alive.
 */
public class ListDialogHelper {
	protected WeakReference<SmbFileBrowserWrapperAct> activityRef;
}
