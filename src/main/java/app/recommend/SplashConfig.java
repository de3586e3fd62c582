/*
 * Exposes three integer settings in a singleton, read through delegates from the inherited
 * intConfig, with 2000, 30 and 2 passed alongside their keys. The static block builds
 * $$delegatedProperties, then INSTANCE, then the delegates, because intConfig is called on
 * INSTANCE.
 */
package app.recommend;

import app.core.common.base.config.RateDialogBase;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class SplashConfig extends RateDialogBase {
    public static final KProperty<?>[] $$delegatedProperties;
    public static final SplashConfig INSTANCE;
    public static final kotlin.properties.ReadOnlyProperty checkUpdateCD;
    public static final kotlin.properties.ReadOnlyProperty showGuideEnterAppTimes;
    public static final kotlin.properties.ReadOnlyProperty splashPageTime;

    static {
        PropertyReference1Impl splashPageTimeRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SplashConfig.class), "splashPageTime", "getSplashPageTime()I");
        Reflection.property1(splashPageTimeRef);
        PropertyReference1Impl checkUpdateCDRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SplashConfig.class), "checkUpdateCD", "getCheckUpdateCD()I");
        Reflection.property1(checkUpdateCDRef);
        PropertyReference1Impl showGuideEnterAppTimesRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SplashConfig.class), "showGuideEnterAppTimes", "getShowGuideEnterAppTimes()I");
        Reflection.property1(showGuideEnterAppTimesRef);
        // Array order is splashPageTime, checkUpdateCD, showGuideEnterAppTimes. The getters below
        // are declared in a different order but index by this one, so any reorder here must be
        // mirrored in them.
        KProperty<?>[] properties = {splashPageTimeRef, checkUpdateCDRef, showGuideEnterAppTimesRef};
        $$delegatedProperties = properties;
        INSTANCE = new SplashConfig();
        splashPageTime = INSTANCE.intConfig("splash_page_time", 2000);
        checkUpdateCD = INSTANCE.intConfig("check_update_cd", 30);
        showGuideEnterAppTimes = INSTANCE.intConfig("show_wheel_guide_enter_app_times", 2);
    }

    public SplashConfig() {
        super("fun_app_base");
    }

    public final int getCheckUpdateCD() {
        // Index 1 is the checkUpdateCD reference in $$delegatedProperties, and intValue unwraps
        // the Number the delegate yields.
        return ((Number) checkUpdateCD.getValue(this, $$delegatedProperties[1])).intValue();
    }

    public final int getShowGuideEnterAppTimes() {
        return ((Number) showGuideEnterAppTimes.getValue(this, $$delegatedProperties[2])).intValue();
    }

    public final int getSplashPageTime() {
        return ((Number) splashPageTime.getValue(this, $$delegatedProperties[0])).intValue();
    }
}
