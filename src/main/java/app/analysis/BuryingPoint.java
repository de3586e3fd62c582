/*
 * Single entry point for analytics events about the connection lifecycle. Each public event method
 * launches one small coroutine task on this object's own scope and returns at once. The tasks call
 * back through trackerOf and getTag to reach the shared AnalysisRepository instance and its
 * overview, disconnect and session builders, so the event state lives in those builders, not here.
 * start resets and marks the builders. success, fetchServersFail and disconnectEnd each end by
 * calling finish on one builder, so a session's records fall between those calls.
 */
package app.analysis;

import app.connection.servers.MemoryDataProvider;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import com.miderex.core.analyse.Traffic;
import com.miderex.core.model.RealTimeTrafficLog;

/* compiled from: BuryingPoint.kt */
public final class BuryingPoint implements CoroutineScope {
    /**
     * The one instance the tasks use; the static block creates it after TAG is set.
     */
    public static final BuryingPoint INSTANCE;
    /**
     * Tag for every debug line the tasks write. It is public and not final, and getTag reads it on
     * each call, so a new value is seen by tasks that run afterwards.
     */
    public static String TAG;

    /**
     * Looks the repository up on every call instead of caching it. Each task therefore reads
     * whatever instance AnalysisRepository.Companion holds at that moment.
     */
    public final AnalysisRepository getTracker() {
        return AnalysisRepository.Companion.getInstance();
    }

    static {
        TAG = "BuryingPoint";
        INSTANCE = new BuryingPoint();
        TAG = "BuryingPoint";
    }

    // Accessors used by the coroutine tasks.
    public static final AnalysisRepository trackerOf(BuryingPoint buryingPoint) {
        return buryingPoint.getTracker();
    }

    /**
     * Ignores its argument and returns the static TAG.
     */
    public static final java.lang.String getTag(BuryingPoint buryingPoint) {
        return TAG;
    }

    @Override // kotlinx.coroutines.CoroutineScope
    public CoroutineContext getCoroutineContext() {
        // Tasks run on the dispatcher from MemoryDataProvider. Adding NonCancellable makes it the
        // job of this context, so launched tasks cannot be cancelled through this scope.
        return MemoryDataProvider.INSTANCE.getDispatcher().plus(kotlinx.coroutines.NonCancellable.INSTANCE);
    }

    /**
     * How the connect path chose its candidate cities (0 last city, 1 fastest, 2 MCC cities,
     * 4 MCC countries) and the fastest city found; kept for the session, no record reads them.
     */
    public int selectType;
    public int fastestCityId;
    public int fastestServerId;
    public long fastestCost;

    public final void setSelectType(int selectType) {
        this.selectType = selectType;
    }

    public final void setFastestCityId(int cityId) {
        this.fastestCityId = cityId;
    }

    public final void setFastestServerId(int serverId) {
        this.fastestServerId = serverId;
    }

    public final void setFastestCost(long cost) {
        this.fastestCost = cost;
    }

    public final void start() {
        // The default context and start mode. Each call fires one independent coroutine and
        // returns at once, so events carry no ordering beyond what the dispatcher gives.
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartTask(null));
    }

    public final void success() {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SuccessTask(null));
    }

    public final void tries() {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TriesTask(null));
    }

    public final void sdkInitCount() {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SdkInitCountTask(null));
    }

    public final void userStop() {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UserStopTask(null));
    }

    public final void changeVpn() {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ChangeVpnTask(null));
    }

    /**
     * Has the same effect as fetchServersFail; it only forwards the call.
     */
    public final void reportFetchServersFail() {
        fetchServersFail();
    }

    public final void fetchServersFail() {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FetchServersFailTask(null));
    }

    /**
     * The four values are captured in the task as given. The payload is held by reference, so
     * changes made to it before the task runs show up in what logApiCall receives.
     */
    public final void apiCallResult(java.lang.String api, boolean ok, java.lang.Object payload, long elapsedMs) {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ApiCallResultTask(api, ok, payload, elapsedMs, null));
    }

    /**
     * Passes attempt on to AutoTask, which writes it into all three builders.
     */
    public final void auto(int attempt) {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AutoTask(attempt, null));
    }

    public final void step(int step) {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StepTask(step, null));
    }

    public final void vpsId(int vpsId) {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpsIdTask(vpsId, null));
    }

    public final void cityId(int cityId) {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CityIdTask(cityId, null));
    }

    /**
     * The type argument becomes the task's request field and then the last parameter of
     * logRealtimeTraffic.
     */
    public final void checkConnection(Traffic traffic, RealTimeTrafficLog log, long time, int type) {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CheckConnectionTask(traffic, log, time, type, null));
    }

    /**
     * Traffic may be null; DisconnectEndTask then records null for all four traffic figures.
     */
    public final void disconnectEnd(Traffic traffic, int code) {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DisconnectEndTask(traffic, code, null));
    }

    /**
     * Only the event is recorded. The exception is not handed to the task, which writes a delay of
     * -1.
     */
    public final void testGoogleError(java.lang.Exception e) {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TestGoogleErrorTask(null));
    }

    /**
     * The delay becomes the overview builder's delay, the counterpart of the -1 that
     * testGoogleError records.
     */
    public final void testGoogleSuccess(long delay) {
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TestGoogleSuccessTask(delay, null));
    }
}
