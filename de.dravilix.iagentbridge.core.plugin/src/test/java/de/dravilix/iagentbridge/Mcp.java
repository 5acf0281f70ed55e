/*
 * Test helper: talks HTTP to the MCP server that the workbench started, as a client does, with the
 * token from the token file.
 */
package de.dravilix.iagentbridge;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

final class Mcp {

	static final String PING = "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"ping\"}";

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private Mcp() {
	}

	/** Waits until the server that the workbench starts is running, and returns its URL. */
	static String awaitServer() throws InterruptedException {
		for (int i = 0; i < 600 && serverUrl() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(serverUrl(), "The server did not start: " + IAgentBridgePlugin.getDefault().getServerError());
		return serverUrl();
	}

	private static String serverUrl() {
		IAgentBridgePlugin plugin = IAgentBridgePlugin.getDefault();
		return plugin == null ? null : plugin.getServerUrl();
	}

	static String tokenFromFile() throws IOException {
		return Files.readString(Path.of(System.getProperty("user.home"), ".iagentbridge", "token")).trim();
	}

	/** Posts a body to a URL with the token of the token file; further headers come as name, value. */
	static HttpResponse<String> post(String aUrl, String aBody, String... aHeaders) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(aUrl))
				.header("Authorization", "Bearer " + tokenFromFile())
				.POST(HttpRequest.BodyPublishers.ofString(aBody));
		for (int i = 0; i < aHeaders.length; i += 2) {
			request.setHeader(aHeaders[i], aHeaders[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Sends a request to the running server and returns the parsed reply. */
	static JsonObject request(String aMethod, String aParams) throws Exception {
		String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + aMethod + "\",\"params\":" + aParams + "}";
		return JsonParser.parseString(post(awaitServer(), body).body()).getAsJsonObject();
	}

	/** Calls a tool of the running server and returns the result of tools/call. */
	static JsonObject callTool(String aName, String anArguments) throws Exception {
		return request("tools/call", "{\"name\":\"" + aName + "\",\"arguments\":" + anArguments + "}")
				.getAsJsonObject("result");
	}

	/** The text of the single content item of a tool result. */
	static String text(JsonObject aResult) {
		return aResult.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
	}
}
