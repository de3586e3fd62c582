/*
 * Shows a centered, screen-wide, non-cancelable confirmation with two buttons that both report
 * through the single onClick callback. No Thanks passes false, OK passes true, and each then
 * dismisses. onClick is stored at construction and read through getOnClick inside the listeners
 * that onCreate sets up.
 */
package app.connect.dialog;

import kotlin.Unit;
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

/**
 * Premium 使用确认对话框
 */
public final class PremiumUseDialog extends Dialog {

    public final Function1<Boolean, Unit> onClick;

    public PremiumUseDialog(Context context, Function1<? super Boolean, Unit> onClick) {
        super(context, com.fast.vpn.lightspeed.R.style.VpnDialog);
        this.onClick = (Function1<Boolean, Unit>) onClick;
    }

    public final Function1<Boolean, Unit> getOnClick() {
        return onClick;
    }

    @Override
    public void onCreate(Bundle bundle) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        setContentView(com.fast.vpn.lightspeed.R.layout.dialog_premium_use);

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
                // The window takes the default display's full width.
                lp.width = display != null ? display.getWidth() : null;
            }
        }

        // With the back key disabled, the shown code closes the dialog only after one of the two
        // buttons has run onClick.
        setCancelable(false);

        // 点击 No Thanks - 不用 Premium
        ((TextView) findViewById(R.id.btnNoThanks)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // false is sent before dismiss, so the caller handles the refusal while the dialog
                // is still attached.
                getOnClick().invoke(false);
                dismiss();
            }
        });

        // 点击 OK - 使用 Premium
        ((TextView) findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getOnClick().invoke(true);
                dismiss();
            }
        });
    }
}
