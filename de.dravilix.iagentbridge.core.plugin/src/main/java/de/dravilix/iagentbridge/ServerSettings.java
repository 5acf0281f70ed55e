/*
 * Resolves the server's port and bearer token. Java system properties take precedence over the
 * preference port and over a token file in the user's home directory. Port lookup checks the range
 * and throws IllegalArgumentException on bad input. Token lookup creates a random token file only
 * once and shares it with instances that start at the same time. The Properties object is
 * injected, and user.home is read from it as well, so tests can supply every value.
 */
package de.dravilix.iagentbridge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * Port and token of the MCP server. A Java system property overrules the
 * preference.
 */
public class ServerSettings {

	public static final String PROPERTY_PORT = "iagentbridge.port"; //$NON-NLS-1$
	public static final String PROPERTY_TOKEN = "iagentbridge.token"; //$NON-NLS-1$

	/** Port for a RDi version from which no port can be derived. */
	public static final int DEFAULT_PORT = 39096;

	/** Fixed base of the ports derived from the RDi version. */
	private static final int DEFAULT_PORT_BASE = 39000;

	public static final int MIN_PORT = 1;
	public static final int MAX_PORT = 65535;

	private static final String TOKEN_DIRECTORY = ".iagentbridge"; //$NON-NLS-1$
	private static final String TOKEN_FILE = "token"; //$NON-NLS-1$
	/**
	 * Count of random bytes per token; each byte becomes two hex digits, so a token is 64
	 * characters long.
	 */
	private static final int TOKEN_BYTES = 32;

	/**
	 * Queried on every call rather than cached, so later changes to the properties are seen.
	 */
	private final Properties properties;
	private final int preferencePort;

	/**
	 * @param aProperties       system properties - injectable for tests
	 * @param aPreferencePort   port of the preferences, see
	 *                          {@link de.dravilix.iagentbridge.preferences.Preferences#getPort()}
	 */
	public ServerSettings(Properties aProperties, int aPreferencePort) {
		this.properties = aProperties;
		this.preferencePort = aPreferencePort;
	}

	/**
	 * Returns the port of a RDi version: 39000 + 10 * major + minor, so
	 * {@code 9.1.5.0} gets {@code 39091}. Two instances of the same version get
	 * the same port - two versions never.
	 * <p>
	 * Outside of major 1 to 99 and minor 0 to 9, {@link #DEFAULT_PORT} is
	 * returned.
	 *
	 * @param aMajor RDi major version
	 * @param aMinor RDi minor version
	 * @return the default port of the RDi
	 */
	public static int defaultPort(int aMajor, int aMinor) {

		if (aMajor < 1 || aMajor > 99 || aMinor < 0 || aMinor > 9) {
			return DEFAULT_PORT;
		}

		// For example, 9.1 gives 39000 + 90 + 1 = 39091, and 99.9 gives the highest value, 39999.
		// Because the minor is a single digit, each version in range maps to its own port.
		return DEFAULT_PORT_BASE + aMajor * 10 + aMinor;

	}

	/**
	 * Returns the port of the server.
	 * <p>
	 * The system property {@link #PROPERTY_PORT} overrules the port of the
	 * preferences.
	 *
	 * @return the port
	 */
	public int getPort() {

		if (!isPortSetBySystemProperty()) {
			// The preference port is range-checked as well, so 0 or 70000 throws
			// IllegalArgumentException.
			checkPort(preferencePort, String.valueOf(preferencePort));
			return preferencePort;
		}

		// Cannot be null here, because isPortSetBySystemProperty just checked it. Trimming lets a
		// value such as " 39100 " parse.
		String value = properties.getProperty(PROPERTY_PORT).trim();

		int port;
		try {
			port = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid value of " + PROPERTY_PORT + ": " + value); //$NON-NLS-1$ //$NON-NLS-2$
		}

		checkPort(port, value);
		return port;

	}

	/** Returns if the port is set by the system property {@link #PROPERTY_PORT}. */
	public boolean isPortSetBySystemProperty() {
		return !isEmpty(properties.getProperty(PROPERTY_PORT));
	}

