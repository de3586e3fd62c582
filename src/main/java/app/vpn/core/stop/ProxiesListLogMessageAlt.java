/*
 * Builds the same "handle connection proxies list" log line as ProxiesListLogMessage, reading the
 * shared reference's element each time it is invoked.
 */
package app.vpn.core.stop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class ProxiesListLogMessageAlt extends Lambda implements Function0 {
    public final Ref.ObjectRef proxies;

    @Override
    public Object invoke() {
       // A null element prints as "null" through string concatenation.
       return "handle connection proxies list: " + this.proxies.element;
    }

    public ProxiesListLogMessageAlt(Ref.ObjectRef proxies) {
        super(0);
        this.proxies = proxies;
    }
}
