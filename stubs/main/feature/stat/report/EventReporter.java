/* Stand-in for the statistics SDK's one-value event reporter (outside SDK). */
package feature.stat.report;

import app.feature.module.base.core.StatisticsProxy;

import java.util.Collections;

public final class EventReporter {
    private EventReporter() {
    }

    public static void report(String event, Integer value) {
        StatisticsProxy.getReporter(event).report(Collections.singletonMap("value", String.valueOf(value)));
    }
}
