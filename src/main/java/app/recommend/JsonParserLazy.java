package app.recommend;

import aNAh.aNA_.aNAc.aNAk_2;

import com.google.gson.JsonParser;

public final class JsonParserLazy extends aNAk_2<JsonParser> implements aNAh.aNA_.aNAb.aNA<JsonParser> {
    public static final JsonParserLazy instance;

    @Override
    public final JsonParser invoke() {
        return new JsonParser();
    }

    static {
        JsonParserLazy lazy = new JsonParserLazy();
        instance = lazy;
    }

    public JsonParserLazy() {
        super(0);
    }
}
