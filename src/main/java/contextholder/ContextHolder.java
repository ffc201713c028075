/*
 * Keeps one current Context that any thread may swap, and tells every registered listener each
 * time a context is attached. A listener added while a context is set is told at once; detaching
 * notifies no one.
 */
package contextholder;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHolder {
    private volatile Context context;
    private final Set listeners = new CopyOnWriteArraySet();

    // A listener added while a context is attached is notified right away.
    public final void addListener(ContextListener listener) {
        Context current = this.context;
        if (current != null) {
            listener.onContextAttached(current);
        }
        this.listeners.add(listener);
    }

    public final void detachContext() {
        this.context = null;
    }

    public final void attachContext(Context context) {
        this.context = context;
        for (ContextListener listener : (Set<ContextListener>)this.listeners) {
            listener.onContextAttached(context);
        }
    }
}
