/*
 * Builds the log line naming the socket descriptor held since construction, formatting the
 * descriptor through string concatenation on each invoke, so a null descriptor prints as "null".
 */
package app.vpn.core.stop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import android.os.ParcelFileDescriptor;

public final class SockfdLogMessage extends Lambda implements Function0 {
    public final ParcelFileDescriptor descriptor;

    @Override
    public Object invoke() {
       return "handleConnection sockfd is: " + descriptor;
    }

    public SockfdLogMessage(ParcelFileDescriptor sockfd) {
        super(0);
        this.descriptor = sockfd;
    }
}
