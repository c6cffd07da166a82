// Stand-in for the Tauri runtime's Invoke: one call of a plugin command by the page, with its JSON
// arguments. Its answer (data, or an error message) goes back to whoever ran the command.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;

public class Invoke {
    static final ObjectMapper JSON = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final String args;
    /** Completes with the data resolved, or exceptionally with the message rejected. */
    public final CompletableFuture<JSObject> answer = new CompletableFuture<>();

    public Invoke(String args) {
        this.args = args;
    }

    public <T> T parseArgs(Class<T> type) {
        return parse(args, type);
    }

    static <T> T parse(String json, Class<T> type) {
        try {
            return JSON.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Here an answer only completes the future the tests read, so any resolve or reject after the
     * first is ignored; the runtime's Invoke sends its answer to the page instead.
     */
    public void resolve(JSObject data) {
        answer.complete(data);
    }

    public void reject(String message) {
        answer.completeExceptionally(new Exception(message));
    }
}
