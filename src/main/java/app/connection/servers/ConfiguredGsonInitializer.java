/*
 * Builds the Gson used for server lists. Primitive booleans go through BooleanDeserializer, and
 * AllServers2 goes through AllServersDeserializer. That deserializer is handed the plain Gson so
 * its own parse never re-enters this adapter.
 */
package app.connection.servers;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miderex.sdk.connection.model.AllServers2;

public final class ConfiguredGsonInitializer extends Lambda<Gson> implements Function0<Gson> {
    public static final ConfiguredGsonInitializer INSTANCE = new ConfiguredGsonInitializer();

    public ConfiguredGsonInitializer() {
        super(0);
    }

    @Override
    public Gson invoke() {
        return new GsonBuilder().registerTypeAdapter(Boolean.TYPE, new ServersGsonFactory.BooleanDeserializer()).registerTypeAdapter(AllServers2.class, new ServersGsonFactory.AllServersDeserializer(ServersGsonFactory.Companion.gsonOf(ServersGsonFactory.companion))).create();
    }
}
