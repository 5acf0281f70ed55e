/*
 * Serves as the bundle activator and owns the single local MCP HTTP server of this instance. A
 * start reads port and token from ServerSettings and builds the tool set from the built-in tools
 * plus extension contributions. It wraps that set in an McpDispatcher and starts an McpHttpServer.
 * The running server, its URL and the last start error are fields guarded by the instance monitor,
 * and stop() shuts the server down before clearing the static instance. Version-based helpers
 * derive the suggested client entry name and the default port from the bundle that defines the
 * running product.
 */
package de.dravilix.iagentbridge;

import de.dravilix.iagentbridge.mcp.McpDispatcher;
import de.dravilix.iagentbridge.mcp.McpHttpServer;
import de.dravilix.iagentbridge.preferences.Preferences;
import de.dravilix.iagentbridge.tools.CleanUpTool;
import de.dravilix.iagentbridge.tools.WorkspaceInfoTool;

import java.io.IOException;
import java.net.BindException;
import java.util.List;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The activator of the plug-in; it owns the MCP server.
 */
public class IAgentBridgePlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.dravilix.iagentbridge.core.plugin"; //$NON-NLS-1$

	/** Name of the server entry, under which a client registers itself. */
	public static final String SERVER_NAME = "iagentbridge"; //$NON-NLS-1$

	/**
	 * Passed to the dispatcher along with the tool list; it names only the built-in tools, because
	 * contributed tools describe themselves.
	 */
	private static final String INSTRUCTIONS =
			"Tools of a running IBM Rational Developer for i (RDi, Eclipse) instance. " //$NON-NLS-1$
					+ "clean_up runs 'Source > Clean Up' with the clean-up profile of RDi on Java files of the RDi workspace. " //$NON-NLS-1$
					+ "workspace_info tells which RDi, workspace and projects this server belongs to. " //$NON-NLS-1$
					+ "Other installed plug-ins may add further tools, which describe themselves."; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop, so getDefault returns null outside that window.
	 */
	private static IAgentBridgePlugin plugin;

	/**
	 * Non-null exactly while a server is running; serverUrl is set and cleared together with it.
	 */
	private McpHttpServer server;
	private String serverUrl;
	/**
	 * Text of the last failed start, or null; it is cleared at the beginning of each attempt.
	 */
	private String serverError;

	@Override
	public void start(BundleContext aContext) throws Exception {
		super.start(aContext);
		plugin = this;
	}

	@Override
	public void stop(BundleContext aContext) throws Exception {
		// The server is stopped first, so its port is released before the static instance
		// disappears.
		stopServer();
		plugin = null;
		super.stop(aContext);
	}

	public static IAgentBridgePlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the settings of the MCP server - port and token, including their
	 * sources.
	 *
	 * @return the server settings
	 */
	public ServerSettings getServerSettings() {
		// Builds a new ServerSettings on every call, so the current system properties and
		// preference port are always the ones used.
		return new ServerSettings(System.getProperties(), Preferences.getInstance().getPort());
	}

	/** Starts the MCP server, if it is enabled in the preferences, see {@link #startServerNow()}. */
	public synchronized void startServer() {

		if (!Preferences.getInstance().isServerEnabled()) {
			return;
		}

		startServerNow();

	}

	/**
	 * Starts the MCP server, unless it has been running already. A running
	 * server keeps its port and token - changes of the preferences thus only
	 * become effective after a restart.
	 */
	public synchronized void startServerNow() {

		if (server != null) {
			return;
		}

		// a retry is supposed to forget the error of the previous attempt
		serverError = null;

		// Declared outside the try so that the BindException handler can put the port into its
		// message.
		int port = -1;
		try {

			ServerSettings settings = getServerSettings();
			port = settings.getPort();
			String url = "http://127.0.0.1:" + port + "/mcp"; //$NON-NLS-1$ //$NON-NLS-2$

			// The tools are built before the HTTP server starts, because the workspace info tool
			// receives the URL.
			ToolCollection tools = createTools(url);
			McpDispatcher dispatcher = new McpDispatcher(
					SERVER_NAME, getBundle().getVersion().toString(), INSTRUCTIONS, tools.getTools());
			// getToken may create the token file on first use; an IOException from it ends up in
			// the IOException handler below.
			McpHttpServer httpServer = new McpHttpServer(dispatcher, settings.getToken());
			httpServer.start(port);

			// The fields are assigned only after start succeeded. On failure, server stays null
			// and a later call can retry.
			server = httpServer;
			serverUrl = url;
			logInfo("iAgentBridge server listening on " + url //$NON-NLS-1$
					+ ", token: " + settings.getTokenSource() //$NON-NLS-1$
					+ ", tools: " + join(tools.getNames())); //$NON-NLS-1$

		} catch (BindException e) {
			// BindException is caught ahead of its superclass IOException, so the user sees the
			// port instead of the raw exception message.
			setServerError(NLS.bind(Messages.Error_Port_in_use_A, Integer.toString(port)), e);
		} catch (IOException e) {
			setServerError(e);
		} catch (RuntimeException e) {
			// This also catches the IllegalArgumentException that ServerSettings throws for an
			// invalid port.
			setServerError(e);
		}

	}

	/** Composes all tools - built-in and contributed - of this instance. */
	private ToolCollection createTools(String aUrl) {

		ToolCollection tools = new ToolCollection();
		tools.add(new CleanUpTool(), PLUGIN_ID);
		tools.add(new WorkspaceInfoTool(aUrl), PLUGIN_ID);
		ContributedTools.addTo(tools);

		// Rejected tools are only logged; the server still starts with the tools that passed
		// validation.
		for (ToolCollection.ToolError error : tools.getErrors()) {
			logError(error.getMessage(), error.getCause());
		}

		return tools;

	}

	/** Joins the tool names for the log entry of the server start. */
	private static String join(List<String> aNames) {

		StringBuilder names = new StringBuilder();
		for (String name : aNames) {
			if (names.length() > 0) {
				names.append(", "); //$NON-NLS-1$
			}
			names.append(name);
		}

		return names.toString();

	}

	/** Stops the MCP server, unless it is not running. */
	public synchronized void stopServer() {

		if (server == null) {
			return;
		}

		server.stop();
		server = null;
		serverUrl = null;

	}

	/** Stops and starts the MCP server. */
	public synchronized void restartServer() {
		// Calls startServerNow instead of startServer, so a restart happens even when the
		// preference disables automatic start.
		stopServer();
		startServerNow();
	}

	/** Returns the URL of the running server, or <code>null</code> if it is not running. */
	public synchronized String getServerUrl() {
		return serverUrl;
	}

	/** Returns the last startup error of the server, or <code>null</code> if there was none. */
	public synchronized String getServerError() {
		return serverError;
	}

	/** @see ClientCommands#suggestServerName(int, int) */
	public String suggestServerName() {

		Version version = getRdiVersion();
		if (version == null) {
			return ClientCommands.DEFAULT_SERVER_NAME;
		}

		return ClientCommands.suggestServerName(version.getMajor(), version.getMinor());

	}

	/** @see ServerSettings#defaultPort(int, int) */
	public int getDefaultPort() {

		Version version = getRdiVersion();
		if (version == null) {
			return ServerSettings.DEFAULT_PORT;
		}

		return ServerSettings.defaultPort(version.getMajor(), version.getMinor());

	}

	private static Version getRdiVersion() {

		IProduct product = Platform.getProduct();
		// Without a product or a defining bundle, callers fall back to the default name and the
		// default port.
		if (product == null || product.getDefiningBundle() == null) {
			return null;
		}

		return product.getDefiningBundle().getVersion();

	}

	private void setServerError(Exception aException) {
		// An exception without a message is reported by its class name, so serverError is never
		// null after a failure.
		setServerError(aException.getMessage() != null ? aException.getMessage() : aException.getClass().getName(),
				aException);
	}

	private void setServerError(String aText, Exception aException) {
		serverError = aText;
		logError("Could not start the iAgentBridge server: " + serverError, aException); //$NON-NLS-1$
	}

	private void logInfo(String aText) {
		getLog().log(new Status(IStatus.INFO, PLUGIN_ID, aText));
	}

	private void logError(String aText, Throwable aThrowable) {
		getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, aText, aThrowable));
	}

}
