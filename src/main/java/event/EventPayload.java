package event;

import android.content.Context;
import android.os.Bundle;

import handling.EventHandler;

import java.util.List;

public class EventPayload {
    private final Context context;
    private final List items;
    private final Bundle extras;
    private final EventHandler handler;

    public EventPayload(Context context, List items, Bundle extras, EventHandler handler) {
        this.context = context;
        this.items = items;
        this.extras = extras;
        this.handler = handler;
    }
}
