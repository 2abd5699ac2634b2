package org.test.flashtest.customview;

import android.app.Activity;

/**
 * Base of the program's plain (non-AppCompat) screens; each sets its own theme before onCreate.
 */
public class MyActivity extends Activity {
}
