package app.tunnel.config;

import app.tunnel.util.AppDirectories;

import aNAh.aNAC.aNAb;
import aNAh.aNA_.aNAc.aNAj_2;
import aNAh.aNAr;

import android.content.Context;

import java.io.File;

/**
 * 隧道文件路径管理
 */
public final class TunnelPaths {
    public static final TunnelPaths instance = new TunnelPaths();
    // Local SOCKS5 and DNS ports are picked at random from fixed ranges
    public static Config config = new Config("127.0.0.1", 1300 + aNAb.aNAa_4.aNAa(700), "127.0.0.1", 5300 + aNAb.aNAa_4.aNAa(700), "10.20.233.1", "172.19.0.1", "10.20.211.1");
    /**
     * Each path file is built once per process on first request and then shared. A later call with
     * a different context gets the same File.
     */
    public static File sockFile;
    public static File protectFile;
    public static File analyseFile;

    /**
     * Base directory that the sock, protect and analyse files are placed in.
     */
    public final File getWorkDir(Context context) {
        aNAj_2.aNAa(context, "context");
        return AppDirectories.instance.getBaseDir(context);
    }

    public final String getFdPath(Context context) {
        aNAj_2.aNAa(context, "context");
        String path = this.getFdFile2(context).getAbsolutePath();
        aNAj_2.aNA((Object)path, "getFdFile(context).absolutePath");
        return path;
    }

    public final String getProtectPath(Context context) {
        aNAj_2.aNAa(context, "context");
        String path = this.getProtectFile2(context).getAbsolutePath();
        aNAj_2.aNA((Object)path, "getProtectFile(context).absolutePath");
        return path;
    }

    public final String getAnalysePath(Context context) {
        aNAj_2.aNAa(context, "context");
        String path = this.getAnalyseFile2(context).getAbsolutePath();
        aNAj_2.aNA((Object)path, "getAnalyseFile(context).absolutePath");
        return path;
    }

    /**
     * These getters read the shared config, so the ports are the ones picked when this class was
     * loaded.
     */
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

    public final File getFdFile2(Context context) {
        if (sockFile == null) {
            synchronized(TunnelPaths.class) {
                // Checked again under the class lock so that threads racing past the outer check
                // build the file only once.
                if (sockFile == null) {
                    // The file name is fixed; getFdPath returns this file's absolute path.
                    sockFile = new File(AppDirectories.instance.getBaseDir(context), "sock_path");
                }

                aNAr unit = aNAr.aNA;
            }
        }

        File file = sockFile;
        if (file == null) {
            aNAj_2.aNA();
            throw null;
        } else {
            return file;
        }
    }

    public final File getProtectFile2(Context context) {
        aNAj_2.aNAa(context, "context");
        if (protectFile == null) {
            synchronized(TunnelPaths.class) {
                if (protectFile == null) {
                    protectFile = new File(AppDirectories.instance.getBaseDir(context), "protect_path");
                }

                aNAr unit = aNAr.aNA;
            }
        }

        File file = protectFile;
        if (file == null) {
            aNAj_2.aNA();
            throw null;
        } else {
            return file;
        }
    }

    /**
     * The analyse file's path is passed to the launched process after -S.
     */
    public final File getAnalyseFile2(Context context) {
        aNAj_2.aNAa(context, "context");
        if (analyseFile == null) {
            synchronized(TunnelPaths.class) {
                if (analyseFile == null) {
                    analyseFile = new File(AppDirectories.instance.getBaseDir(context), "analyse");
                }

                aNAr unit = aNAr.aNA;
            }
        }

        File file = analyseFile;
        if (file == null) {
            aNAj_2.aNA();
            throw null;
        } else {
            return file;
        }
    }
}
