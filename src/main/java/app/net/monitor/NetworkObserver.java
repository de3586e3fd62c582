/*
 * A network watcher's contract: register begins following with a context, and postAvailable passes
 * on the usable network.
 */
package app.net.monitor;

import android.content.Context;
import android.net.Network;

/** Something that follows the device's networks once registered and posts the usable one. */
public interface NetworkObserver {
    void register(Context context);

    void postAvailable(Network network);
}
