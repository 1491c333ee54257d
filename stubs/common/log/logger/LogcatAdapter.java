// Stand-in for the logging library's logcat output: writes lines to android.util.Log under the strategy's tag.
package common.log.logger;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LogcatAdapter {
    private final LogFormatStrategy formatStrategy;

    public LogcatAdapter(@NonNull LogFormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    /** Whether this adapter writes a message of this priority; override to filter. */
    public boolean isLoggable(int priority, @Nullable String tag) {
        return true;
    }

    public void log(int priority, @Nullable String tag, @NonNull String message) {
        String fullTag = tag == null ? formatStrategy.getTag() : formatStrategy.getTag() + "-" + tag;
        Log.println(priority, fullTag, formatStrategy.format(message));
    }
}
