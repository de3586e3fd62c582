/*
 * Premium access as a stored use counter.
 */
package app.vpn.common.core.connect.recommend

import app.prefs.AppPref

/** Premium servers spend one of the uses counted in [AppPref.premiumUseTime]. */
object PremiumUse {
    fun canUse(): Boolean = AppPref.premiumUseTime > 0

    /**
     * Never goes below zero: at 0 a call changes nothing.
     */
    fun markUsed() {
        if (AppPref.premiumUseTime > 0) AppPref.premiumUseTime = AppPref.premiumUseTime - 1
    }
}
