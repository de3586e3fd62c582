package com.free.vpn.shoora.main.widget

import android.content.Context
import android.util.AttributeSet
import com.heflash.feature.ad.mediator.publish.NativeAdView

/** The app's frame for a native ad. */
class SkinNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NativeAdView(context, attrs)
