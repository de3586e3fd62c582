/*
 * Starts and stops the StatisticsService found through ServiceLocator, and hands out per-event
 * reporters from StatisticsProxy. InitHelper.init calls startStatistics with a config holding the
 * fixed stat host and path and upload enabled. ActivationManager's callback calls stopStatistics
 * once activation succeeds.
 */
package app.sdkinit;

import app.feature.module.base.api.StatisticsReporter;
import app.feature.module.base.core.ServiceLocator;
import app.feature.module.base.core.StatisticsProxy;
import app.feature.module.statistics.api.StatisticsConfig;
import app.feature.module.statistics.api.StatisticsService;

public final class StatisticsHelper {

    public static final StatisticsHelper INSTANCE = new StatisticsHelper();

    public final String getStatUrl() {
        return "https://l.vpn-backend.example";
    }

    public final String getStatPath() {
        return "/api/log/addlogs";
    }

    /**
     * Delegates to StatisticsProxy by event code, with no caching in this class.
     */
    public final StatisticsReporter getReporter(String eventCode) {
        StatisticsReporter reporter = StatisticsProxy.getReporter(eventCode);
        return reporter;
    }

    public final void startStatistics() {
        StatisticsConfig.Builder builder = new StatisticsConfig.Builder();
        builder.setDebug(false);
        builder.setHost(getStatUrl());
        builder.setPath(getStatPath());
        builder.setUploadEnabled(true);
        StatisticsConfig config = builder.build();
        ServiceLocator.get(StatisticsService.class).start(config);
    }

    public final void stopStatistics() {
        // Looks the service up again, so it stops whichever StatisticsService is registered at
        // that moment.
        ServiceLocator.get(StatisticsService.class).stop();
    }
}
