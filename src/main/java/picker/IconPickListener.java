/*
 * Callback receiving the picked PickIconView and an isTempPick flag.
 */
package picker;

import org.test.flashtest.pref.widget.PickIconView;

public interface IconPickListener {
    public void onIconPicked(PickIconView pickIconView, boolean isTempPick);
}
