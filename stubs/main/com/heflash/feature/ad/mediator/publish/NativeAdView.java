/*
 * Plain stand-in for the ads SDK's native ad view (ad services are not rebuilt): a loaded ad shows
 * as a placeholder with the word "Ad"; a tap counts as the ad's action.
 */
package com.heflash.feature.ad.mediator.publish;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.sdk.core.ads.mediation.config.model.LoadedNativeAd;

public class NativeAdView extends FrameLayout {
    public interface OnAdActionListener {
        void onAdAction(boolean clicked);
    }

    private OnAdActionListener listener;

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAdActionListener(OnAdActionListener listener) {
        this.listener = listener;
    }

    /** Shows the placeholder for ad, or nothing when there is no ad. */
    public void setupAd(LoadedNativeAd ad) {
        removeAllViews();
        if (ad == null) {
            return;
        }
        TextView view = new TextView(getContext());
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.GRAY);
        view.setMinHeight(120);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdAction(true);
            }
        });
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
