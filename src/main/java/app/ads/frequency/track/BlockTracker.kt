/*
 * Sends one analytics event, ad_frequency in the ads category, for each held-back show, with the
 * four values as named parameters; null ids are passed through as they are.
 */
package app.ads.frequency.track

import app.vpn.common.core.connect.analytics.Analytics

/** Reports a show the frequency rules held back: the waterfall, the action, the placement and the rule. */
object BlockTracker {
    fun track(waterfallId: String?, action: String, placementId: String?, reason: String) =
        Analytics.appEvent("ad_frequency", "ads", "waterfall" to waterfallId, "action" to action,
            "placement" to placementId, "reason" to reason)
}
