/*
 * A one-argument Kotlin function object that returns true only for strings of nonzero length, used
 * by HostMap to drop empty tokens.
 */
package app.dns.client;

import kotlin.jvm.internal.Lambda;

public final class NonEmptyPredicate extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final NonEmptyPredicate INSTANCE = new NonEmptyPredicate();

    public NonEmptyPredicate() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        CharSequence str = (String) o;
        return str.length() > 0;
    }
}
