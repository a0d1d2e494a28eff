package com.solderio.egg.manager;

import de.greenrobot.event.EventBus;

/**
 * Gives access to the default EventBus; subscribers receive events in public onEvent methods.
 */
public class EventManager {

    private static final EventManager INSTANCE = new EventManager();

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
