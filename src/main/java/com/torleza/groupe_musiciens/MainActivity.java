/*
 * Hosts the Capacitor bridge, registering TorlezaNativePlugin before super.onCreate builds the
 * bridge so the plugin is loaded with it.
 */
package com.torleza.groupe_musiciens;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(TorlezaNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
