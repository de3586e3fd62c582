/*
 * Supplies the SDK's CDN and API base URLs through a singleton. The API base is cached in a static
 * field after it is first built.
 */
package app.net.endpoint;

import kotlin.text.StringsKt;
import kotlin.text.StringsKt;

public final class ApiUrls {

    public static String cachedBaseUrl;
    public static final ApiUrls INSTANCE =  new ApiUrls();
    public static final ApiUrls instance = INSTANCE;

    public final String getCdnUrl() {
        return Endpoints.url("https://cdn.example");
    }

    public final String getBaseUrl() {
        String baseUrl;
        String cachedBaseUrl = ApiUrls.cachedBaseUrl;
        // A cached value is reused only if it still begins with the API prefix; otherwise the URL
        // is rebuilt and the cache is overwritten.
        if (cachedBaseUrl != null && StringsKt.startsWith(cachedBaseUrl, "https://api.example/sdk_v1/", false)) {
            baseUrl = ApiUrls.cachedBaseUrl;
        } else {
            // Make sure the base URL ends with a slash before caching it
            StringBuilder builder = new StringBuilder("https://api.example/sdk_v1/");
            if (!StringsKt.endsWith(builder, "/", false)) {
                builder.append("/");
            }
            // Whatever Endpoints.url returns is what gets cached and returned to later callers.
            baseUrl = Endpoints.url(builder.toString());
            ApiUrls.cachedBaseUrl = baseUrl;
        }
        return baseUrl;
    }

}
