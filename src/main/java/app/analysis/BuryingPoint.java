package app.analysis;

import app.connection.servers.MemoryDataProvider;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import com.miderex.core.analyse.Traffic;
import com.miderex.core.model.RealTimeTrafficLog;

/* compiled from: BuryingPoint.kt */
public final class BuryingPoint implements CoroutineScope {
    /**
     * Single shared instance. Every task reaches the tracker and the tag through it rather than
     * holding its own reference.
     */
    public static final BuryingPoint INSTANCE;
    public static String TAG;

    /**
     * No field caches the repository. Each call asks the companion, so tasks use whichever
     * instance it returns at run time.
     */
    public final AnalysisRepository getTracker() {
        return AnalysisRepository.Companion.getInstance();
    }

    static {
        // TAG is set both before and after INSTANCE is created, so it holds "BuryingPoint" either
        // way.
        TAG = "BuryingPoint";
        INSTANCE = new BuryingPoint();
        TAG = "BuryingPoint";
    }

    // Accessors used by the coroutine tasks.
    public static final AnalysisRepository trackerOf(BuryingPoint buryingPoint) {
        // Static accessor the task classes use to reach the tracker.
        return buryingPoint.getTracker();
    }

    /**
     * The argument is ignored. This always returns the shared static TAG.
     */
    public static final java.lang.String getTag(BuryingPoint buryingPoint) {
        return TAG;
    }

    @Override // kotlinx.coroutines.CoroutineScope
    public CoroutineContext getCoroutineContext() {
        // Every task launched below runs on the provider's dispatcher combined with this extra
        // context element.
        return MemoryDataProvider.INSTANCE.getDispatcher().plus(kotlinx.coroutines.NonCancellable.INSTANCE);
    }

    public final void start() {
        // Default-mask 3 keeps the default context and start mode. Each call fires one independent
        // coroutine and returns at once, so events carry no ordering beyond what the dispatcher
        // gives.
        BuildersKt.launch$default(this, null, null, new StartTask(null), 3, null);
    }

    public final void success() {
        BuildersKt.launch$default(this, null, null, new SuccessTask(null), 3, null);
    }

    public final void tries() {
        BuildersKt.launch$default(this, null, null, new TriesTask(null), 3, null);
    }

    public final void sdkInitCount() {
        BuildersKt.launch$default(this, null, null, new SdkInitCountTask(null), 3, null);
    }

    public final void userStop() {
        BuildersKt.launch$default(this, null, null, new UserStopTask(null), 3, null);
    }

    public final void changeVpn() {
        BuildersKt.launch$default(this, null, null, new ChangeVpnTask(null), 3, null);
    }

    public final void reportFetchServersFail() {
        // Delegates to fetchServersFail, so both names record the same event.
        fetchServersFail();
    }

    public final void fetchServersFail() {
        BuildersKt.launch$default(this, null, null, new FetchServersFailTask(null), 3, null);
    }

    public final void apiCallResult(java.lang.String api, boolean ok, java.lang.Object payload, long elapsedMs) {
        BuildersKt.launch$default(this, null, null, new ApiCallResultTask(api, ok, payload, elapsedMs, null), 3, null);
    }

    public final void auto(int attempt) {
        BuildersKt.launch$default(this, null, null, new AutoTask(attempt, null), 3, null);
    }

    public final void step(int step) {
        BuildersKt.launch$default(this, null, null, new StepTask(step, null), 3, null);
    }

    public final void vpsId(int vpsId) {
        BuildersKt.launch$default(this, null, null, new VpsIdTask(vpsId, null), 3, null);
    }

    public final void cityId(int cityId) {
        BuildersKt.launch$default(this, null, null, new CityIdTask(cityId, null), 3, null);
    }

    public final void checkConnection(Traffic traffic, RealTimeTrafficLog log, long time, int type) {
        BuildersKt.launch$default(this, null, null, new CheckConnectionTask(traffic, log, time, type, null), 3, null);
    }

    public final void disconnectEnd(Traffic traffic, int code) {
        BuildersKt.launch$default(this, null, null, new DisconnectEndTask(traffic, code, null), 3, null);
    }

    public final void testGoogleError(java.lang.Exception e) {
        // The exception is not handed to the task. Only the fact that an error happened is
        // recorded.
        BuildersKt.launch$default(this, null, null, new TestGoogleErrorTask(null), 3, null);
    }

    public final void testGoogleSuccess(long delay) {
        BuildersKt.launch$default(this, null, null, new TestGoogleSuccessTask(delay, null), 3, null);
    }
}
