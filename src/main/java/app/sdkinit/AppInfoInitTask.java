/*
 * Zero-argument function object that logs and then asks AppProxyModel to load app infos.
 * InitHelper.initSdk schedules it on the main handler 500 ms after startup.
 */
package app.sdkinit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.free.vpn.shoora.main.model.AppProxyModel;

/**
 * Load app info.
 */
public final class AppInfoInitTask extends Lambda implements Function0 {

    public static final AppInfoInitTask INSTANCE = new AppInfoInitTask();

    public AppInfoInitTask() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public Object invoke() {
        execute();
        // Function0 callers expect a value, so Unit is returned after the work.
        return Unit.INSTANCE;
    }

    public final void execute() {
        InitHelper.INSTANCE.info("init loadAppInfos");
        AppProxyModel.Companion.getInstance().loadAppInfos();
    }
}
