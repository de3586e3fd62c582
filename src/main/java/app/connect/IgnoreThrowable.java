/*
 * Provides one shared Kotlin one-argument function that takes a Throwable, does nothing with it,
 * and returns Unit.
 */
package app.connect;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** 忽略 Throwable 的空 lambda */
public final class IgnoreThrowable extends Lambda<Unit>
        implements Function1<Throwable, Unit> {
    public static final IgnoreThrowable INSTANCE = new IgnoreThrowable();

    public IgnoreThrowable() {
        // An arity of 1 matches the single Throwable parameter of Function1.
        super(1);
    }

    @Override
    public Unit invoke(Throwable it) {
        // intentionally ignore
        return Unit.INSTANCE;
    }
}
