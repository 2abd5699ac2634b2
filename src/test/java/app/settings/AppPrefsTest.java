package app.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void storedStringIsReadBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPrefs.putStringPref(ctx, "otg_doc_tree_uri", "content://tree/1");
        assertEquals("content://tree/1", AppPrefs.getStringPref(ctx, "otg_doc_tree_uri"));
    }
}
