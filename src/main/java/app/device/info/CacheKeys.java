/*
 * Shares one mutable set of string keys, initially empty with capacity 20, through a singleton.
 */
package app.device.info;

import java.util.HashSet;

public final class CacheKeys {

   public static final CacheKeys INSTANCE = new CacheKeys();
   public static final HashSet<String> keys = new HashSet<>(20);

    public final HashSet<String> getKeys() {
        return keys;
    }
}
