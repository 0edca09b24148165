/*
 * Starts the Capacitor bridge activity with the snapshot plugin and swaps in the offline-aware web
 * view client.
 */
package com.galtaza.midaone;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Launcher activity: the Capacitor bridge with the snapshot plugin and the offline-aware client. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MidaSnapshotPlugin.class);
        super.onCreate(savedInstanceState);
        // The bridge exists only after super.onCreate, and the plugin is registered just before it
        // so the bridge includes it.
        bridge.setWebViewClient(new OfflineBridgeWebViewClient(bridge, getApplicationContext()));
    }
}
