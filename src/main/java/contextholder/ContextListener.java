package contextholder;

import android.content.Context;

/** Told by ContextHolder when a context is attached. */
public interface ContextListener {
    void onContextAttached(Context context);
}
