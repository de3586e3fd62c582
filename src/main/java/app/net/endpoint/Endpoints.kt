/*
 * Rewrites an outgoing URL's origin from a per-host system property, keeping its path and query.
 */
package app.net.endpoint

/**
 * The one setting for the outside addresses the app names: the system property
 * `endpoint.<host>` (for example `endpoint.api.example=http://127.0.0.1:8080`) replaces the
 * scheme, host and port of every address on that host. Without it the address stays as written.
 */
object Endpoints {
    private val address = Regex("^([a-z]+://)?([^/:]+)(:\\d+)?")

    @JvmStatic
    fun url(url: String): String {
        val match = address.find(url) ?: return url
        val replacement = System.getProperty("endpoint." + match.groupValues[2]) ?: return url
        return replacement + url.substring(match.range.last + 1)
    }
}
