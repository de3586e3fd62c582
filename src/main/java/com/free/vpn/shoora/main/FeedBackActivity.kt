/*
 * Collects a message and an optional contact and sends them, with the type and the caller's tag,
 * through FeedbackNetworkManager on the IO dispatcher. The screen closes only when the send
 * reports success. The type extra picks the title and falls back to feedback when it is absent.
 */
package com.free.vpn.shoora.main

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.fast.vpn.lightspeed.R
import com.free.vpn.library.base.BaseActivity
import com.heflash.feature.feedback.network.FeedbackNetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Feedback or FAQ question: the text (and a contact) is sent to the feedback service. */
class FeedBackActivity : BaseActivity(R.layout.activity_feedback) {
    override fun initViews() {
        val type = intent.getStringExtra(EXTRA_TYPE) ?: TYPE_FEEDBACK
        findViewById<TextView>(R.id.textTitle).setText(if (type == TYPE_FAQ) R.string.faq else R.string.feedback)
        findViewById<TextView>(R.id.btnOk).setOnClickListener {
            val content = findViewById<EditText>(R.id.editContent).text.toString().trim()
            // Content is trimmed first, so blank or whitespace-only text is ignored without any
            // message.
            if (content.isEmpty()) return@setOnClickListener
            val contact = findViewById<EditText>(R.id.editContact).text.toString().trim()
            // Runs in lifecycleScope, so if the activity is destroyed mid-send the coroutine is
            // cancelled and no toast follows.
            lifecycleScope.launch {
                val sent = withContext(Dispatchers.IO) {
                    // A missing from extra is sent as an empty string. Every tap starts a new
                    // send, so repeated taps before one finishes send again.
                    FeedbackNetworkManager.INSTANCE.send(type, intent.getStringExtra(EXTRA_FROM).orEmpty(), content, contact)
                }
                toast(getString(if (sent) R.string.feedback_sent else R.string.feedback_failed))
                // On failure the screen stays open with the text kept, so the user can try again.
                if (sent) finish()
            }
        }
    }

    companion object {
        private const val EXTRA_FROM = "from"
        private const val EXTRA_TYPE = "type"
        const val TYPE_FEEDBACK = "feedback"
        const val TYPE_FAQ = "faq"

        /**
         * JvmStatic lets Java callers write FeedBackActivity.start without going through
         * Companion.
         */
        @JvmStatic
        fun start(activity: Activity, from: String, type: String) {
            activity.startActivity(
                Intent(activity, FeedBackActivity::class.java).putExtra(EXTRA_FROM, from).putExtra(EXTRA_TYPE, type)
            )
        }
    }
}
