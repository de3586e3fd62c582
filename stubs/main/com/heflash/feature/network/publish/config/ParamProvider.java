/* Stand-in for the network SDK's public-parameter hook (outside SDK). */
package com.heflash.feature.network.publish.config;

import java.util.Map;

public interface ParamProvider {
    Map<String, String> getAllPublicParams();

    Map<String, String> getExtraPublicParam();

    String getStartType();

    String getAppLocale();

    String getAppRegion();
}
