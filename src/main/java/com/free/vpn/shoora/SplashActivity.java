/*
 * Shows the splash layout for a configurable time, then either opens MainActivity or simply
 * closes. initViews schedules FinishSplashTask with postDelayed. When it fires, finishSplash
 * decides using the static hasInit flag and the application's foreground count. onResume logs an
 * analytics event and swallows any error.
 */
package com.free.vpn.shoora;

import app.vpn.common.core.connect.analytics.Analytics;
import app.recommend.SplashConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import android.content.Intent;
import android.view.WindowManager;

import com.fast.vpn.lightspeed.R;
import com.free.vpn.library.base.BaseActivity;
import com.free.vpn.shoora.main.MainActivity;

public final class SplashActivity extends BaseActivity {
    @Override
    public void initViews() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The default of 2000 ms stays in effect if SplashConfig throws.
        int waitTime = 2000;
        try {
            waitTime = SplashConfig.INSTANCE.getSplashPageTime();
        } catch (Throwable ignored) {

        }
        postDelayed(waitTime, new FinishSplashTask());


    }

    /**
     * Static, so it survives across splash instances in the same process; it is set once
     * MainActivity has been launched from here.
     */
    public static boolean hasInit = false;

    private void finishSplash() {
        log("finish splash");
        // For example, a later splash shown while the foreground count is 2 only closes itself,
        // while a first launch, with hasInit false, always opens MainActivity.
        if (hasInit && (VpnApplication.Companion.getInstance().getForegroundCount() > 1)) {
            log("getForegroundCount more than 1, finish");
            finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            hasInit = true;
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            Analytics.INSTANCE.logEvent("flash");
        } catch (Throwable ignored) {
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final SplashActivity.Companion Companion = new SplashActivity.Companion(null);

    public SplashActivity() {
        super(R.layout.activity_splash);
    }

    /**
     * Wraps finishSplash as a Kotlin Function0 so it can be handed to postDelayed.
     */
    private final class FinishSplashTask extends Lambda implements Function0 {
        FinishSplashTask() {
            super(0);
        }

        @Override
        public Object invoke() {
            finishSplash();
            return Unit.INSTANCE;
        }
    }
}
