/*
 * Called by the workbench after startup; it starts the server only when the preference enables it.
 */
package de.dravilix.iagentbridge;

import org.eclipse.ui.IStartup;

/** Starts the server, if the preferences say so; see {@link IStartup}. */
public class IAgentBridgeStartup implements IStartup {

	public void earlyStartup() {
		IAgentBridgePlugin.getDefault().startServer();
	}

}
