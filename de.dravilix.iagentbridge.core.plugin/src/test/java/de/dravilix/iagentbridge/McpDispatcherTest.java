/*
 * The dispatcher's answers to malformed messages, to failing tools and to the version negotiation.
 */
package de.dravilix.iagentbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dravilix.iagentbridge.mcp.McpDispatcher;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drives McpDispatcher directly with raw JSON strings, without HTTP; its tool list holds one
 * TestTool, so "test_echo" is the only tool that can be called.
 */
class McpDispatcherTest {

	private final McpDispatcher dispatcher = new McpDispatcher("test", "1.0", null, List.of(new TestTool()));

	private JsonObject handle(String aMessage) {
		return JsonParser.parseString(dispatcher.handle(aMessage)).getAsJsonObject();
	}

	/**
	 * Checks the error code and the echoed id; the id is compared through the JSON element's
	 * toString, so a string id reads "\"a\"" and an id that could not be used reads "null".
	 */
	private void assertError(int aCode, String anId, String aMessage) {
		JsonObject reply = handle(aMessage);
		assertEquals(aCode, reply.getAsJsonObject("error").get("code").getAsInt(), aMessage);
		assertEquals(anId, reply.get("id").toString(), aMessage);
	}

	@Test
	void malformedMessagesGetJsonRpcErrors() {
		// Unparsable text and a batch array both get a null id, because no single id can be read
		// from them.
		assertError(McpDispatcher.PARSE_ERROR, "null", "{");
		assertError(McpDispatcher.INVALID_REQUEST, "null", "[{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}]");
		// A missing method or a jsonrpc other than "2.0" is an invalid request, but the readable
		// id 1 is still echoed.
		assertError(McpDispatcher.INVALID_REQUEST, "1", "{\"jsonrpc\":\"2.0\",\"id\":1}");
		assertError(McpDispatcher.INVALID_REQUEST, "1", "{\"jsonrpc\":\"1.0\",\"id\":1,\"method\":\"ping\"}");
		// An explicit null id is rejected as an invalid request and is not treated as a
		// notification.
		assertError(McpDispatcher.INVALID_REQUEST, "null", "{\"jsonrpc\":\"2.0\",\"id\":null,\"method\":\"ping\"}");
		assertError(McpDispatcher.METHOD_NOT_FOUND, "\"a\"", "{\"jsonrpc\":\"2.0\",\"id\":\"a\",\"method\":\"nope\"}");
		// tools/call without params, or with an unknown tool name, gets INVALID_PARAMS, not
		// METHOD_NOT_FOUND, because the method itself exists.
		assertError(McpDispatcher.INVALID_PARAMS, "2", "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\"}");
		assertError(McpDispatcher.INVALID_PARAMS, "2",
				"{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":{\"name\":\"nope\"}}");

		// notifications and responses of the client get no reply
		assertNull(dispatcher.handle("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}"));
		// A message with a result and no method counts as a response from the client, and like a
		// notification it yields null.
		assertNull(dispatcher.handle("{\"id\":3,\"result\":{}}"));
	}

	/**
	 * Wraps the arguments in a tools/call of test_echo with id 4 and returns only the result
	 * object, shaped as McpToolResult.toJson builds it.
	 */
	private JsonObject call(String anArguments) {
		return handle("{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\",\"params\":{\"name\":\"test_echo\","
				+ "\"arguments\":" + anArguments + "}}").getAsJsonObject("result");
	}

	@Test
	void toolFailuresBecomeErrorResults() {
		JsonObject success = call("{\"x\":1}");
		assertFalse(success.get("isError").getAsBoolean());
		assertEquals("{\"x\":1}", Mcp.text(success));

		// A thrown exception becomes an error result that lists the exception and then each cause
		// on a "Caused by:" line. An IllegalArgumentException yields only its message, and a null
		// result yields a fixed message naming the tool.
		JsonObject failed = call("{\"fail\":1}");
		assertTrue(failed.get("isError").getAsBoolean());
		assertEquals("java.lang.IllegalStateException: a\nCaused by: java.io.IOException: b", Mcp.text(failed));
		assertEquals("invalid argument", Mcp.text(call("{\"invalid\":1}")));
		assertEquals("Tool 'test_echo' returned no result.", Mcp.text(call("{\"none\":1}")));
	}

	@Test
	void initializeEchoesASupportedVersionAndElseOffersTheLatest() {
		// A supported version such as 2024-11-05 is echoed back and gets no instructions field; an
		// unknown one such as 1999-01-01 is answered with LATEST_PROTOCOL_VERSION.
		String request = "{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"%s\"}}";
		JsonObject older = handle(String.format(request, "2024-11-05")).getAsJsonObject("result");
		assertEquals("2024-11-05", older.get("protocolVersion").getAsString());
		assertFalse(older.has("instructions"));
		assertEquals(McpDispatcher.LATEST_PROTOCOL_VERSION,
				handle(String.format(request, "1999-01-01")).getAsJsonObject("result").get("protocolVersion").getAsString());
	}
}
