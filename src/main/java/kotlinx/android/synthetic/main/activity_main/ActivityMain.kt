/*
 * Top-level extension properties that give any Activity typed access to the views of one layout by
 * id. Each getter calls findViewById again on every read, so nothing is cached and repeated reads
 * repeat the lookup. The views are found only after the activity has set content containing those
 * ids. The declared type is what the generic call is asked to return, so it must match the widget
 * in the layout or the read fails with a cast error.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.widget.ServerSelectView
import com.free.vpn.shoora.main.widget.SkinNativeAdView

// The views of activity_main by id, as the removed synthetic-views compiler plugin gave them.
val Activity.mainLayout: ViewGroup get() = findViewById(R.id.mainLayout)
val Activity.appListView: RecyclerView get() = findViewById(R.id.appListView)
val Activity.textUploadSpeed: TextView get() = findViewById(R.id.textUploadSpeed)
val Activity.textDownloadSpeed: TextView get() = findViewById(R.id.textDownloadSpeed)
val Activity.textConnectTime: TextView get() = findViewById(R.id.textConnectTime)
val Activity.textConnecting: TextView get() = findViewById(R.id.textConnecting)
val Activity.textConnectingTips: TextView get() = findViewById(R.id.textConnectingTips)
/**
 * btnStop is typed TextView, so that id must be a TextView or a subclass of it.
 */
val Activity.btnStop: TextView get() = findViewById(R.id.btnStop)
val Activity.btnSetting: View get() = findViewById(R.id.btnSetting)
val Activity.btnTurntable: View get() = findViewById(R.id.btnTurntable)
val Activity.btnConnect: View get() = findViewById(R.id.btnConnect)
/**
 * serverView and bannerAdLayout are typed as the app's own view classes, so the layout must use
 * those classes for these ids.
 */
val Activity.serverView: ServerSelectView get() = findViewById(R.id.serverView)
val Activity.viewDivider: View get() = findViewById(R.id.viewDivider)
val Activity.layoutTest: LinearLayout get() = findViewById(R.id.layoutTest)
val Activity.layoutFix: LinearLayout get() = findViewById(R.id.layoutFix)
val Activity.layoutConnectButton: LinearLayout get() = findViewById(R.id.layoutConnectButton)
val Activity.layoutSpeed: LinearLayout get() = findViewById(R.id.layoutSpeed)
val Activity.connectAnimViewContainer: FrameLayout get() = findViewById(R.id.connectAnimViewContainer)
val Activity.imageConnectedBg: ImageView get() = findViewById(R.id.imageConnectedBg)
val Activity.bannerAdLayout: SkinNativeAdView get() = findViewById(R.id.bannerAdLayout)
