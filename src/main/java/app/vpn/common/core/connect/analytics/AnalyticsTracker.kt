/*
 * A thin layer over Analytics that names the target and result parameters.
 */
package app.vpn.common.core.connect.analytics

/**
 * Dialog and flow events: the event, then what the user confirmed or the page, the result and the
 * page, as each caller gives them; sent through [Analytics].
 */
object AnalyticsTracker {

    /**
     * target and result are always sent, as empty strings when null, and page only when it is
     * non-empty.
     */
    fun track(
        event: String,
        target: String? = null,
        result: String? = null,
        page: String? = null,
        vararg params: Pair<String, String?>
    ) = Analytics.track(event, page, "target" to target, "result" to result, *params)

    /**
     * confirm goes out as the target parameter.
     */
    fun trackEvent(show: String, confirm: String, result: String, page: String?) =
        track(show, confirm, result, page)

    fun logEvent(event: String, page: String?) = Analytics.logEvent(event, page)
}
