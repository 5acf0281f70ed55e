/*
 * Port and token rules of ServerSettings: system property over preference, the port range, the
 * token file created once, shared by instances starting together and renewed, and the port derived
 * from the product version.
 */
package de.dravilix.iagentbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each ServerSettings here reads a Properties object instead of the system properties, with
 * user.home pointing at a JUnit temporary directory, so no token file is written to the real home.
 */
class ServerSettingsTest {

	@TempDir
	Path home;

	/**
	 * The extra arguments are key, value pairs; a later pair for user.home replaces the temporary
	 * directory, which lets each round of the concurrency test use its own home.
	 */
	private Properties properties(String... aKeysAndValues) {
		Properties properties = new Properties();
		properties.setProperty("user.home", home.toString());
		for (int i = 0; i < aKeysAndValues.length; i += 2) {
			properties.setProperty(aKeysAndValues[i], aKeysAndValues[i + 1]);
		}
		return properties;
	}

	@Test
	void systemPropertyOverrulesThePreferencePortWithinTheRange() {
		// Without the property, the preference value given to the constructor (4000) is the port;
		// the property value " 39100 " is trimmed and takes precedence.
		assertEquals(4000, new ServerSettings(properties(), 4000).getPort());
		ServerSettings bySystemProperty = new ServerSettings(properties(ServerSettings.PROPERTY_PORT, " 39100 "), 4000);
		assertTrue(bySystemProperty.isPortSetBySystemProperty());
		assertEquals(39100, bySystemProperty.getPort());
		// 65535 is accepted. A preference port of 0, a property of 65536 or a non-number throw
		// IllegalArgumentException, and they do so from getPort, not from the constructor.
		assertEquals(65535, new ServerSettings(properties(ServerSettings.PROPERTY_PORT, "65535"), 4000).getPort());

		assertThrows(IllegalArgumentException.class, () -> new ServerSettings(properties(), 0).getPort());
		assertThrows(IllegalArgumentException.class,
				() -> new ServerSettings(properties(ServerSettings.PROPERTY_PORT, "65536"), 4000).getPort());
		assertThrows(IllegalArgumentException.class,
				() -> new ServerSettings(properties(ServerSettings.PROPERTY_PORT, "abc"), 4000).getPort());
	}

	@Test
	void tokenFileIsCreatedOnceAndRenewed() throws IOException {
		ServerSettings settings = new ServerSettings(properties(), 4000);
		// A new token is 64 lowercase hex characters, the file holds exactly that text, and a
		// second getToken returns the same token.
		String token = settings.getToken();
		assertTrue(token.matches("[0-9a-f]{64}"), token);
		assertEquals(token, settings.getToken());
		assertEquals(token, Files.readString(settings.getTokenFile().toPath()));
		assertEquals(home.resolve(".iagentbridge/token").toString(), settings.getTokenSource());

		String renewed = settings.renewToken();
		assertNotEquals(token, renewed);
		assertEquals(renewed, settings.getToken());

		// A token file that holds only whitespace is not accepted as a token, so getToken throws
		// IOException.
		Files.writeString(settings.getTokenFile().toPath(), " \n");
		assertThrows(IOException.class, settings::getToken);
	}

	@Test
	void instancesStartingTogetherShareOneToken() throws Exception {
		ExecutorService starters = Executors.newFixedThreadPool(8);
		try {
			// 200 rounds of 8 concurrent starts, each round in a fresh home, must each end with a
			// single token, so instances that start together must not create different token
			// files.
			for (int round = 0; round < 200; round++) {
				Properties properties = properties("user.home", home.resolve("round" + round).toString());
				Set<String> tokens = new HashSet<>();
				Callable<String> start = () -> new ServerSettings(properties, 4000).getToken();
				for (Future<String> token : starters.invokeAll(Collections.nCopies(8, start))) {
					tokens.add(token.get());
				}
				assertEquals(1, tokens.size());
			}
		} finally {
			starters.shutdownNow();
		}
	}

	@Test
	void tokenOfTheSystemPropertyCannotBeRenewed() throws IOException {
		// A token from the system property is trimmed and reported as its source; renewing it
		// throws IllegalStateException, and no token file is created.
		ServerSettings settings = new ServerSettings(properties(ServerSettings.PROPERTY_TOKEN, " secret "), 4000);
		assertEquals("secret", settings.getToken());
		assertEquals("system property " + ServerSettings.PROPERTY_TOKEN, settings.getTokenSource());
		assertThrows(IllegalStateException.class, settings::renewToken);
		assertTrue(Files.notExists(settings.getTokenFile().toPath()));
	}

	@Test
	void defaultPortFollowsTheVersionInItsRange() {
		// Version 9.1 gives 39091 and 99.9 gives 39999; a minor of 10 or a major of 0 falls back
		// to DEFAULT_PORT.
		assertEquals(39091, ServerSettings.defaultPort(9, 1));
		assertEquals(39999, ServerSettings.defaultPort(99, 9));
		assertEquals(ServerSettings.DEFAULT_PORT, ServerSettings.defaultPort(9, 10));
		assertEquals(ServerSettings.DEFAULT_PORT, ServerSettings.defaultPort(0, 1));
	}
}
