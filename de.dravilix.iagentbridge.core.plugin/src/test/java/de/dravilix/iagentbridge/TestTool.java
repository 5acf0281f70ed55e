/*
 * Test helper: a tool with given name, description and schema. Called with "fail", "invalid" or
 * "none" it throws or returns null; otherwise it echoes its arguments. The no-argument constructor
 * makes it contributable through the extension point.
 */
package de.dravilix.iagentbridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dravilix.iagentbridge.mcp.IMcpTool;
import de.dravilix.iagentbridge.mcp.McpToolResult;

import java.io.IOException;

public class TestTool implements IMcpTool {

	private final String name;
	private final String description;
	private final String schema;

	public TestTool() {
		this("test_echo", "Echoes its arguments.", "{\"type\":\"object\"}");
	}

	TestTool(String aName, String aDescription, String aSchema) {
		name = aName;
		description = aDescription;
		schema = aSchema;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public JsonObject getInputSchema() {
		return schema == null ? null : JsonParser.parseString(schema).getAsJsonObject();
	}

	@Override
	public McpToolResult execute(JsonObject anArguments) {
		if (anArguments.has("fail")) {
			throw new IllegalStateException("a", new IOException("b"));
		}
		if (anArguments.has("invalid")) {
			throw new IllegalArgumentException("invalid argument");
		}
		if (anArguments.has("none")) {
			return null;
		}
		return McpToolResult.success(anArguments.toString());
	}
}