	/**
	 * Returns the token of the server. Created on the first call.
	 * <p>
	 * The token is not empty.
	 *
	 * @return the token
	 * @throws IOException if the token file cannot be created
	 */
	public String getToken() throws IOException {

		if (isTokenSetBySystemProperty()) {
			// A value of only whitespace counts as unset, so the trimmed token returned here is
			// never empty.
			return properties.getProperty(PROPERTY_TOKEN).trim();
		}

		File tokenFile = getTokenFile();

		String token = readToken(tokenFile);
		if (token != null) {
			return token;
		}

		// The result of mkdirs is ignored; if the directory is missing, creating the file below
		// fails with an IOException.
		tokenFile.getParentFile().mkdirs();
		File newTokenFile = File.createTempFile(TOKEN_FILE, null, tokenFile.getParentFile());
		try {
			// The token is written to a file of its own and then linked as the token file, so the
			// token file appears with its bytes. Linking is atomic: when two starters race, only
			// one link succeeds and the other gets FileAlreadyExistsException.
			Files.write(newTokenFile.toPath(), createToken().getBytes(StandardCharsets.US_ASCII));
			Files.createLink(tokenFile.toPath(), newTokenFile.toPath());
		} catch (FileAlreadyExistsException e) {
			// the token has been created by another instance in the meantime - use that one
		} finally {
			newTokenFile.delete();
		}

		// if several RDi instances are started at the same time, each takes the token
		// of the starter who first won the link race
		token = readToken(tokenFile);
		// Reached when the file exists but holds only whitespace. The link never overwrites it,
		// so it stays that way until renewToken replaces it.
		if (token == null) {
			throw new IOException("The token file is empty: " + tokenFile); //$NON-NLS-1$
		}

		return token;

	}

	/**
	 * Replaces the token in the token file - clients must then be registered
	 * with the new token. There is no locking across instances.
	 *
	 * @return the new token
	 * @throws IOException           if the token file cannot be written
	 * @throws IllegalStateException if {@link #PROPERTY_TOKEN} overrules the file
	 */
	public String renewToken() throws IOException {

		if (isTokenSetBySystemProperty()) {
			throw new IllegalStateException(
					"The token is set by the system property " + PROPERTY_TOKEN + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		File tokenFile = getTokenFile();

		tokenFile.getParentFile().mkdirs();

		String token = createToken();
		// Without open options, Files.write creates or truncates the file, so the old token is
		// replaced. A running server keeps the token it was given at start.
		Files.write(tokenFile.toPath(), token.getBytes(StandardCharsets.US_ASCII));

		return token;

	}

	/** Returns if the token is set by the system property {@link #PROPERTY_TOKEN}. */
	public boolean isTokenSetBySystemProperty() {
		return !isEmpty(properties.getProperty(PROPERTY_TOKEN));
	}

	/** Returns the source of the token: the system property or the path of the token file. */
	public String getTokenSource() {
		if (isTokenSetBySystemProperty()) {
			return "system property " + PROPERTY_TOKEN; //$NON-NLS-1$
		}
		return getTokenFile().getPath();
	}

	public File getTokenFile() {
		// Resolves to <user.home>/.iagentbridge/token, using user.home from the injected
		// properties.
		return new File(new File(properties.getProperty("user.home"), TOKEN_DIRECTORY), TOKEN_FILE); //$NON-NLS-1$
	}

	private static void checkPort(int aPort, String aValue) {
		if (aPort < MIN_PORT || aPort > MAX_PORT) {
			throw new IllegalArgumentException("Invalid port: " + aValue); //$NON-NLS-1$
		}
	}

	private static boolean isEmpty(String aValue) {
		return aValue == null || aValue.trim().isEmpty();
	}

	/** Reads the token, or returns <code>null</code> if the file is missing or empty. */
	private static String readToken(File aFile) throws IOException {

		if (!aFile.isFile()) {
			return null;
		}

		// Trimming drops surrounding whitespace such as a trailing line break, so such a file
		// still yields the bare token.
		String token = new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.US_ASCII).trim();
		if (token.isEmpty()) {
			return null;
		}

		return token;

	}

	private static String createToken() {

		byte[] bytes = new byte[TOKEN_BYTES];
		new SecureRandom().nextBytes(bytes);

		StringBuilder token = new StringBuilder();
		for (byte currentByte : bytes) {
			// Masking with 0xFF maps a negative byte into 0 to 255, so -1 is formatted as ff.
			token.append(String.format("%02x", currentByte & 0xFF)); //$NON-NLS-1$
		}

		return token.toString();

	}

}
