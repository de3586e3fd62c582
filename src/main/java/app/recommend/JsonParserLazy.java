/*
 * Creates the one Gson JsonParser that RecommendManager builds on the first getJsonParser call and
 * then reuses for every parse.
 */
package app.recommend;

import kotlin.jvm.internal.Lambda;

import com.google.gson.JsonParser;

public final class JsonParserLazy extends Lambda<JsonParser> implements kotlin.jvm.functions.Function0<JsonParser> {
    public static final JsonParserLazy instance;

    @Override
    public final JsonParser invoke() {
        return new JsonParser();
    }

    static {
        instance = new JsonParserLazy();
    }

    public JsonParserLazy() {
        super(0);
    }
}
