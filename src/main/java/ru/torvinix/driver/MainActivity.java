/*
 * Capacitor host activity that registers the app's two native plugins.
 */
package ru.torvinix.driver;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge.
        registerPlugin(TrezvoAppPlugin.class);
        registerPlugin(DriverGpsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
