/* Stand-in for the feature framework's log configuration (outside SDK). */
package app.feature.module.base.core.log;

import java.util.ArrayList;
import java.util.List;

public final class LogConfig {
    /** Lowest priority printed: 1 verbose, 2 debug, 3 info, 4 warn, 5 error. */
    public final int level;
    public final List<Printer> printers;

    private LogConfig(Builder builder) {
        level = builder.level;
        printers = new ArrayList<>(builder.printers);
    }

    public interface Printer {
        void println(int priority, String tag, String message, Throwable throwable);
    }

    public static final class Builder {
        private int level = 1;
        private final List<Printer> printers = new ArrayList<>();

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder addPrinter(Printer printer) {
            printers.add(printer);
            return this;
        }

        public LogConfig build() {
            return new LogConfig(this);
        }
    }
}
