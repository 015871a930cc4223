/*
 * Stand-in for Capacitor's com.getcapacitor.JSObject (Capacitor's Android core is on no registry reachable
 * here): a JSONObject whose put overloads throw no checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, boolean value) {
        return set(name, value);
    }

    @Override
    public JSObject put(String name, int value) {
        return set(name, value);
    }

    @Override
    public JSObject put(String name, long value) {
        return set(name, value);
    }

    @Override
    public JSObject put(String name, Object value) {
        return set(name, value);
    }

    private JSObject set(String name, Object value) {
        try {
            super.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
