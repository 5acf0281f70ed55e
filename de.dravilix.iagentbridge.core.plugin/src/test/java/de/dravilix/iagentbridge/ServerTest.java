/*
 * The server that the workbench starts: it answers a client with the token of the token file,
 * applies its HTTP checks, and frees its port when the bundle stops.
 */
package de.dravilix.iagentbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dravilix.iagentbridge.mcp.McpDispatcher;
import de.dravilix.iagentbridge.mcp.McpHttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * Tests the server that the running workbench started, over real HTTP through the Mcp helper;
 * tests that stop it start it again before they end.
 */
class ServerTest {


	@Test
	void serverStartedByTheWorkbenchAnswersInitializeWithTheTokenOfTheTokenFile() throws Exception {
		String url = Mcp.awaitServer();
		// Integer.getInteger reads the port system property set for the test run, and the server
		// URL must use exactly that port.
		assertEquals(Integer.getInteger(ServerSettings.PROPERTY_PORT).intValue(), URI.create(url).getPort());

		// The client asks for 2025-06-18 and the reply must carry LATEST_PROTOCOL_VERSION, the
		// tools capability and instructions that mention clean_up.
		HttpResponse<String> response = Mcp.post(url,
				"{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\"}}");

		assertEquals(200, response.statusCode());
		JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("result");
		assertEquals(McpDispatcher.LATEST_PROTOCOL_VERSION, result.get("protocolVersion").getAsString());
		assertEquals(IAgentBridgePlugin.SERVER_NAME, result.getAsJsonObject("serverInfo").get("name").getAsString());
		assertTrue(result.getAsJsonObject("capabilities").has("tools"));
		assertTrue(result.get("instructions").getAsString().contains("clean_up"));
	}

	@Test
	void stoppingTheBundleFreesThePortAndAStartServesAgain() throws Exception {
		int port = URI.create(Mcp.awaitServer()).getPort();
		Bundle bundle = Platform.getBundle(IAgentBridgePlugin.PLUGIN_ID);

		// Binding a new ServerSocket on the same loopback port throws while the port is taken, so
		// it succeeding proves that stopping the bundle closed the listener.
		bundle.stop();
		new ServerSocket(port, 0, InetAddress.getLoopbackAddress()).close();

		// After the bundle starts again, the server is started explicitly before it is pinged.
		bundle.start();
		IAgentBridgePlugin.getDefault().startServer();
		assertEquals(200, Mcp.post(Mcp.awaitServer(), Mcp.PING).statusCode());
	}

	@Test
	void httpChecksRejectWhatTheServerDoesNotServe() throws Exception {
		String url = Mcp.awaitServer();
		HttpClient client = HttpClient.newHttpClient();

		// A request without Authorization and one with a wrong token get 401; "bearer" in lower
		// case with extra spaces around the token is still accepted.
		HttpRequest noToken = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(Mcp.PING)).build();
		assertEquals(401, client.send(noToken, HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(401, Mcp.post(url, Mcp.PING, "Authorization", "Bearer wrong").statusCode());
		assertEquals(200, Mcp.post(url, Mcp.PING, "Authorization", "bearer  " + Mcp.tokenFromFile() + " ").statusCode());

		// A foreign Origin gets 403 and a localhost origin on port 3000 passes; a path below the
		// server URL gets 404.
		assertEquals(403, Mcp.post(url, Mcp.PING, "Origin", "http://example.com").statusCode());
		assertEquals(200, Mcp.post(url, Mcp.PING, "Origin", "http://localhost:3000").statusCode());
		assertEquals(404, Mcp.post(url + "/x", Mcp.PING).statusCode());

		// GET gets 405 with an Allow header of POST; a body one byte larger than MAX_REQUEST_SIZE
		// gets 413.
		HttpRequest get = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + Mcp.tokenFromFile()).build();
		HttpResponse<String> getResponse = client.send(get, HttpResponse.BodyHandlers.ofString());
		assertEquals(405, getResponse.statusCode());
		assertEquals("POST", getResponse.headers().firstValue("Allow").orElse(null));

		assertEquals(413, Mcp.post(url, " ".repeat(McpHttpServer.MAX_REQUEST_SIZE + 1)).statusCode());

		// A notification gets 202 with an empty body because the dispatcher has no reply for it;
		// an unknown method is answered with a JSON-RPC METHOD_NOT_FOUND error.
		HttpResponse<String> notification = Mcp.post(url, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
		assertEquals(202, notification.statusCode());
		assertEquals("", notification.body());

		HttpResponse<String> unknown = Mcp.post(url, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"resources/list\"}");
		assertEquals(McpDispatcher.METHOD_NOT_FOUND, JsonParser.parseString(unknown.body()).getAsJsonObject()
				.getAsJsonObject("error").get("code").getAsInt());
	}

	@Test
	void aPortInUseLeavesTheServerStoppedWithTheError() throws Exception {
		IAgentBridgePlugin plugin = IAgentBridgePlugin.getDefault();
		int port = URI.create(Mcp.awaitServer()).getPort();
		// With the port held by another socket, startServerNow must leave the URL null and record
		// "Port N is in use."; once the socket is closed, a second start must clear the error and
		// serve again.
		plugin.stopServer();
		try (ServerSocket blocker = new ServerSocket(port, 0, InetAddress.getLoopbackAddress())) {
			plugin.startServerNow();
			assertEquals(null, plugin.getServerUrl());
			assertEquals("Port " + port + " is in use.", plugin.getServerError());
		}
		plugin.startServerNow();
		assertEquals(null, plugin.getServerError());
		assertEquals(200, Mcp.post(Mcp.awaitServer(), Mcp.PING).statusCode());
	}
}
