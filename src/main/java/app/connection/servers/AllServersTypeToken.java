/*
 * Subclass whose getType gives Gson the AllServers2 type to parse into.
 */
package app.connection.servers;

import com.google.gson.reflect.TypeToken;
import com.miderex.sdk.connection.model.AllServers2;

public final class AllServersTypeToken extends TypeToken<AllServers2> {
}
