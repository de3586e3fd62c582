/*
 * Builds a lazy debug message that prints an AllServers2 value; the text, and with it the value's
 * toString, is produced only when invoke is called.
 */
package app.connection.servers;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.miderex.sdk.connection.model.AllServers2;

public final class AllServersLog extends Lambda<String> implements Function0<String> {
    public final AllServers2 $allServers2New;

    public AllServersLog(AllServers2 allServers2) {
        super(0);
        this.$allServers2New = allServers2;
    }

    @Override
    public String invoke() {
        return "infinite loop? allServers2=" + this.$allServers2New;
    }
}
