/*
 * Stand-in for Capacitor's com.getcapacitor.Plugin (Capacitor's Android core is on no registry reachable
 * here): what a plugin gets from the bridge that created it.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    private BridgeActivity bridge;
    private String pluginId;

    void load(BridgeActivity bridge, String pluginId) {
        this.bridge = bridge;
        this.pluginId = pluginId;
    }

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    /** Sends an event to the web code's listeners of eventName. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyWeb(pluginId, eventName, data);
    }
}
