/*
 * A no-argument Kotlin function object that returns a new insertion-ordered set with initial
 * capacity 1 on each call.
 */
package app.dns.client;

import kotlin.jvm.internal.Lambda;

import java.util.LinkedHashSet;

public final class SetFactory extends Lambda implements kotlin.jvm.functions.Function0 {
    public static final SetFactory INSTANCE = new SetFactory();

    public SetFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return new LinkedHashSet<>(1);
    }
}
