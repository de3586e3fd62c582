/* Stand-in for the statistics SDK's event reporter (outside SDK). */
package app.feature.module.base.api;

import java.util.Map;

public interface StatisticsReporter {
    /** Records one occurrence of the reporter's event with its parameters. */
    void report(Map<String, String> params);
}
