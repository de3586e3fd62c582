/*
 * A shared no-argument function that returns the fixed text logged when clearing old processes
 * fails; the static block creates INSTANCE once.
 */
package app.vpn.core.stop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ClearOldProcessLog extends Lambda implements Function0 {
    public final static ClearOldProcessLog INSTANCE;

    static {
        INSTANCE=new ClearOldProcessLog();
    }

    @Override
    public Object invoke() {
        return "clear old process error";
    }

    public ClearOldProcessLog() {
            super(0);
    }
}
