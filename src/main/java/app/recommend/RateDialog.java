/*
 * Decides whether the rate prompt may be shown, using two remote-config integers read through
 * delegates that the static block sets up. shouldShowRate checks, in this order: a star rating
 * already given, the new-user window from isNewUser, a prompt already shown today, and last
 * whether enough minutes have passed since the last launch. Stored flags and times come from
 * AppPref. A failed install-time lookup is logged and counts as not new.
 */
package app.recommend;

import app.core.common.base.ext.Loggable;
import app.core.common.base.config.RateDialogBase;

import app.prefs.AppPref;
import app.prefs.DateUtil;

import kotlin.reflect.KProperty;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class RateDialog extends RateDialogBase implements Loggable {

    /**
     * Property references in getter order: index 0 serves getNewUseDay and index 1 serves
     * getLaunchInterval, so reordering the static block would swap the two config values.
     */
    public static final KProperty[] $$delegatedProperties;
    public static final RateDialog INSTANCE;
    public static final kotlin.properties.ReadOnlyProperty newUserDayDelegate;
    public static final kotlin.properties.ReadOnlyProperty launchIntervalDelegate;

    @Override
    public String getTAG() {
        return "rate-dialog";
    }

    /**
     * Reads the "new_user_day" entry, for which the static block passes 1 as the intConfig
     * default.
     */
    public final int getNewUseDay() {
        return ((Number) newUserDayDelegate.getValue(this, $$delegatedProperties[0])).intValue();
    }

    /**
     * Reads the "launch_interval_time" entry, for which the static block passes 30 as the
     * intConfig default.
     */
    public final int getLaunchInterval() {
        return ((Number) launchIntervalDelegate.getValue(this, $$delegatedProperties[1])).intValue();
    }

    public final boolean shouldShowRate(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (AppPref.INSTANCE.getHasRateDialogStar()) {
            logInfo("has star rate");
            return false;
        }
        if (isNewUser(context)) {
            logInfo("is new user");
            return false;
        }
        // One timestamp feeds both the same-day test and the interval test. With the default of
        // 30, the final test needs more than 30 * 60000 = 1,800,000 ms since the last launch time.
        long current = System.currentTimeMillis();
        if (DateUtil.isTheSameDay(current, AppPref.INSTANCE.getLastShowRateDialogTime())) {
            logInfo("has show this day");
            return false;
        }
        // The launch interval is configured in minutes
        return current - AppPref.INSTANCE.getLastLaunchTime() > getLaunchInterval() * 60000L;
    }

    /**
     * Measures elapsed time since the first install of a fixed package name. With the default of 1
     * day, anything installed less than 86,400,000 ms ago counts as new. A missing package makes
     * getPackageInfo throw, which lands in the catch and returns false.
     */
    public final boolean isNewUser(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager != null ? packageManager.getPackageInfo("com.fast.vpn.lightspeed", 0) : null;
            // Without a PackageManager the install time is 0, so the elapsed time is the whole
            // current epoch time and the result is false for any realistic day count.
            long firstInstalledTime = packageInfo != null ? packageInfo.firstInstallTime : 0;
            // The new-user period is configured in days
            return System.currentTimeMillis() - firstInstalledTime < getNewUseDay() * 86400000L;
        } catch (Throwable t) {
            // Logs with the fabric flag false; returning false means a lookup failure never holds
            // back the prompt on new-user grounds.
            log("isNewUser error", t, false);
            return false;
        }
    }

    /**
     * The three logging overrides only forward to Loggable's default implementations after the
     * Kotlin null checks.
     */
    @Override
    public void logInfo(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Loggable.DefaultImpls.logInfo(this, text);
    }

    @Override
    public void log(String text, Throwable exception, boolean fabric) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(exception, "exception");
        Loggable.DefaultImpls.log(this, text, exception, fabric);
    }

    @Override
    public void logException(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        Loggable.DefaultImpls.logException(this, exception);
    }

    static {
        // The references must exist before the delegates are created, and INSTANCE must be
        // assigned before intConfig is called on it, hence this order.
        KProperty[] properties = new KProperty[2];
        PropertyReference1Impl newUseDayProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateDialog.class), "newUseDay", "getNewUseDay()I");
        Reflection.property1(newUseDayProperty);
        properties[0] = newUseDayProperty;
        PropertyReference1Impl launchIntervalProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateDialog.class), "launchInterval", "getLaunchInterval()I");
        Reflection.property1(launchIntervalProperty);
        properties[1] = launchIntervalProperty;
        $$delegatedProperties = properties;
        RateDialog rateDialog = new RateDialog();
        INSTANCE = rateDialog;
        newUserDayDelegate = rateDialog.intConfig("new_user_day", 1);
        launchIntervalDelegate = INSTANCE.intConfig("launch_interval_time", 30);
    }

    public RateDialog() {
        super("fun_rate_dialog");
    }
}
