/*
 * A shared no-argument function that returns the fixed text "guarded process poll exit";
 * ChangeVpnSettingsErrorHandler logs it together with the caught exception.
 */
package app.vpn.core.stop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ProcessPollExitMessage extends Lambda implements Function0{
    public final static ProcessPollExitMessage INSTANCE;

    static {
        INSTANCE = new ProcessPollExitMessage();
    }

    public ProcessPollExitMessage() {
        super(0);
    }

    @Override
    public Object invoke() {
        return "guarded process poll exit";
    }

}
