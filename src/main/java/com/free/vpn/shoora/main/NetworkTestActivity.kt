/*
 * Opens the backend base URL once with five-second timeouts and shows OK or fail in place of the
 * spinner. It returns the outcome to the caller as an int extra under EXTRA_RESULT. The caller
 * receives that in onActivityResult under request code 1023.
 */
package com.free.vpn.shoora.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.net.endpoint.ApiUrls
import com.fast.vpn.lightspeed.R
import com.free.vpn.library.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** Tests whether the app's backend can be reached and returns the result: 1 works, 2 needs a fix. */
class NetworkTestActivity : BaseActivity(R.layout.activity_network_test) {
    /**
     * No result is set until the check finishes, so leaving early gives the caller RESULT_CANCELED
     * with no data.
     */
    private var result = RESULT_WORKS

    override fun initViews() {
        findViewById<TextView>(R.id.btnOk).setOnClickListener { finish() }
        lifecycleScope.launch {
            // The network call runs on the IO dispatcher, and the view updates after it resume on
            // the main thread.
            result = if (withContext(Dispatchers.IO) { reachable() }) RESULT_WORKS else RESULT_NEEDS_FIX
            findViewById<View>(R.id.progressBar1).visibility = View.GONE
            findViewById<TextView>(R.id.textResult1).setText(if (result == RESULT_WORKS) R.string.test_ok else R.string.test_fail)
            findViewById<View>(R.id.btnOk).visibility = View.VISIBLE
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT, result))
        }
    }

    private fun reachable(): Boolean = try {
        val connection = URL(ApiUrls.INSTANCE.baseUrl).openConnection() as HttpURLConnection
        // Both limits bound the wait, so an unreachable host fails after about five seconds to
        // connect or five to read instead of hanging.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        // Reading responseCode forces the request. Any HTTP status, even 404 or 500, counts as
        // reachable; only an exception such as a timeout or a DNS error gives false.
        connection.responseCode
        connection.disconnect()
        true
    } catch (e: Exception) {
        false
    }

    companion object {
        const val EXTRA_RESULT = "EXTRA_RESULT"
        const val RESULT_WORKS = 1
        const val RESULT_NEEDS_FIX = 2

        /**
         * Must be started from an Activity for the result to come back.
         */
        fun start(activity: Activity) {
            activity.startActivityForResult(Intent(activity, NetworkTestActivity::class.java), 1023)
        }
    }
}
