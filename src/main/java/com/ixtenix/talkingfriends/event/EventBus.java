/*
 * Keeps one lazily created shared instance that holds a listener list per event id, all changed
 * under the instance lock. fireEvent copies the list inside the lock and calls listeners outside
 * it. A listener can therefore add or remove listeners while handling an event without breaking
 * the loop, and such changes take effect from the next fire.
 */
package com.ixtenix.talkingfriends.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process event bus: listeners register for an event id and are called on the firing thread,
 * in the order they registered. A listener is registered once per id.
 */
public class EventBus {
    private static EventBus instance;

    private final Map<Integer, List<EventListener>> listeners = new HashMap<>();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void addListener(int eventId, EventListener listener) {
        List<EventListener> l = listeners.get(eventId);
        if (l == null) {
            l = new ArrayList<>();
            listeners.put(eventId, l);
        }
        // contains uses equals, so a listener equal to one already registered for this id is
        // skipped.
        if (!l.contains(listener)) {
            l.add(listener);
        }
    }

    /** The listener hears no event any more. */
    public synchronized void removeListener(EventListener listener) {
        for (List<EventListener> l : listeners.values()) {
            // Emptied lists stay in the map, so firing that id still takes a copy and notifies
            // nobody.
            l.remove(listener);
        }
    }

    public void fireEvent(int eventId) {
        fireEvent(eventId, null);
    }

    public void fireEvent(int eventId, Object data) {
        List<EventListener> copy;
        synchronized (this) {
            List<EventListener> l = listeners.get(eventId);
            if (l == null) {
                return;
            }
            copy = new ArrayList<>(l);
        }
        for (EventListener listener : copy) {
            listener.onEvent(eventId, data);
        }
    }
}
