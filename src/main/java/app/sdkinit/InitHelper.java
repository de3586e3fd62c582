/*
 * Drives app startup. init runs activation, network, statistics, crash logging and remote config
 * in that order, each guarded stage logging its failure so the next still runs. It then optionally
 * calls initSdk, which installs the VPN service and schedules the ad, activation, app-info and
 * feedback tasks. The static base URL, feedback host and paths are read at call time by
 * ActivationManager, initFeedback and initRemoteConfig, so any change must be made before those
 * run. InitLogSink bridges LogManager output into LogHelper.
 */
package app.sdkinit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.core.common.base.ext.Loggable;
import app.recommend.ConnectionConfig;
import app.client.vpn.sdkinit.connect.trace.startup.StartupTracer;
import app.client.vpn.sdkinit.prefs.DirectoryHelper;
import app.prefs.LogHelper;
import app.prefs.AppPref;
import app.feature.common.env.CommonEnv;
import app.feature.common.env.thread.pool.WorkerPool;
import app.feature.module.base.core.ServiceLocator;
import app.feature.module.base.core.log.LogConfig;
import app.feature.module.base.core.log.LogManager;
import app.feature.module.base.core.log.file.FileLogPrinter;
import app.feature.module.network.api.NetworkService;
import app.feature.module.remoteconfig.core.RemoteConfigManager;
import app.feature.module.remoteconfig.core.RemoteConfigOptions;
import app.net.api.ConnectionConfigBuilder;
import app.net.api.VpnManager;

import com.free.vpn.shoora.VpnAppService;
import com.free.vpn.shoora.VpnApplication;
import com.heflash.feature.feedback.network.FeedbackNetworkManager;
import com.heflash.feature.network.publish.config.AppNetConfig;

import java.io.File;

/**
 * Initializes the app's SDKs and background tasks.
 */
public final class InitHelper implements Loggable {

    public static final InitHelper INSTANCE = new InitHelper();

    /**
     * Bound to the main looper, so every postDelayed task runs on the UI thread whatever thread
     * posts it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String baseUrl = "https://api.vpn-backend.example";

    public static String feedbackHost = "https://api.vpn-backend.example";

    public static String uploadPath = "/sapi/media/mw/upload_tmp";

    public static String feedbackPath = "/api/feedback/feedback/add_feedback";

    public static String configPath = "/api/appconfig/config/get";

    @Override
    public String getTAG() {
        return "init-helper";
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Passing false skips the VPN install and all the scheduled follow-up tasks; the other stages
     * and log setup still run.
     */
    public final void init(boolean initVpnSDK) {

        StartupTracer.start();

        try {
            // These share one try, so an exception from startActivation also skips initNetwork.
            ActivationManager.instance.startActivation();
            initNetwork();
        } catch (Throwable t) {
            error("initActivation", t);
        }

        // Not wrapped in a try: an exception here stops the rest of init.
        StatisticsHelper.INSTANCE.startStatistics();

        try {
            traceSection("activation");
            LogHelper.initCrashlytics();
            traceSection("fabric");
        } catch (Throwable t) {
            error("initFabric error", t);
        }

        try {
            initRemoteConfig();
            traceSection("remote-config");
        } catch (Throwable t) {
            error("initFabric error", t);
        }

        if (initVpnSDK) {
            initSdk();
        }

        // Runs whether or not the VPN SDK was initialized.
        initStatistics();
    }

    public final void initSdk() {
        traceSection("vpn-sdk-start");
        // startVpnService catches its own errors, so the launch time and the task scheduling below
        // still happen if the install fails.
        startVpnService();
        traceSection("vpn-sdk-end");
        // Stores the launch time as milliseconds since the epoch.
        AppPref.INSTANCE.setLastLaunchTime(System.currentTimeMillis());

        // The ad and activation tasks go to WorkerPool's main tasks. The app-info and feedback
        // tasks go through this class's main handler at 500 ms and 1000 ms.
        WorkerPool.postMainTask(1, AdManagerInitTask.INSTANCE);
        WorkerPool.postMainTask(1, ActivationInitTask.INSTANCE);
        postDelayed(500, AppInfoInitTask.INSTANCE);
        postDelayed(1000, FeedbackInitTask.INSTANCE);
    }

    public final void postDelayed(long delay, Function0<Unit> function) {
        // Wraps the Kotlin function in RunnableAdapter so the Handler can run it; the function's
        // Unit result is ignored.
        mainHandler.postDelayed((Runnable) (function != null ? new RunnableAdapter(function) : function), delay);
    }

