/*
 * Asks the user to confirm a disconnect in a centered, screen-wide dialog. When a cached native ad
 * exists for the disconnect_dialog_native slot, it is shown inside. The close icon passes false
 * and OK passes true to block, and each then calls dismiss. onCreate binds both buttons before
 * calling loadNativeAd, so the buttons work whether or not an ad is found.
 */
package app.connect.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.free.vpn.shoora.R;
import com.free.vpn.shoora.main.widget.SkinNativeAdView;
import com.heflash.feature.ad.mediator.publish.NativeAdView;

import app.sdk.core.ads.mediation.config.model.LoadedNativeAd;

/**
 * 停止连接对话框
 * 包含原生广告显示
 */
public final class StopConnectDialog extends Dialog {

    public final Function1<Boolean, Unit> block;

    public StopConnectDialog(Context context, Function1<? super Boolean, Unit> block) {
        super(context, com.fast.vpn.lightspeed.R.style.VpnDialog);
        this.block = (Function1<Boolean, Unit>) block;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(android.view.Gravity.CENTER);
        }
        setContentView(com.fast.vpn.lightspeed.R.layout.stop_connect_dialog);

        Display display = null;
        Window dw = getWindow();
        if (dw != null) {
            WindowManager wm = dw.getWindowManager();
            if (wm != null) {
                display = wm.getDefaultDisplay();
            }
        }
        Window w = getWindow();
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            if (lp != null) {
                // Setting the window width to the default display's width makes the dialog span
                // the screen.
                lp.width = display != null ? display.getWidth() : null;
            }
        }

        // A tap outside also closes the dialog, and since the shown code attaches no cancel
        // listener, that path does not call block.
        setCanceledOnTouchOutside(true);

        // 关闭按钮 - 取消
        ((ImageView) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false tells the caller to keep the connection, and it is delivered before the
                // dialog closes.
                block.invoke(false);
                dismiss();
            }
        });

        // OK 按钮 - 确认断开
        ((Button) findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true confirms the disconnect and is delivered before dismiss, mirroring the
                // close button.
                block.invoke(true);
                dismiss();
            }
        });

        loadNativeAd();
    }

    public final void loadNativeAd() {
        // Kotlin 默认参数调用：掩码 2 表示第 2 个参数取默认值
        LoadedNativeAd adAgg =
                ads.cache.NativeAd.INSTANCE.getAd("disconnect_dialog_native", true);
        // With no cached ad, nothing here touches layoutAd, so its visibility stays as the layout
        // defines it.
        if (adAgg != null) {
            ((SkinNativeAdView) findViewById(R.id.nativeAdView)).setupAd(adAgg);
            LinearLayout layoutAd = findViewById(R.id.layoutAd);
            // The ad area is made visible only after the ad view has been filled, so it appears
            // with its content already set.
            layoutAd.setVisibility(android.view.View.VISIBLE);
            ((SkinNativeAdView) findViewById(R.id.nativeAdView)).setOnAdActionListener(new NativeAdView.OnAdActionListener() {
                @Override
                public void onAdAction(boolean b) {
                    // An action reported as false hides the whole ad area again, while true leaves
                    // it shown.
                    if (!b) {
                        LinearLayout layoutAd = findViewById(R.id.layoutAd);
                        layoutAd.setVisibility(android.view.View.GONE);
                    }
                }
            });
        }
    }
}
