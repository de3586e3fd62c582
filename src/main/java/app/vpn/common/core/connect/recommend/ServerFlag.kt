/*
 * Turns a two-letter country code into regional-indicator symbols.
 */
package app.vpn.common.core.connect.recommend

import app.net.api.server.Server

/** A server's flag as the emoji of its two-letter country code, a globe when it has none. */
object ServerFlag {
    fun of(server: Server): String {
        val code = server.abbreviation?.uppercase()
        // No code, or anything other than two letters A to Z after uppercasing, gets the fallback.
        if (code == null || code.length != 2 || !code.all { it in 'A'..'Z' }) {
            return "\uD83C\uDF10"
        }
        // Each letter maps to U+1F1E6 plus its offset from A: "US" gives U+1F1FA U+1F1F8, shown as
        // one flag.
        return code.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }
}
