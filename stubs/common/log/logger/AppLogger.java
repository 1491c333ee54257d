// Stand-in for the logging library's front: hands each message to the registered adapters.
package common.log.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLogger {
    private static final List<LogcatAdapter> adapters = new CopyOnWriteArrayList<>();

    private AppLogger() {
    }

    public static void addLogAdapter(LogcatAdapter adapter) {
        adapters.add(adapter);
    }

    public static void debug(String message) {
        for (LogcatAdapter adapter : adapters) {
            if (adapter.isLoggable(Log.DEBUG, null)) {
                adapter.log(Log.DEBUG, null, message);
            }
        }
    }
}
