package app.net.endpoint;

import aNAh.aNAG.aNAn_2;
import aNAh.aNAG.aNAo_2;

public final class ApiUrls {

    public static String cachedBaseUrl;
    public static final ApiUrls INSTANCE =  new ApiUrls();

    public final String getCdnUrl() {
        return "https://cdn.example";
    }

    public final String getBaseUrl() {
        String baseUrl;
        // The cache is a public static field with no locking. Concurrent callers may each rebuild
        // it, but they store the same string.
        String cachedBaseUrl = ApiUrls.cachedBaseUrl;
        // A cached value is reused only when it passes this check; otherwise it is rebuilt and
        // replaces the cache.
        if (cachedBaseUrl != null && aNAn_2.aNAa(cachedBaseUrl, "https://api.example/sdk_v1/", false, 2, null)) {
            baseUrl = ApiUrls.cachedBaseUrl;
        } else {
            // Make sure the base URL ends with a slash before caching it
            StringBuilder builder = new StringBuilder("https://api.example/sdk_v1/");
            if (!aNAo_2.aNAa(builder, "/", false, 2, null)) {
                builder.append("/");
            }
            baseUrl = builder.toString();
            ApiUrls.cachedBaseUrl = baseUrl;
        }
        return baseUrl;
    }

}
