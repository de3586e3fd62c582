/* Stand-in for the statistics SDK's reporter factory (outside SDK). */
package app.feature.module.base.core;

import app.feature.module.base.api.StatisticsReporter;
import app.feature.module.statistics.api.StatisticsService;

public final class StatisticsProxy {
    private StatisticsProxy() {
    }

    public static StatisticsReporter getReporter(String eventCode) {
        StatisticsService service = ServiceLocator.get(StatisticsService.class);
        return params -> service.record(eventCode, params);
    }
}
