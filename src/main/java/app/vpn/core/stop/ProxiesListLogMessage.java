/*
 * Builds the log line for a proxies list held in a shared Ref.ObjectRef, reading element on each
 * invoke so that later changes to it appear.
 */
package app.vpn.core.stop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class ProxiesListLogMessage extends Lambda implements Function0 {
    public final Ref.ObjectRef proxies;

    @Override
    public Object invoke() {
       // A null element prints as "null" through string concatenation.
       return "handle connection proxies list: " + this.proxies.element;
    }

    public ProxiesListLogMessage(Ref.ObjectRef proxies) {
        super(0);
        this.proxies = proxies;
    }
}
