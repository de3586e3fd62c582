package app.dns.client;

import app.tunnel.util.AppDirectories;

import aNAh.aNAF.aNAd_2;
import aNAh.aNAF.aNAi_2;
import aNAh.aNAG.aNAo_2;
import aNAh.aNA_.aNAc.aNAf_2;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps each host name to the set of addresses given for it. A host named on several lines collects
 * all of those addresses.
 */
public final class HostMap {

    /**
     * Insertion-ordered, so iteration follows the order in which hosts first appear.
     */
    public final Map<String, Set<InetAddress>> addresses = new LinkedHashMap<>();

    static {
        new Companion(null);
    }

    public HostMap(String input) throws IllegalAccessException, InvocationTargetException {
        String line;
        Iterator<String> it = aNAo_2.aNAc((CharSequence) input).iterator();
        while (it.hasNext()) {
            line = it.next();
            // Cut the comment after '#', split on blanks and tabs, drop empty parts
            aNAd_2 parts = aNAi_2.aNA(aNAo_2.aNAa(aNAo_2.aNAa(line, '#', null, 2, null), new char[]{' ', '\t'}, false, 0, 6, null), NonEmptyPredicate.INSTANCE);
            String address = (String) aNAi_2.aNAb(parts);
            if (address != null) {
                InetAddress ip = AppDirectories.Companion.parseNumericAddress(address);
                // Lines whose first part does not parse as a numeric address are skipped entirely.
                if (ip == null) {
                    continue;
                }
                for (Iterator hosts = aNAi_2.aNA(parts, 1).iterator(); hosts.hasNext();) {
                    String host = (String) hosts.next();
                    AppDirectories.Companion.getOrPut(this.addresses, host, SetFactory.INSTANCE).add(ip);
                }
            }
        }

    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(aNAf_2 marker) {
            this();
        }

    }

}
