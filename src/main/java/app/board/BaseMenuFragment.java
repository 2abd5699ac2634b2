/*
 * Base for fragments with an options menu: subclasses store their inflated menu in optionsMenu,
 * and a key press can open its settings submenu once that menu exists.
 */
package app.board;

import android.view.KeyEvent;
import android.view.Menu;

import app.ui.ArgsClearingFragment;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.AppLog;

public class BaseMenuFragment extends ArgsClearingFragment {
	protected Menu optionsMenu;

	public boolean isFragmentGone() {
		return getActivity() == null || isDetached() == true;
	}	
	
	public boolean isBackHandled() {
		return false;
	}
	
	public void onMenuSelected(int id) {
		
	}
	
	public void onKeyOpenSubmenu(int keyCode, KeyEvent event) {
		if (optionsMenu == null)
			return;
		if (isFragmentGone())
			return;
		try {
			// The delay lets the key event finish first, so the fragment may be gone by then; the
			// runnable checks again before using the menu.
			ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFragmentGone() == false)
						optionsMenu.performIdentifierAction(R.id.menu_setting_submenu, 0);
				}
			}, 100);
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}
}
