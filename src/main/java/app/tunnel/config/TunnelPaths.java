/*
 * Singleton that resolves tunnel file paths under the app's base directory and exposes a shared
 * Config. config is built once at class load. Random.nextInt(700) yields 0..699, so the SOCKS5
 * port lies in 1300..1999 and the DNS port in 5300..5999. The three File fields are created lazily
 * on first request and then reused, so the Context of the first caller fixes their base directory.
 * The address and port getters delegate to the static config, so assigning a new Config changes
 * what they return.
 */
package app.tunnel.config;

import app.tunnel.util.AppDirectories;

import kotlin.random.Random;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.File;

/**
 * 隧道文件路径管理
 */
public final class TunnelPaths {
    public static final TunnelPaths instance = new TunnelPaths();
    // Local SOCKS5 and DNS ports are picked at random from fixed ranges
    public static Config config = new Config("127.0.0.1", 1300 + Random.Default.nextInt(700), "127.0.0.1", 5300 + Random.Default.nextInt(700), "10.20.233.1", "172.19.0.1", "10.20.211.1");
    public static File sockFile;
    public static File protectFile;
    public static File analyseFile;

    /**
     * Unlike the file getters below, this asks AppDirectories afresh on every call and caches
     * nothing.
     */
    public final File getWorkDir(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return AppDirectories.instance.getBaseDir(context);
    }

    /**
     * The path comes from the cached File, so later calls return the same string even when given
     * another Context.
     */
    public final String getFdPath(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String path = this.getFdFile(context).getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(path, "getFdFile(context).absolutePath");
        return path;
    }

    public final String getProtectPath(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String path = this.getProtectFile(context).getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(path, "getProtectFile(context).absolutePath");
        return path;
    }

    public final String getAnalysePath(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String path = this.getAnalyseFile(context).getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(path, "getAnalyseFile(context).absolutePath");
        return path;
    }

    public final String getLocalDnsAddress() {
        return config.getLocalDnsAddress();
    }

    public final int getLocalDnsPort() {
        return config.getLocalDnsPort();
    }

    public final String getLocalSocks5Address() {
        return config.getLocalSocks5Address();
    }

    public final int getLocalSocks5Port() {
        return config.getLocalSocks5Port();
    }

    public final String getTunAddress() {
        return config.getTunAddress();
    }

    public final String getVpnDnsAddress() {
        return config.getVpnDnsAddress();
    }

    public final String getVpnNormalAddress() {
        return config.getVpnNormalAddress();
    }

    /**
     * The outer check skips locking once the file exists. The inner check, under the class lock,
     * stops two racing threads from each creating a File.
     */
    public final File getFdFile(Context context) {
        if (sockFile == null) {
            synchronized(TunnelPaths.class) {
                if (sockFile == null) {
                    sockFile = new File(AppDirectories.instance.getBaseDir(context), "sock_path");
                }
            }
        }

        // The field is read once into a local, so the null check and the return see the same
        // reference.
        File file = sockFile;
        if (file == null) {
            Intrinsics.throwNpe();
            throw null;
        } else {
            return file;
        }
    }

    public final File getProtectFile(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (protectFile == null) {
            synchronized(TunnelPaths.class) {
                if (protectFile == null) {
                    protectFile = new File(AppDirectories.instance.getBaseDir(context), "protect_path");
                }
            }
        }

        File file = protectFile;
        if (file == null) {
            Intrinsics.throwNpe();
            throw null;
        } else {
            return file;
        }
    }

    public final File getAnalyseFile(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (analyseFile == null) {
            synchronized(TunnelPaths.class) {
                if (analyseFile == null) {
                    analyseFile = new File(AppDirectories.instance.getBaseDir(context), "analyse");
                }
            }
        }

        File file = analyseFile;
        if (file == null) {
            Intrinsics.throwNpe();
            throw null;
        } else {
            return file;
        }
    }
}
