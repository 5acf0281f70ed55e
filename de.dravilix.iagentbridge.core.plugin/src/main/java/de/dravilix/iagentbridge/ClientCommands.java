/*
 * Builds, without side effects, the client entry name and the command line a user pastes into a
 * console to register the local server with the client. The name comes from the product version.
 * The command embeds the server URL and either a placeholder or a shell expression that reads the
 * token file when the command runs.
 */
package de.dravilix.iagentbridge;

/**
 * Composes the console commands with which a <b>client</b> connects to this
 * server. All methods are static. Composing a command is pure and never reads
 * the token file.
 */
public final class ClientCommands {

	/** Fallback server name, if no RDi version can be read. */
	public static final String DEFAULT_SERVER_NAME = IAgentBridgePlugin.SERVER_NAME;

	private ClientCommands() {
	}

	/**
	 * Returns the suggested entry name of the client, for example {@code rdi091}
	 * for RDi 9.1. Uniqueness is recommended, but not enforced: nothing stops two
	 * RDi instances of the same version from registering under the same name.
	 *
	 * @param aMajor RDi major version
	 * @param aMinor RDi minor version
	 * @return the client entry name of the RDi
	 */
	public static String suggestServerName(int aMajor, int aMinor) {

		// These ranges match ServerSettings.defaultPort, so the name and the port fall back
		// together; major 100, for example, gives the default name.
		if (aMajor < 1 || aMajor > 99 || aMinor < 0 || aMinor > 9) {
			return DEFAULT_SERVER_NAME;
		}

		// %02d pads the major version to two digits: 9 and 1 give rdi091, while 12 and 3 give
		// rdi123.
		return String.format("rdi%02d%d", aMajor, aMinor); //$NON-NLS-1$

	}

	/**
	 * Returns the command that registers the server with Claude Code.
	 * <p>
	 * If no token file is given, a placeholder is inserted instead of the token.
	 *
	 * @param aServerName the name of the entry in the Claude Code client
	 * @param aUrl        the URL of the server
	 * @param aTokenFile  the path of the token file, or <code>null</code> if no
	 *                    token exists yet
	 * @return the command
	 */
	public static String createClaudeCodeCommand(String aServerName, String aUrl, String aTokenFile) {

		String token;
		if (aTokenFile == null) {
			token = "<token>"; //$NON-NLS-1$
		} else {
			// The shell reads the file when the command runs, so the token itself never appears in
			// the command text. Doubling each single quote keeps a path that contains a quote
			// inside the single-quoted literal.
			token = "$(Get-Content '" + aTokenFile.replace("'", "''") + "')"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return "claude mcp add --scope user --transport http " + aServerName + " " + aUrl //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " --header \"Authorization: Bearer " + token + "\""; //$NON-NLS-1$ //$NON-NLS-2$

	}

}
