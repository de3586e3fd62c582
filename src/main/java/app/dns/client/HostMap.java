package app.dns.client;

import app.tunnel.util.AppDirectories;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class HostMap {

    public final Map<String, Set<InetAddress>> addresses = new LinkedHashMap<>();

    static {
        new Companion(null);
    }

    public HostMap(String input) throws IllegalAccessException, InvocationTargetException {
        String line;
        Iterator<String> it = StringsKt.lineSequence((CharSequence) input).iterator();
        while (it.hasNext()) {
            line = it.next();
            // Cut the comment after '#', split on blanks and tabs, drop empty parts
            Sequence parts = SequencesKt.filter(StringsKt.splitToSequence(StringsKt.substringBefore(line, '#', line), new char[]{' ', '\t'}, false, 0), NonEmptyPredicate.INSTANCE);
            String address = (String) SequencesKt.firstOrNull(parts);
            if (address != null) {
                InetAddress ip = AppDirectories.Companion.parseNumericAddress(address);
                // If the first token does not parse as an address, the whole line is skipped.
                if (ip == null) {
                    continue;
                }
                for (Iterator hosts = SequencesKt.drop(parts, 1).iterator(); hosts.hasNext();) {
                    String host = (String) hosts.next();
                    AppDirectories.Companion.getOrPut(this.addresses, host, SetFactory.INSTANCE).add(ip);
                }
            }
        }

    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

}
