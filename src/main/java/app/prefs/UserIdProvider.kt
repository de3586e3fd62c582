/*
 * Passes the activation device id on, or an empty string while it is null.
 */
package app.prefs

import app.sdkinit.ActivationManager

/** The user id the crash reporter is given: the device id from activation, empty before it. */
object UserIdProvider {
    fun getUserId(): String = ActivationManager.instance.getDid().orEmpty()
}
