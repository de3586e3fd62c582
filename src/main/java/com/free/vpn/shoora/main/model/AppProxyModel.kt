/*
 * Singleton that builds the two lists the home grid observes. loadAppInfos reads the launchable
 * apps on a background thread. publish then posts the proxied list, which is installed apps
 * outside the no-proxy set followed by operation items. It also posts the recommended list, which
 * is recently used apps that are still installed followed by other operation items. Until a load
 * finishes, both lists hold only operation items.
 */
package com.free.vpn.shoora.main.model

import android.content.Intent
import android.content.pm.ResolveInfo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.prefs.AppPref
import app.recommend.OperationConfig
import app.recommend.RecommendManager
import app.vpn.common.core.connect.recommend.RecommendApps.RecommendApp
import com.free.vpn.shoora.VpnApplication
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.concurrent.thread

/**
 * The apps of the home grid: installed apps that go through the VPN (with the operation items of
 * the remote config), and the recommended row (recently launched apps, then operation items).
 */
class AppProxyModel private constructor() {
    /**
     * Written with postValue, so background threads can set it, and observers see the latest value
     * on the main thread.
     */
    private val proxyApps = MutableLiveData<List<RecommendApp>>()
    private val recommendApps = MutableLiveData<List<RecommendApp>>()

    /** Every installed app with a launcher screen, this app excluded. */
    @Volatile
    var installedApps: List<RecommendApp> = emptyList()
        private set

    fun getProxyAppData(): LiveData<List<RecommendApp>> = proxyApps

    fun getRecommendAppData(): LiveData<List<RecommendApp>> = recommendApps

    /** Reads the installed apps in the background and publishes both lists. */
    fun loadAppInfos() {
        val context = VpnApplication.appContext
        thread(name = "load-app-infos") {
            val pm = context.packageManager
            val launchable: List<ResolveInfo> = pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
            )
            // An app with several launcher activities appears once, keeping the first match; each
            // entry gets type 1.
            installedApps = launchable
                .filter { it.activityInfo.packageName != context.packageName }
                .distinctBy { it.activityInfo.packageName }
                .map { RecommendApp(1, it.activityInfo.packageName, it.loadLabel(pm).toString(), it.loadIcon(pm)) }
            publish()
        }
    }

    fun addRecentApp(packageName: String) {
        // Most recent first, with no duplicates and capped at MAX_RECENT. For example, adding C to
        // [A, B, C] gives [C, A, B].
        val recent = listOf(packageName) + recentPackages().filter { it != packageName }
        AppPref.recentAppList = Gson().toJson(recent.take(MAX_RECENT))
        publish()
    }

    /**
     * A missing or unparseable stored value gives an empty list instead of an error.
     */
    private fun recentPackages(): List<String> =
        runCatching { Gson().fromJson<List<String>>(AppPref.recentAppList, object : TypeToken<List<String>>() {}.type) }
            .getOrNull().orEmpty()

    /**
     * Operation items get type 2 and no icon, with an empty package or name when the parsed entry
     * has no app info.
     */
    private fun operations(json: String): List<RecommendApp> = RecommendManager.instance.parseAppList(json).map {
        RecommendApp(2, it.appInfo?.pkg.orEmpty(), it.appInfo?.name.orEmpty(), null, it.appInfo)
    }

    private fun publish() {
        // The bypass set is read again at each publish, so the activity's reload and addRecentApp
        // both pick up its latest state.
        val bypassed = AppPref.noProxyAppSet
        val byPackage = installedApps.associateBy { it.packageName }
        proxyApps.postValue(installedApps.filter { it.packageName !in bypassed } + operations(OperationConfig.INSTANCE.appListJsonStr))
        // Recent packages that are no longer installed have no entry in byPackage and are dropped.
        recommendApps.postValue(recentPackages().mapNotNull { byPackage[it] } + operations(OperationConfig.INSTANCE.recommendJsonStr))
    }

    companion object {
        private const val MAX_RECENT = 5
        private val instance = AppProxyModel()

        @JvmStatic
        fun getInstance(): AppProxyModel = instance

        /**
         * Returns the same instance as getInstance, which is the JvmStatic entry point for Java
         * callers.
         */
        fun get(): AppProxyModel = instance
    }
}
