// Stand-in for the APICloud app engine: one JS call, its args and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BiConsumer;

public class UZModuleContext extends JSONObject {
    private final BiConsumer<JSONObject, Boolean> callback;

    public UZModuleContext(String args, BiConsumer<JSONObject, Boolean> callback) throws JSONException {
        super(args);
        this.callback = callback;
    }

    /** null when the key is absent, as the modules expect. */
    @Override
    public String optString(String name) {
        return isNull(name) ? null : super.optString(name);
    }

    /** Hands ret to the JS callback; done tells that no more will follow. */
    public void success(JSONObject ret, boolean done) {
        callback.accept(ret, done);
    }
}
