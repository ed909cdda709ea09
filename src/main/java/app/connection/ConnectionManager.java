/*
 * Provides one lazily created, process-wide instance through double-checked locking on a volatile
 * field. It also offers an unbindService wrapper that ignores the exceptions thrown when unbinding
 * fails.
 */
package app.connection;

import android.content.Context;
import android.content.ServiceConnection;

import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;

public final class ConnectionManager {
    private static final Object LOCK = new Object();

    @Nullable
    private static volatile ConnectionManager instance;

    public static ConnectionManager getInstance() {

        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }

        // Reads the volatile field once into a local, so the check and the return see the same
        // value.
        ConnectionManager instance = ConnectionManager.instance;

        Preconditions.checkNotNull(instance);

        return instance;
    }

    public final void unbindSafely(
            Context context, ServiceConnection serviceConnection) {

        try {
            // Unbinding a connection that is not bound throws; those exceptions are ignored, so
            // repeated calls have no effect.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {}
        return;
    }
}
