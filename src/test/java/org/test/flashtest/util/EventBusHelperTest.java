package org.test.flashtest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusHelperTest {

    /** Subscribes the way the program's progress dialogs and services do. */
    public static class Receiver {
        final List<EventBusHelper.Event> received = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(EventBusHelper.Event event) {
            received.add(event);
        }
    }

    @Test
    public void postReachesRegisteredSubscribersUntilTheyUnregister() {
        Receiver receiver = new Receiver();
        EventBusHelper.register(receiver);
        EventBusHelper.Event done = new EventBusHelper.Event(EventBusHelper.EventType.UnZipCompleted, "a.zip");
        EventBusHelper.post(done);
        assertEquals(1, receiver.received.size());
        assertSame(done, receiver.received.get(0));

        EventBusHelper.unregister(receiver);
        EventBusHelper.post(new EventBusHelper.Event(EventBusHelper.EventType.RefreshFileBrowser));
        assertEquals(1, receiver.received.size());
    }
}
