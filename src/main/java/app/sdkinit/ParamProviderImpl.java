/*
 * Network parameter provider with no values: both map getters return the same HashMap, which
 * starts empty, and start type, locale and region are empty strings.
 */
package app.sdkinit;

import com.heflash.feature.network.publish.config.ParamProvider;

import java.util.HashMap;
import java.util.Map;

public final class ParamProviderImpl implements ParamProvider {

    /**
     * Public and mutable: an entry put here appears through both getAllPublicParams and
     * getExtraPublicParam, because they share this map.
     */
    public final Map<String, String> publicParams = new HashMap<>();

    @Override
    public Map<String, String> getAllPublicParams() {
        return publicParams;
    }

    @Override
    public Map<String, String> getExtraPublicParam() {
        return publicParams;
    }

    @Override
    public String getStartType() {
        return "";
    }

    @Override
    public String getAppLocale() {
        return "";
    }

    @Override
    public String getAppRegion() {
        return "";
    }
}
