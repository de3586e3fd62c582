/*
 * Supplies a default Gson with no custom adapters. AllServersDeserializer parses with it so that
 * its own adapter is not invoked again.
 */
package app.connection.servers;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.google.gson.Gson;

public final class PlainGsonInitializer extends Lambda<Gson> implements Function0<Gson> {
    public static final PlainGsonInitializer INSTANCE = new PlainGsonInitializer();

    public PlainGsonInitializer() {
        super(0);
    }

    @Override
    public Gson invoke() {
        return new Gson();
    }
}
