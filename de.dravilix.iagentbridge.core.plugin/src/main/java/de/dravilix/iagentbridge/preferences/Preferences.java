/*
 * Lazily created singleton over the plugin's preference store, holding the key names, the defaults
 * and typed getters for the server switch and the port. getInstance binds the store on first use,
 * so the plugin instance must exist by then.
 */
package de.dravilix.iagentbridge.preferences;

import de.dravilix.iagentbridge.IAgentBridgePlugin;
import de.dravilix.iagentbridge.ServerSettings;

import org.eclipse.jface.preference.IPreferenceStore;

public final class Preferences {

    private static Preferences instance;

    private IPreferenceStore preferenceStore;

    public static final String SERVER_ENABLED = "serverEnabled";
    public static final String PORT = "port";

    private static final boolean DEFAULT_SERVER_ENABLED = true;

    private Preferences() {
    }

    /**
     * Synchronized so concurrent first calls still create and bind only one instance.
     */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
            instance.preferenceStore = IAgentBridgePlugin.getDefault().getPreferenceStore();
        }
        return instance;
    }

    public IPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public void initializeDefaultPreferences() {
        preferenceStore.setDefault(SERVER_ENABLED, DEFAULT_SERVER_ENABLED);
        // The port default comes from the plugin, so the default and the fallback in getPort
        // agree.
        preferenceStore.setDefault(PORT, IAgentBridgePlugin.getDefault().getDefaultPort());
    }

    public boolean isServerEnabled() {
        return preferenceStore.getBoolean(SERVER_ENABLED);
    }

    public int getPort() {
        int port = preferenceStore.getInt(PORT);
        // Only 1 to 65535 is accepted; a stored 70000 or 0 returns the default port instead.
        if (port >= ServerSettings.MIN_PORT && port <= ServerSettings.MAX_PORT) {
            return port;
        }
        return preferenceStore.getDefaultInt(PORT);
    }
}
