package de.dravilix.iagentbridge.mcp;

import com.google.gson.JsonObject;

/**
 * A tool offered to MCP clients.
 */
public interface IMcpTool {

  /**
   * Returns the name of the tool, as it appears to an MCP client.
   *
   * @return the name.
   */
  String getName();

  /**
   * Returns the description of the tool, as it appears to an MCP client.
   *
   * @return the description.
   */
  String getDescription();

  /**
   * Returns the JSON schema of the arguments, as it is listed to an MCP client.
   *
   * @return the schema.
   */
  JsonObject getInputSchema();

  /**
   * Executes the tool.
   *
   * @param anArguments the arguments of the call.
   * @return the result of the call.
   * @throws Exception if executing the tool fails.
   */
  McpToolResult execute(JsonObject anArguments) throws Exception;
}
