/*
 * Lets the tab host ask the current page to open its option menu at an anchor view.
 */
package org.dalvero.zipperplus.photocalendar;

import android.view.View;

import org.test.flashtest.customview.MyActivity;

abstract public class BasePhotoCalendarActivity extends MyActivity {

  abstract public void showOptionMenu(View anchorView);

}
