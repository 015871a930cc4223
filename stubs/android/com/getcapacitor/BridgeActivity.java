/*
 * Stand-in for Capacitor's com.getcapacitor.BridgeActivity (Capacitor's Android core is on no registry
 * reachable here). In place of the WebView, postMessage takes the web code's messages
 * {"pluginId":…,"methodName":…,"options":{…}}; answers and plugin events go back to the message's sender.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin events go to whichever sender posted the latest message, and are lost before any message
 * arrives. Capacitor instead delivers them only to the listeners that the web code added for that
 * event.
 */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private volatile Consumer<JSObject> web = message -> {
    };

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            String pluginId = pluginClass.getAnnotation(CapacitorPlugin.class).name();
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(this, pluginId);
                plugins.put(pluginId, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + pluginId + " non créé", e);
            }
        }
    }

    public void postMessage(String message, Consumer<JSObject> sender) {
        web = sender;
        JSONObject msg;
        JSObject options;
        try {
            msg = new JSONObject(message);
            JSONObject given = msg.optJSONObject("options");
            options = new JSObject(given == null ? "{}" : given.toString());
        } catch (JSONException e) {
            new PluginCall("", "", new JSObject(), sender).reject("Message illisible : " + e.getMessage());
            return;
        }
        String pluginId = msg.optString("pluginId");
        String methodName = msg.optString("methodName");
        PluginCall call = new PluginCall(pluginId, methodName, options, sender);
        Plugin plugin = plugins.get(pluginId);
        Method method = null;
        try {
            if (plugin != null) method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException ignored) {
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Méthode inconnue : " + pluginId + "." + methodName);
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        }
    }

    void notifyWeb(String pluginId, String eventName, JSObject data) {
        web.accept(new JSObject().put("pluginId", pluginId).put("eventName", eventName).put("data", data));
    }
}
