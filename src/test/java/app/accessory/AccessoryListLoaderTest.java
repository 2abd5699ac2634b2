package app.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import app.settings.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import model.AccessoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tool list: the saved order wins, unknown tools drop out, tools not saved yet follow in their default order. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryListLoaderTest {

    @Test
    public void savedOrderFirstUnknownDroppedTheRestAppended() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppPrefs.putStringPref(a, "pref_accessory_orders",
                "{\"list\":[{\"visible\":true,\"id\":34},{\"visible\":false,\"id\":11},{\"visible\":true,\"id\":999}]}");
        ArrayList<AccessoryItem> items = new ArrayList<>();
        new AccessoryListLoader(a).loadAccessoryOrder(items);

        List<Integer> ids = new ArrayList<>();
        for (AccessoryItem item : items) ids.add(item.id);
        assertEquals(List.of(34, 11, 15, 17, 20, 18, 38, 19, 26, 24, 16, 14, 21, 22, 30, 23, 27, 33, 35, 36, 28, 12), ids);
        assertFalse(items.get(1).visible);
    }
}
