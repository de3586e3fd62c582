/*
 * Shows a centered, screen-wide, non-cancelable dialog offering a premium or a normal connection.
 * The OK button reports true and the Normal button reports false through onClick, while the close
 * icon calls onCancel instead. Each path dismisses right after its callback. dismiss is not
 * overridden, so no callback runs when the dialog closes by other means.
 */
package app.connect.dialog;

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
import android.widget.FrameLayout;

import com.free.vpn.shoora.R;

/**
 * Premium 连接选择对话框
 * 显示两个选项：普通连接 / Premium
 */
public final class PremiumConnectDialog extends Dialog {

    public final Function1<Boolean, Unit> onClick;
    public final Function0<Unit> onCancel;

    public PremiumConnectDialog(
            Context context,
            Function1<? super Boolean, Unit> onClick,
            Function0<Unit> onCancel) {
        super(context, com.fast.vpn.lightspeed.R.style.VpnDialog);
        this.onClick = (Function1<Boolean, Unit>) onClick;
        this.onCancel = onCancel;
    }

    public final Function1<Boolean, Unit> getOnClick() {
        return onClick;
    }

    public final Function0<Unit> getOnCancel() {
        return onCancel;
    }

    @Override
    public void onCreate(Bundle bundle) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        setContentView(com.fast.vpn.lightspeed.R.layout.dialog_premium_connect);

        Display display = null;
        Window win = getWindow();
        if (win != null) {
            WindowManager wm = win.getWindowManager();
            if (wm != null) {
                display = wm.getDefaultDisplay();
            }
        }
        Window w = getWindow();
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            if (lp != null) {
                // Setting the window width to the default display's width stretches the dialog
                // across the screen.
                lp.width = display != null ? display.getWidth() : null;
            }
        }

        // The back key cannot close the dialog, so the user must pick OK, Normal or the close
        // icon, and each of these runs one callback before closing.
        setCancelable(false);

        // 点击 OK - 使用 Premium
        ((FrameLayout) findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // true means the premium option was chosen, and the caller receives it before the
                // dialog closes.
                getOnClick().invoke(true);
                dismiss();
            }
        });

        // 点击 Normal - 不用 Premium
        ((FrameLayout) findViewById(R.id.btnNormal)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // false means a normal connection, which callers can tell apart from closing
                // because closing does not use onClick.
                getOnClick().invoke(false);
                dismiss();
            }
        });

        // 关闭按钮
        ((android.widget.ImageView) findViewById(R.id.imageClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Closing reports through onCancel rather than onClick, so a dismissal is never
                // confused with a false choice.
                getOnCancel().invoke();
                dismiss();
            }
        });
    }
}
