/*
 * Supplies the shared do-nothing onClick default for ConnectErrorDialog's mask constructor. invoke
 * unboxes the Integer into accept, which ignores it, and returns Unit.
 */
package app.connect.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** 默认空操作，用于 Kotlin 默认参数构造器 */
public final class IntNoopAction extends Lambda<Unit> implements Function1<Integer, Unit> {
    public static final IntNoopAction INSTANCE = new IntNoopAction();

    public IntNoopAction() {
        super(1);
    }

    @Override
    public Unit invoke(Integer value) {
        accept(value);
        return Unit.INSTANCE;
    }

    public final void accept(int v) {}
}
