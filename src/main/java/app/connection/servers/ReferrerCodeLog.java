/*
 * Lazy debug message that reports the setup result code given to the install referrer listener;
 * the text is built only when invoked.
 */
package app.connection.servers;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ReferrerCodeLog extends Lambda<String> implements Function0<String> {
    public final int $code;

    public ReferrerCodeLog(int code) {
        super(0);
        this.$code = code;
    }

    @Override
    public String invoke() {
        return "install referrer code=" + this.$code;
    }
}
