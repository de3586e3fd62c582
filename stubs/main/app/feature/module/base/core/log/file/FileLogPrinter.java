/* Stand-in for the feature framework's file log printer (outside SDK): appends lines to a file. */
package app.feature.module.base.core.log.file;

import android.util.Log;

import app.feature.module.base.core.log.LogConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogPrinter implements LogConfig.Printer {
    private static final String LEVELS = "?VDIWE";
    private final File file;

    public FileLogPrinter(File file) {
        this.file = file;
    }

    @Override
    public synchronized void println(int priority, String tag, String message, Throwable throwable) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        char level = priority > 0 && priority < LEVELS.length() ? LEVELS.charAt(priority) : '?';
        StringBuilder line = new StringBuilder()
                .append(time).append(' ').append(level).append('/').append(tag).append(": ").append(message);
        if (throwable != null) {
            line.append('\n').append(Log.getStackTraceString(throwable));
        }
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line.append('\n').toString());
        } catch (IOException ignored) {
            // A log line that cannot be written is dropped.
        }
    }
}
