/*
 * The result of a tools/call: MCP wants a "content" array, here holding one text item, and
 * "isError", which tells the client that the tool failed.
 */
package de.dravilix.iagentbridge.mcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The result of executing a tool, as it is returned to an MCP client.
 */
public final class McpToolResult {

  private final String text;
  private final boolean error;

  private McpToolResult(String aText, boolean anError) {
    text = aText;
    error = anError;
  }

  /**
   * Returns a result of a successful call.
   *
   * @param aText the text of the result.
   * @return the result.
   */
  public static McpToolResult success(String aText) {
    return new McpToolResult(aText, false);
  }

  /**
   * Returns a result of a failed call.
   *
   * @param aText the text describing the failure.
   * @return the result.
   */
  public static McpToolResult error(String aText) {
    return new McpToolResult(aText, true);
  }

  /**
   * Returns the result object of the JSON-RPC response.
   *
   * @return the JSON object.
   */
  public JsonObject toJson() {
    JsonObject item = new JsonObject();
    item.addProperty("type", "text"); //$NON-NLS-1$ //$NON-NLS-2$
    item.addProperty("text", text); //$NON-NLS-1$

    JsonArray content = new JsonArray();
    content.add(item);

    JsonObject result = new JsonObject();
    result.add("content", content); //$NON-NLS-1$
    result.addProperty("isError", Boolean.valueOf(error)); //$NON-NLS-1$
    return result;
  }
}
