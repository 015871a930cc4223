/*
 * Stand-in for Capacitor's com.getcapacitor.PluginCall (Capacitor's Android core is on no registry reachable
 * here): one web call's options, and its answer sent back to the web code.
 */
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {

    private final String pluginId;
    private final String methodName;
    private final JSObject data;
    private final Consumer<JSObject> sender;

    public PluginCall(String pluginId, String methodName, JSObject data, Consumer<JSObject> sender) {
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
        this.sender = sender;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    /**
     * Here and in getInt and getBoolean, a value that is not already of the asked type gives the
     * default. Capacitor instead lets JSONObject coerce it, reading "3" or 3.0 as 3.
     */
    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer(true, "data", result);
    }

    public void reject(String message) {
        answer(false, "error", new JSObject().put("message", message));
    }

    private void answer(boolean success, String key, JSObject payload) {
        sender.accept(new JSObject().put("pluginId", pluginId).put("methodName", methodName).put("success", success).put(key, payload));
    }
}
