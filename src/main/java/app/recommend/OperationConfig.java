/*
 * Exposes two string settings in a singleton, each with the text "[]" passed alongside its key,
 * read through delegates from the inherited stringConfig. The static block fills
 * $$delegatedProperties before creating INSTANCE and then obtains each delegate from it.
 * getAppListJsonStr uses index 0 and getRecommendJsonStr uses index 1, matching the array order.
 */
package app.recommend;

import app.core.common.base.config.RateDialogBase;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class OperationConfig extends RateDialogBase {
    public static final KProperty<?>[] $$delegatedProperties;
    public static final OperationConfig INSTANCE;
    public static final kotlin.properties.ReadOnlyProperty appListJsonStr;
    public static final kotlin.properties.ReadOnlyProperty recommendJsonStr;

    static {
        PropertyReference1Impl appListJsonStrRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OperationConfig.class), "appListJsonStr", "getAppListJsonStr()Ljava/lang/String;");
        Reflection.property1(appListJsonStrRef);
        PropertyReference1Impl recommendJsonStrRef = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OperationConfig.class), "recommendJsonStr", "getRecommendJsonStr()Ljava/lang/String;");
        Reflection.property1(recommendJsonStrRef);
        KProperty<?>[] properties = {appListJsonStrRef, recommendJsonStrRef};
        $$delegatedProperties = properties;
        // INSTANCE has to exist before stringConfig can be called on it.
        INSTANCE = new OperationConfig();
        appListJsonStr = INSTANCE.stringConfig("applist_op", "[]");
        recommendJsonStr = INSTANCE.stringConfig("recommend_op", "[]");
    }

    public OperationConfig() {
        super("fun_operation");
    }

    public final String getAppListJsonStr() {
        return (String) appListJsonStr.getValue(this, $$delegatedProperties[0]);
    }

    public final String getRecommendJsonStr() {
        return (String) recommendJsonStr.getValue(this, $$delegatedProperties[1]);
    }
}
