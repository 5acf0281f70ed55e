/*
 * Registers the preference defaults by delegating to Preferences, so a default port and server
 * switch exist before they are read.
 */
package de.dravilix.iagentbridge.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferencesInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        Preferences.getInstance().initializeDefaultPreferences();
    }
}
