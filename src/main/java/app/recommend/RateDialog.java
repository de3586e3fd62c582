package app.recommend;

import app.vpn.core.base.config.Loggable;
import app.vpn.core.base.config.RateDialogBase;

import app.prefs.AppPref;
import app.prefs.DateUtil;

import aNAh.aNAE.aNAg_2;
import aNAh.aNA_.aNAc.aNA_;
import aNAh.aNA_.aNAc.aNAj_2;
import aNAh.aNA_.aNAc.aNAu;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class RateDialog extends RateDialogBase implements Loggable {

    public static final aNAg_2[] $$delegatedProperties;
    public static final RateDialog INSTANCE;
    public static final aNAh.aNAB.aNA newUserDayDelegate;
    public static final aNAh.aNAB.aNA launchIntervalDelegate;

    @Override
    public String getTAG() {
        return "rate-dialog";
    }

    public final int getNewUseDay() {
        return ((Number) newUserDayDelegate.aNA(this, $$delegatedProperties[0])).intValue();
    }

    public final int getLaunchInterval() {
        return ((Number) launchIntervalDelegate.aNA(this, $$delegatedProperties[1])).intValue();
    }

    public final boolean shouldShowRate(Context context) {
        aNAj_2.aNAa(context, "context");
        if (AppPref.instance.getHasRateDialogStar()) {
            logInfo("has star rate");
            return false;
        }
        if (isNewUser(context)) {
            logInfo("is new user");
            return false;
        }
        long current = System.currentTimeMillis();
        if (DateUtil.isTheSameDay(current, AppPref.instance.getLastShowRateDialogTime())) {
            logInfo("has show this day");
            return false;
        }
        // The launch interval is configured in minutes
        boolean z = true;
        if (current - AppPref.instance.getLastLaunchTime() <= getLaunchInterval() * 60000L) {
            z = false;
        }
        return z;
    }

    public final boolean isNewUser(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager != null ? packageManager.getPackageInfo("com.fast.vpn.lightspeed", 0) : null;
            long firstInstalledTime = packageInfo != null ? packageInfo.firstInstallTime : 0;
            // The new-user period is configured in days
            boolean z = true;
            if (System.currentTimeMillis() - firstInstalledTime >= getNewUseDay() * 86400000L) {
                z = false;
            }
            return z;
        } catch (Throwable t) {
            log("isNewUser error", t, false);
            return false;
        }
    }

    @Override
    public void logInfo(String text) {
        aNAj_2.aNAa(text, "text");
        Loggable.DefaultImpls.logInfo(this, text);
    }

    @Override
    public void log(String text, Throwable exception, boolean fabric) {
        aNAj_2.aNAa(text, "text");
        aNAj_2.aNAa(exception, "exception");
        Loggable.DefaultImpls.log(this, text, exception, fabric);
    }

    @Override
    public void logException(Throwable exception) {
        aNAj_2.aNAa(exception, "exception");
        Loggable.DefaultImpls.logException(this, exception);
    }

    static {
        aNAg_2[] properties = new aNAg_2[2];
        aNAu newUseDayProperty = new aNAu(aNA_.aNA(RateDialog.class), "newUseDay", "getNewUseDay()I");
        aNA_.aNA(newUseDayProperty);
        properties[0] = newUseDayProperty;
        aNAu launchIntervalProperty = new aNAu(aNA_.aNA(RateDialog.class), "launchInterval", "getLaunchInterval()I");
        aNA_.aNA(launchIntervalProperty);
        properties[1] = launchIntervalProperty;
        $$delegatedProperties = properties;
        RateDialog rateDialog = new RateDialog();
        INSTANCE = rateDialog;
        newUserDayDelegate = rateDialog.getIntRemoteValue("new_user_day", 1);
        launchIntervalDelegate = INSTANCE.getIntRemoteValue("launch_interval_time", 30);
    }

    public RateDialog() {
        super("fun_rate_dialog", null, 2, null);
    }
}
