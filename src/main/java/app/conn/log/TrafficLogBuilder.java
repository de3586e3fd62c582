/*
 * Fills a traffic log model through chained setters and returns it from build, which first runs
 * the end callback.
 */
package app.conn.log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import com.miderex.core.model.RealTimeTrafficLog;

public final class TrafficLogBuilder {
    public final Function0<Unit> endAction;
    public RealTimeTrafficLog log;
    /** Whether no session had started when this builder was made. */
    public boolean storeEmpty;

    public TrafficLogBuilder(final Function0<Unit> endAction) {
        Intrinsics.checkNotNullParameter(endAction, "endAction");
        this.endAction = endAction;
        // Starts from a model built with all five constructor arguments null.
        this.log = new RealTimeTrafficLog(null, null, null, null, null);
    }

    public final void setStoreEmpty(boolean storeEmpty) {
        this.storeEmpty = storeEmpty;
    }

    public final TrafficLogBuilder withCode(final int n) {
        this.log.setCode(n);
        return this;
    }

    public final TrafficLogBuilder withCount(final int n) {
        this.log.setCount(n);
        return this;
    }

    public final TrafficLogBuilder withDuration(final int n) {
        this.log.setDuration(n);
        return this;
    }

    /**
     * Runs endAction on every call before returning the same model instance, so repeated builds
     * run it again.
     */
    public final RealTimeTrafficLog build() {
        this.endAction.invoke();
        return this.log;
    }

    /**
     * Tags the log with the session id AnalysisHelper currently reports.
     */
    public final void markStart() {
        this.withTag(AnalysisHelper.instance.currentSessionId());
    }

    /**
     * Status uses 0 for success and 1 for failure.
     */
    public final TrafficLogBuilder withSuccess(final boolean b) {
        this.log.setStatus(b ? 0 : 1);
        return this;
    }

    public final TrafficLogBuilder withTag(final String tag) {
        this.log.setTag(tag);
        return this;
    }
}
