/*
 * Shows a star-rating dialog and reports each step to analytics under the rating_dialog_confirm
 * and rating_dialog_show names. Changing the stars relabels the right button, to OK for five stars
 * and Feedback otherwise, and logs the 1-based rating. Skip logs and closes. Depending on the
 * stars picked, the right button either calls StoreLauncher.open with the app package id, or logs
 * feedback and sends a linkreport event. Each listener ends in dismiss, whose override calls
 * onDismiss after the window closes.
 */
package app.connect.dialog;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.free.vpn.shoora.R;

import java.util.Arrays;

import app.vpn.common.core.connect.analytics.AnalyticsTracker;
import app.prefs.StoreLauncher;
import app.prefs.AppPref;
import feature.stat.report.EventReporter;

public final class RateDialog extends Dialog {

    public final Function0<Unit> onDismiss;

    public RateDialog(Context context, Function0<Unit> onDismiss) {
        super(context, com.fast.vpn.lightspeed.R.style.VpnDialog);
        this.onDismiss = onDismiss;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Callers are notified on each close, including Skip and the right button.
        onDismiss.invoke();
    }

    @Override
    public void onCreate(Bundle bundle) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        setContentView(com.fast.vpn.lightspeed.R.layout.dialog_rate_star);

        Display display = null;
        if (window != null) {
            WindowManager wm = window.getWindowManager();
            if (wm != null) {
                display = wm.getDefaultDisplay();
            }
        }
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                // Stretches the dialog window to the default display's width.
                lp.width = display != null ? display.getWidth() : null;
            }
        }

        // 星级变化监听
        ((com.free.vpn.shoora.main.widget.RateStarView) findViewById(R.id.rateStarView)).setRateChange(
                new Function1<Integer, Unit>() {
                    @Override
                    public Unit invoke(Integer rate) {
                        // The label is recomputed on each change, so moving away from five stars
                        // switches it back to Feedback.
                        if (((com.free.vpn.shoora.main.widget.RateStarView) findViewById(R.id.rateStarView))
                                .isFiveStar()) {
                            TextView btnRight = (TextView) findViewById(R.id.btnRight);
                            btnRight.setText("OK");
                        } else {
                            TextView btnRight = (TextView) findViewById(R.id.btnRight);
                            btnRight.setText("Feedback");
                        }
                        // getRateIndex is zero-based, so adding 1 logs the star count; for
                        // example, index 2 is logged as "3".
                        track(
                                TuplesKt.to("result", "star"),
                                TuplesKt.to(
                                        "clicked_rating",
                                        String.valueOf(
                                                ((com.free.vpn.shoora.main.widget.RateStarView)
                                                                findViewById(R.id.rateStarView))
                                                        .getRateIndex()
                                                        + 1)));
                        return Unit.INSTANCE;
                    }
                });

        // Skip
        ((TextView) findViewById(R.id.btnSkip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                track(TuplesKt.to("result", "skip"));
                dismiss();
            }
        });

        // 右侧按钮
        ((TextView) findViewById(R.id.btnRight)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The same value 5 is sent with linkreport in both feedback branches below.
                Integer linkReport = 5;
                // An index of -1 means no star is selected. That case is logged as rating "0" and
                // still sends linkreport, but it does not set the rated flag.
                if (((com.free.vpn.shoora.main.widget.RateStarView) findViewById(R.id.rateStarView)).getRateIndex()
                        != -1) {
                    if (((com.free.vpn.shoora.main.widget.RateStarView) findViewById(R.id.rateStarView)).isFiveStar()) {
                        // Five stars opens the store with the app package id and logs rating "5"
                        // without reading the index again.
                        StoreLauncher.open(getContext(), "com.fast.vpn.lightspeed");
                        track(TuplesKt.to("result", "ok"), TuplesKt.to("clicked_rating", "5"));
                    } else {
                        track(
                                TuplesKt.to("result", "feedback"),
                                TuplesKt.to(
                                        "clicked_rating",
                                        String.valueOf(
                                                ((com.free.vpn.shoora.main.widget.RateStarView)
                                                                findViewById(R.id.rateStarView))
                                                        .getRateIndex()
                                                        + 1)));
                        EventReporter.report("linkreport", linkReport);
                    }
                    // This is set for any picked rating, five stars or fewer, so the flag records
                    // that a star was chosen, not that the store was opened.
                    AppPref.INSTANCE.setHasRateDialogStar(true);
                } else {
                    track(TuplesKt.to("result", "feedback"), TuplesKt.to("clicked_rating", "0"));
                    EventReporter.report("linkreport", linkReport);
                }
                // Reached on all three branches, and it also triggers onDismiss through the
                // override.
                dismiss();
            }
        });
    }

    /**
     * Wraps the fixed event names around the given key/value pairs. copyOf passes a new array of
     * the same length, so the tracker does not receive the caller's varargs array itself.
     */
    public final void track(Pair<String, String>... params) {
        AnalyticsTracker.INSTANCE.track("rating_dialog_confirm", "rating_dialog_show", null, null,
                Arrays.copyOf(params, params.length));
    }
}
