/*
 * Passes every message to LogManager at priority 3, the level Loggable uses for info, with no
 * exception attached.
 */
package app.ads.frequency.util

import app.feature.module.base.core.log.LogManager

/** The frequency rules' log, under the tag "ad-frequency". */
object Logger {
    fun log(message: String) = LogManager.println(3, "ad-frequency", message, null)
}
