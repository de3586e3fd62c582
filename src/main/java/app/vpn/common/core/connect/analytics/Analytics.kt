/*
 * Every overload goes through send, which flattens the page and the parameter pairs into one
 * ordered string map and hands it to the reporter for that event.
 */
package app.vpn.common.core.connect.analytics

import app.sdkinit.StatisticsHelper

/**
 * App events, each sent to the statistics service as its event with the page (or category) and
 * the parameters given.
 */
object Analytics {

    fun track(event: String, vararg params: Pair<String, String?>) = send(event, null, params)

    fun track(event: String, page: String?, vararg params: Pair<String, String?>) = send(event, page, params)

    fun appEvent(event: String, category: String, vararg params: Pair<String, String?>) = send(event, category, params)

    fun logEvent(event: String) = send(event, null, emptyArray())

    fun logEvent(event: String, page: String?) = send(event, page, emptyArray())

    fun logEvent(event: String, page: String?, params: Array<out Pair<String, String?>>) = send(event, page, params)

    private fun send(event: String, page: String?, params: Array<out Pair<String, String?>>) {
        // Insertion order is kept: page first, then params as given.
        val values = linkedMapOf<String, String>()
        // A null or empty page adds no page key.
        if (!page.isNullOrEmpty()) {
            values["page"] = page
        }
        // Null values become empty strings; a repeated key keeps its last value, so a param named
        // page overwrites the page.
        params.forEach { (key, value) -> values[key] = value.orEmpty() }
        StatisticsHelper.INSTANCE.getReporter(event).report(values)
    }
}
