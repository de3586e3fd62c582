/*
 * Supplies the shared do-nothing onDismiss default for ConnectErrorDialog's mask constructor;
 * invoke calls the empty noop method and returns Unit.
 */
package app.connect.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** 默认空操作，用于 Kotlin 默认参数构造器 */
public final class NoopAction extends Lambda<Unit> implements Function0<Unit> {
    public static final NoopAction INSTANCE = new NoopAction();

    public NoopAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        noop();
        return Unit.INSTANCE;
    }

    public final void noop() {}
}
