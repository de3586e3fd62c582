/*
 * Shows a centered, screen-wide error dialog with a title, a detail text, an optional reconnect
 * button and an OK button. Either button first reports its code through onClick and then
 * dismisses. The overridden dismiss then calls onDismiss, so on a button press onClick runs before
 * onDismiss. The mask constructor fills defaults for the last four options and delegates to the
 * full constructor. That constructor only stores the values, and the views are bound later in
 * onCreate.
 */
package app.connect.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.free.vpn.shoora.R;

/**
 * 连接失败提示框，使用 dialog_connect_error 布局
 */
public final class ConnectErrorDialog extends android.app.Dialog {

    public final String title;
    public final String detail;
    public final boolean showReconnect;
    public final boolean cancelable;
    public final Function0<Unit> onDismiss;
    public final Function1<Integer, Unit> onClick; // 0 == reconnect, 1 == ok

    // Kotlin 默认参数构造器：mask 中置位的参数取默认值
    public ConnectErrorDialog(
            android.content.Context context,
            String title,
            String detail,
            boolean showReconnect,
            boolean cancelable,
            Function0 onDismiss,
            Function1 onClick,
            int mask,
            DefaultConstructorMarker marker
    ) {
        // Bits 8, 0x10, 0x20 and 0x40 select defaults for showReconnect, cancelable, onDismiss and
        // onClick; title and detail have no default. For example, mask 0x60 keeps the given flags
        // but swaps both callbacks for the no-op singletons.
        this(
                context,
                title,
                detail,
                (mask & 8) != 0 ? true : showReconnect,
                (mask & 0x10) != 0 ? true : cancelable,
                (mask & 0x20) != 0 ? NoopAction.INSTANCE : onDismiss,
                (mask & 0x40) != 0 ? IntNoopAction.INSTANCE : onClick
        );
    }

    public ConnectErrorDialog(
            android.content.Context context,
            String title,
            String detail,
            boolean showReconnect,
            boolean cancelable,
            Function0<Unit> onDismiss,
            Function1<? super Integer, Unit> onClick
    ) {
        super(context, com.fast.vpn.lightspeed.R.style.VpnDialog);
        this.title = title;
        this.detail = detail;
        this.showReconnect = showReconnect;
        this.cancelable = cancelable;
        this.onDismiss = onDismiss;
        this.onClick = (Function1<Integer, Unit>) onClick;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // This runs after the window has closed, on every dismiss path, including both buttons.
        onDismiss.invoke();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        android.view.Window window = getWindow();
        if (window != null) {
            window.setGravity(android.view.Gravity.CENTER);
        }
        setContentView(com.fast.vpn.lightspeed.R.layout.dialog_connect_error);

        android.view.Display display = null;
        android.view.Window dw = getWindow();
        if (dw != null) {
            android.view.WindowManager wm = dw.getWindowManager();
            if (wm != null) {
                display = wm.getDefaultDisplay();
            }
        }
        android.view.Window w = getWindow();
        if (w != null) {
            android.view.WindowManager.LayoutParams lp = w.getAttributes();
            if (lp != null) {
                // Setting the window width to the default display's width makes the dialog span
                // the screen.
                lp.width = display != null ? display.getWidth() : null;
            }
        }

        // With cancelable false the back key cannot close the dialog, which leaves the two buttons
        // as the way out.
        setCancelable(cancelable);
        android.widget.TextView textTitle = findViewById(R.id.textTitle);
        textTitle.setText(title);

        android.widget.TextView textDetail = findViewById(R.id.textDetail);
        textDetail.setText(detail);

        // Hiding the reconnect button leaves its click listener attached below, but a GONE view
        // gets no taps, so only code 1 can then be reported.
        if (!showReconnect) {
            android.widget.TextView btnReconnect = findViewById(R.id.btnReconnect);
            btnReconnect.setVisibility(android.view.View.GONE);
        }

        ((android.widget.TextView) findViewById(R.id.btnReconnect)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(android.view.View view) {
                // The callback runs first and dismiss second, so the listener sees the click
                // before onDismiss fires.
                getOnClick().invoke(0);
                dismiss();
            }

        });

        ((android.widget.TextView) findViewById(R.id.btnOk)).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(android.view.View view) {
                getOnClick().invoke(1);
                dismiss();
            }

        });
    }

    public final Function1<Integer, Unit> getOnClick() {
        return this.onClick;
    }
}
