package unnamed;

import java.util.concurrent.ExecutorService;

/** The worker that runs the settings screen's background jobs, made on first use. */
public final class SettingsExecutor {
    public static ExecutorService executor;

    public static synchronized void prepare() {
        if (executor == null) executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    }
}
