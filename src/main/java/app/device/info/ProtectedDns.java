/*
 * Resolves hostnames for OkHttp through the system resolver and branches on whether the name is in
 * a static set of protected hosts. For hosts outside the set, every resolved address string is
 * added to the shared CacheKeys set before the addresses are returned. Both branches log which
 * kind of host was seen.
 */
package app.device.info;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import okhttp3.Dns;

import app.tunnel.util.DebugLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ProtectedDns implements Dns {
    public static final ProtectedDnsCompanion companion = new ProtectedDnsCompanion(null);

    /**
     * Static and insertion-ordered, so additions from any instance are visible to all and repeated
     * adds of a name are ignored. Each constructor call adds the same two fixed names again.
     * Matching is an exact, case-sensitive string comparison.
     */
    public static final Set<String> protectedHosts = new LinkedHashSet<>();

    public ProtectedDns() {
        companion.addProtectedHost("www.google.com");
        companion.addProtectedHost("www.facebook.com");
    }

    public static final Set<String> getProtectedHosts() {
        return protectedHosts;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            InetAddress[] inetAddresses = InetAddress.getAllByName(hostname);
            List<InetAddress> list = ArraysKt.toList(inetAddresses);
            // Addresses of hosts outside the protected set are recorded as bypassing the VPN
            if (!protectedHosts.contains(hostname)) {
                ArrayList<Boolean> collection = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                for (InetAddress it : list) {
                    HashSet<String> hostAddresses = CacheKeys.INSTANCE.getKeys();
                    collection.add(Boolean.valueOf(hostAddresses.add(it.getHostAddress())));
                }

                DebugLog.logMessage("protected", new NoVpnLogMessage(hostname));
            } else {
                DebugLog.logMessage("protected", new UsesVpnLogMessage(hostname));
            }
            return list;
        }
        catch (NullPointerException e) {

            // A NullPointerException from resolution becomes an UnknownHostException with the
            // original as its cause, so callers see the exception type the Dns contract declares.
            UnknownHostException uhe = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            uhe.initCause(e);
            throw sneakyThrow(uhe);
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class ProtectedDnsCompanion {
        public ProtectedDnsCompanion() {
        }

        public final void addProtectedHost(String hostname) {
            ProtectedDns.getProtectedHosts().add(hostname);
        }

        public ProtectedDnsCompanion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
