/*
 * Lazy debug message that shows the key/value map parsed from a referrer string; the map's text is
 * built only when invoked.
 */
package app.connection.servers;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

public final class UtmSourceLog extends Lambda<String> implements Function0<String> {
    public final HashMap $map;

    public UtmSourceLog(HashMap hashMap) {
        super(0);
        this.$map = hashMap;
    }

    @Override
    public String invoke() {
        return "utm_source " + this.$map;
    }
}