    public final void startVpnService() {
        try {
            VpnManager manager = VpnManager.INSTANCE;
            VpnApplication application = VpnApplication.Companion.getApplication();
            ConnectionConfigBuilder builder = new ConnectionConfigBuilder();
            // The connect timeout is multiplied by 1000 for setTimeoutMillis, so a value of 15
            // becomes 15000.
            builder.setTimeoutMillis(ConnectionConfig.INSTANCE.getConnectTimeout() * 1000L);
            manager.install(application, VpnAppService.class, builder);
            // Auto-reconnect follows the notification switch preference.
            VpnManager.INSTANCE.setAutoReconnect(AppPref.INSTANCE.getNotificationSwitch());
        } catch (Throwable t) {
            // The trailing false is passed as the report flag of log.
            Loggable.DefaultImpls.log(this, "init vpn sdk", t, false);
        }
    }

    public final void traceSection(String desc) {
        StartupTracer.trace(desc);
    }

    public final void initFeedback() {
        DirectoryHelper directoryHelper = DirectoryHelper.INSTANCE;
        Context context = CommonEnv.getContext();
        // Feedback uploads are given the path of the app's log directory.
        String absolutePath = directoryHelper.getLogDir(context).getAbsolutePath();
        FeedbackNetworkManager.INSTANCE.init(feedbackHost, feedbackPath, uploadPath, absolutePath);
    }

    public final void initRemoteConfig() {
        String path = configPath;
        String host = baseUrl;
        RemoteConfigManager remoteManager = RemoteConfigManager.INSTANCE;
        Application application = VpnApplication.Companion.getApplication();
        Context applicationContext = application.getApplicationContext();
        // Options are built from the application context, with the shared base URL as host and
        // configPath as path.
        RemoteConfigOptions.Builder builder = new RemoteConfigOptions.Builder(applicationContext);
        builder.setHost(host);
        builder.setPath(path);
        builder.setFetchInterval(900L);
        remoteManager.init(builder.build());
    }

    public final void initStatistics() {
        LogConfig.Builder builder = new LogConfig.Builder();
        builder.setLevel(3);
        builder.addPrinter(new InitLogSink());
        // Besides the LogHelper bridge, log output also goes to the per-process file from
        // getLogFile.
        builder.addPrinter(new FileLogPrinter(getLogFile()));
        LogManager.init(builder.build());
    }

    public final void initNetwork() {
        // The network module gets this crash reporter and a parameter provider whose map starts
        // empty.
        AppNetConfig config = new AppNetConfig.Builder("sample")
                .configCrashReporter(new CrashReporterImpl())
                .configParamProvider(new ParamProviderImpl())
                .build();
        ServiceLocator.get(NetworkService.class).init(config);
    }

    public final File getLogFile() {
        Application application = VpnApplication.Companion.getApplication();
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        File file = application.getExternalFilesDir(null);
        if (file == null) {
            file = VpnApplication.Companion.getApplication().getFilesDir();
        }
        // Each process gets its own file named after its process name plus .log, so a process
        // named main writes to main.log.
        return new File(file != null ? file.getAbsoluteFile() : null,
                VpnApplication.Companion.getApplication().getMyProcessName() + ".log");
    }

    public void info(String text) {
        Loggable.DefaultImpls.info(this, text);
    }

    public void debug(String text) {
        Loggable.DefaultImpls.debug(this, text);
    }

    public void error(String text, Throwable exception) {
        Loggable.DefaultImpls.error(this, text, exception);
    }

    @Override
    public void log(String text, Throwable exception, boolean report) {
        Loggable.DefaultImpls.log(this, text, exception, report);
    }

    @Override
    public void logException(Throwable exception) {
        Loggable.DefaultImpls.logException(this, exception);
    }

    /**
     * LogManager printer that forwards each message to LogHelper and drops a message identical to
     * the one just before it, tracked in lastMessage.
     */
    public static final class InitLogSink implements LogConfig.Printer {

        public String lastMessage;

        @Override
        public void println(int priority, String tag, String message, Throwable throwable) {
            // A message equal to the previous one is skipped.
            String previous = lastMessage;
            if (previous != null) {
                // The length comparison is a cheap pre-check before full string equality.
                if (previous.length() == message.length() && Intrinsics.areEqual(lastMessage, message)) {
                    return;
                }
            }
            // Priorities 1 to 5 map to VERBOSE, DEBUG, INFO, WARN and ERROR. Any other priority
            // prints nothing but still updates lastMessage and records the throwable.
            switch (priority) {
                case 1:
                    LogHelper.INSTANCE.printLog(Log.VERBOSE, tag, message);
                    break;
                case 2:
                    LogHelper.INSTANCE.printLog(Log.DEBUG, tag, message);
                    break;
                case 3:
                    LogHelper.INSTANCE.printLog(Log.INFO, tag, message);
                    break;
                case 4:
                    LogHelper.INSTANCE.printLog(Log.WARN, tag, message);
                    break;
                case 5:
                    LogHelper.INSTANCE.printLog(Log.ERROR, tag, message);
                    break;
            }
            lastMessage = message;
            // A throwable is recorded even when its priority prints nothing; a duplicate message
            // returns earlier and skips this step.
            if (throwable != null) {
                LogHelper.INSTANCE.recordException(throwable);
            }
        }
    }
}
