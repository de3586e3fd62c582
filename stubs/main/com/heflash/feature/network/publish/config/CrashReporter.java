/* Stand-in for the network SDK's crash-reporter hook (outside SDK). */
package com.heflash.feature.network.publish.config;

public interface CrashReporter {
    void report(Throwable throwable);

    void report(Throwable throwable, String desc);

    void report(String desc);
}
