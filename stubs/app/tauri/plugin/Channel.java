// Stand-in for the Tauri runtime's Channel: a callback that the page opened and passes by id as a
// command argument; each object sent on it goes to the page's listener.
package app.tauri.plugin;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class Channel {
    private static final Map<Long, Consumer<JSObject>> listeners = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();

    private final long id;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Channel(long id) {
        this.id = id;
    }

    /** The page's side: opens a channel whose events reach the listener, and gives its id. */
    public static long open(Consumer<JSObject> listener) {
        long id = lastId.incrementAndGet();
        listeners.put(id, listener);
        return id;
    }

    public void send(JSObject data) {
        Consumer<JSObject> listener = listeners.get(id);
        if (listener != null) {
            listener.accept(data);
        }
    }
}
