/*
 * Builds the command line for a native executable that ships in the app's native library
 * directory, then hands it to a process pool to start. launch() reads port, server, key and method
 * from the proxy and adds the local SOCKS5 address and port and the analyse and protect paths from
 * the shared TunnelPaths singleton. It then appends optional flags and plugin arguments, and ends
 * with an ACL file path for the default mode.
 */
package app.proxy;

import app.vpn.acl.AclConfig;
import app.tunnel.config.TunnelPaths;
import app.tunnel.core.process.GuardedProcessPool;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import android.content.Context;

import com.miderex.core.model.Proxy;

import java.io.File;
import java.util.ArrayList;

public final class ProcessLauncher {
    public final Context context;
    public final GuardedProcessPool processPool;
    public final Proxy proxy;

    public ProcessLauncher(Context context, GuardedProcessPool processPool, Proxy proxy) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(processPool, "processPool");
        Intrinsics.checkNotNullParameter(proxy, "proxy");
        this.context = context;
        this.processPool = processPool;
        this.proxy = proxy;
    }

    public void launch() {
        // The executable path becomes the first list element. The same file name is also passed to
        // startProcess on the last line.
        String binaryPath = (new File(this.context.getApplicationInfo().nativeLibraryDir, "libabcd.so")).getAbsolutePath();
        String port = String.valueOf(this.proxy.getPort());
        String value = this.proxy.getServer();
        // Null server, key and method become "", so their option flags are still emitted, each
        // followed by an empty value.
        String server = value != null ? value : "";
        value = this.proxy.getKey();
        String key = value != null ? value : "";
        value = this.proxy.getMethod();
        String method = value != null ? value : "";
        // The SOCKS5 port comes from TunnelPaths.config, which is picked once per class load, so
        // it matches what other readers of TunnelPaths see. The "-t" value is fixed at 60 and
        // "--mtu" at 1500.
        ArrayList args = CollectionsKt.arrayListOf(new String[]{binaryPath, "-p", port, "-s", server, "-k", key, "-m", method, "-b", TunnelPaths.instance.getLocalSocks5Address(), "-l", String.valueOf(TunnelPaths.instance.getLocalSocks5Port()), "-t", "60", "-u", "-S", TunnelPaths.instance.getAnalysePath(this.context), "--protect_path", TunnelPaths.instance.getProtectPath(this.context), "-V", "-D", "--mtu", String.valueOf(1500)});
        if (this.proxy.isFlagOEnabled()) {
            args.add("-O");
        }

        // If both plugins are enabled, two "--plugin"/"--plugin-opts" pairs are appended, ff
        // before vv. Their option strings are added as returned, with no substitution for null.
        if (this.proxy.isFfPluginEnabled()) {
            args.add("--plugin");
            args.add((new File(this.context.getApplicationInfo().nativeLibraryDir, "libff.so")).getAbsolutePath());
            args.add("--plugin-opts");
            args.add(this.proxy.getFfPluginOptions());
        }

        if (this.proxy.isVvPluginEnabled()) {
            args.add("--plugin");
            args.add((new File(this.context.getApplicationInfo().nativeLibraryDir, "libvv.so")).getAbsolutePath());
            args.add("--plugin-opts");
            args.add(this.proxy.getVvPluginOptions());
        }

        // "--acl" always comes last, after any plugin arguments.
        args.add("--acl");
        AclConfig.Companion acl = AclConfig.Companion;
        args.add(acl.aclFile(acl.getDefaultMode(), this.context).getAbsolutePath());

        this.processPool.startProcess("libabcd.so", args, this.context, null);
    }

    public void stop() {
    }
}
