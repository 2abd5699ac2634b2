package org.test.flashtest.customview;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the program's AppCompat screens; each sets its own theme before onCreate.
 */
public class MyAppCompatActivity extends AppCompatActivity {
}
