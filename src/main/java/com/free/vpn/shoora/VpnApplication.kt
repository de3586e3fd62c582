/*
 * Stores the instance, installs an activity tracker, registers the host and feedback services, and
 * starts InitHelper with whether this is the main process. The tracker counts started activities
 * to see the app cross between background and foreground, and it weakly holds the last resumed
 * activity. instance is lateinit, so the static getters throw before onCreate assigns it.
 */
package com.free.vpn.shoora

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.feature.module.base.api.HostEnvironment
import app.feature.module.base.core.ServiceLocator
import app.feature.module.feedback.api.FeedbackUiProvider
import app.prefs.AppPref
import app.sdkinit.ContextProvider
import app.sdkinit.FeedbackLauncher
import app.sdkinit.InitHelper
import java.lang.ref.WeakReference

/**
 * The application: keeps the process-wide instance, follows which activities are started and
 * on top, tells the listener when the app goes to the background or comes back, and runs the
 * start-up of [InitHelper].
 */
class VpnApplication : Application() {

    interface AppStatusListener {
        fun onEnterBackground()
        fun onEnterForeground()
    }

    companion object {
        private lateinit var instance: VpnApplication

        @JvmStatic
        fun getInstance(): VpnApplication = instance

        @JvmStatic
        fun getApplication(): VpnApplication = instance

        /**
         * Read on each access, so it always follows instance.
         */
        @JvmStatic
        val appContext: Context
            get() = instance.applicationContext
    }

    /**
     * Started minus stopped activities, where 0 means in the background; lifecycle callbacks
     * change it on the main thread.
     */
    private var foregroundCount = 0
    /**
     * A weak reference does not keep a destroyed activity alive, so getTopActivity can then return
     * null.
     */
    private var topActivity: WeakReference<Activity>? = null
    private var appStatusListener: AppStatusListener? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, so the services and InitHelper below can already reach getInstance.
        instance = this
        registerActivityLifecycleCallbacks(ActivityTracker())
        ServiceLocator.register(HostEnvironment::class.java, ContextProvider())
        ServiceLocator.register(FeedbackUiProvider::class.java, FeedbackLauncher())
        // Other processes of the app run this too, with false.
        InitHelper.INSTANCE.init(isMainProcess())
    }

    /**
     * Falls back to the package name when the platform reports no process name.
     */
    fun getMyProcessName(): String = getProcessName() ?: packageName

    fun isMainProcess(): Boolean = getMyProcessName() == packageName

    fun getTopActivity(): Activity? = topActivity?.get()

    /** How many activities are started (visible) now. */
    fun getForegroundCount(): Int = foregroundCount

    fun setAppStatusListener(listener: AppStatusListener?) {
        appStatusListener = listener
    }

    private inner class ActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // Only the change from 0 to 1 counts: moving from activity A to B starts B before A
            // stops, so the count goes 1, 2, 1 and nothing fires.
            foregroundCount++
            if (foregroundCount == 1) {
                // Each return of the app to the screen counts as one entry.
                AppPref.enterAppTimes = AppPref.enterAppTimes + 1
                appStatusListener?.onEnterForeground()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // The stop that brings the count to 0 marks the move to the background.
            foregroundCount--
            if (foregroundCount == 0) {
                appStatusListener?.onEnterBackground()
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // Replaced on each resume and left as it is on pause, so it can name a paused
            // activity.
            topActivity = WeakReference(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
