/*
 * Turns one JSON-RPC message text into the text of its reply, or into null when no reply is due.
 * handle parses the message, checks its shape in a fixed order and then dispatches by method name
 * to initialize, ping, listTools or callTool; each result is wrapped by response, and each failure
 * by error. The tool map is filled once in the constructor and only read afterwards, so the tool
 * list and the lookup by name stay fixed for the life of the dispatcher. Tool failures come back
 * inside a normal result, while a missing or unknown tool name becomes a JSON-RPC error.
 */
package de.dravilix.iagentbridge.mcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates the JSON-RPC messages of the Model Context Protocol.
 * <p>
 * JSON-RPC batches are not supported; every message must be a single JSON object.
 * </p>
 */
public class McpDispatcher {

  /**
   * The Model Context Protocol version the server speaks primarily.
   */
  public static final String LATEST_PROTOCOL_VERSION = "2025-06-18"; //$NON-NLS-1$

  /**
   * The Model Context Protocol versions accepted when requested by the client.
   */
  public static final List<String> SUPPORTED_PROTOCOL_VERSIONS = Collections.unmodifiableList(
      Arrays.asList(LATEST_PROTOCOL_VERSION, "2025-03-26", "2024-11-05")); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The JSON-RPC error codes used.
   */
  public static final int PARSE_ERROR = -32700;
  public static final int INVALID_REQUEST = -32600;
  public static final int METHOD_NOT_FOUND = -32601;
  public static final int INVALID_PARAMS = -32602;

  private static final String JSONRPC_VERSION = "2.0"; //$NON-NLS-1$

  private static final String METHOD_INITIALIZE = "initialize"; //$NON-NLS-1$
  private static final String METHOD_PING = "ping"; //$NON-NLS-1$
  private static final String METHOD_TOOLS_LIST = "tools/list"; //$NON-NLS-1$
  private static final String METHOD_TOOLS_CALL = "tools/call"; //$NON-NLS-1$

  private static final String KEY_JSONRPC = "jsonrpc"; //$NON-NLS-1$
  private static final String KEY_ID = "id"; //$NON-NLS-1$
  private static final String KEY_METHOD = "method"; //$NON-NLS-1$
  private static final String KEY_PARAMS = "params"; //$NON-NLS-1$
  private static final String KEY_RESULT = "result"; //$NON-NLS-1$
  private static final String KEY_ERROR = "error"; //$NON-NLS-1$
  private static final String KEY_NAME = "name"; //$NON-NLS-1$

  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

  private final String serverName;
  private final String serverVersion;
  private final String instructions;
  /**
   * Keyed by tool name; a LinkedHashMap keeps the order of the list given to the constructor for
   * tools/list.
   */
  private final Map<String, IMcpTool> tools;

  /**
   * Constructs a new dispatcher.
   *
   * @param aServerName the name of the server, as it identifies itself in the initialization.
   * @param aServerVersion the version of the server.
   * @param anInstructions the instructions of the server, may be {@code null}.
   * @param aTools the tools to execute. Their order is the order of the tool list.
   */
  public McpDispatcher(String aServerName, String aServerVersion, String anInstructions, List<IMcpTool> aTools) {
    serverName = aServerName;
    serverVersion = aServerVersion;
    instructions = anInstructions;
    tools = new LinkedHashMap<>();
    // A later tool with a name already seen replaces the earlier one, but the entry keeps the
    // position of the first.
    for (IMcpTool tool : aTools) {
      tools.put(tool.getName(), tool);
    }
  }

  /**
   * Deals with a message reaching the server and returns its reply.
   *
   * @param aMessage the text of the message, never {@code null}.
   * @return the reply as is, or {@code null} if no reply is due; a reply may also be an error
   *         reply, e.g. upon syntax and semantic errors of the message.
   */
  public String handle(String aMessage) {
    JsonElement element;
    try {
      // Syntax errors answer with PARSE_ERROR and a null id, since no id could be read.
      element = new JsonParser().parse(aMessage);
    } catch (JsonParseException e) {
      return error(JsonNull.INSTANCE, PARSE_ERROR, "Parse error: " + e.getMessage()); //$NON-NLS-1$
    }
    // Any top-level value other than an object, such as an array, a string or a number, is
    // rejected here with a null id.
    if (element == null || !element.isJsonObject()) {
      // Batches (JSON arrays) are not supported, cf. the class comment.
      return error(JsonNull.INSTANCE, INVALID_REQUEST,
          "Invalid request: expected a JSON object (batches are not supported)."); //$NON-NLS-1$
    }
    JsonObject message = element.getAsJsonObject();

    JsonElement id = message.get(KEY_ID);
    // getString yields null for a missing or non-string member, so "method": 5 is treated exactly
    // like a missing method.
    String method = getString(message, KEY_METHOD);

    if (method == null) {
      // A response sent by the client is accepted without a reply.
      if (!message.has(KEY_RESULT) && !message.has(KEY_ERROR)) {
        // Neither a method nor a result or error: the message is no request and no response.
        return error(nullIfMissing(id), INVALID_REQUEST, "Invalid request: 'method' is missing."); //$NON-NLS-1$
      }
      return null;
    }

    // This check comes before the id check, so a notification with a wrong or missing "jsonrpc"
    // still gets an error reply, with id null.
    if (!JSONRPC_VERSION.equals(getString(message, KEY_JSONRPC))) {
      return error(nullIfMissing(id), INVALID_REQUEST, "Invalid request: 'jsonrpc' must be \"" + JSONRPC_VERSION + "\"."); //$NON-NLS-1$ //$NON-NLS-2$
    }

    if (id == null) {
      // Notification (e.g. "notifications/initialized"); notifications get no reply.
      return null;
    }
    // An id present but explicitly null is an error, which sets it apart from the missing id of a
    // notification.
    if (id.isJsonNull()) {
      return error(id, INVALID_REQUEST, "Invalid request: 'id' must not be null."); //$NON-NLS-1$
    }

    // A missing or non-object params becomes null; initialize and callTool both accept null.
    JsonObject params = getObject(message, KEY_PARAMS);
    try {
      // Only callTool throws InvalidParamsException; the branches return as soon as the method
      // matches.
      if (METHOD_INITIALIZE.equals(method)) {
        return response(id, initialize(params));
      }
      if (METHOD_PING.equals(method)) {
        return response(id, new JsonObject());
      }
      if (METHOD_TOOLS_LIST.equals(method)) {
        return response(id, listTools());
      }
      if (METHOD_TOOLS_CALL.equals(method)) {
        return response(id, callTool(params));
      }
    } catch (InvalidParamsException e) {
      return error(id, INVALID_PARAMS, e.getMessage());
    }
    // Reached only for requests with an id, because notifications already returned null above.
    return error(id, METHOD_NOT_FOUND, "Method not found: " + method); //$NON-NLS-1$
  }

  private JsonObject initialize(JsonObject aParams) {
    // If the version given by the client is unknown, the server replies with its latest
    // version; the client may then decide whether it accepts the version.
    String requested = aParams == null ? null : getString(aParams, "protocolVersion"); //$NON-NLS-1$
    // contains(null) is false, so a missing or non-string version falls back as well; a listed
    // older version is echoed, any other string gets the latest.
    String version = SUPPORTED_PROTOCOL_VERSIONS.contains(requested) ? requested : LATEST_PROTOCOL_VERSION;

    JsonObject capabilities = new JsonObject();

    // The tool list will not change while the server is running.
    JsonObject toolsCapability = new JsonObject();
    toolsCapability.addProperty("listChanged", Boolean.FALSE); //$NON-NLS-1$
    capabilities.add("tools", toolsCapability); //$NON-NLS-1$

    JsonObject serverInfo = new JsonObject();
    serverInfo.addProperty("name", serverName); //$NON-NLS-1$
    serverInfo.addProperty("version", serverVersion); //$NON-NLS-1$

    JsonObject result = new JsonObject();
    result.addProperty("protocolVersion", version); //$NON-NLS-1$
    result.add("capabilities", capabilities); //$NON-NLS-1$
    result.add("serverInfo", serverInfo); //$NON-NLS-1$
    if (instructions != null) {
      result.addProperty("instructions", instructions); //$NON-NLS-1$
    }
    return result;
  }

  private JsonObject listTools() {
    JsonArray toolList = new JsonArray();
    // Iterates in constructor order; each tool is asked for its name, description and schema on
    // every call.
    for (IMcpTool tool : tools.values()) {
      JsonObject description = new JsonObject();
      description.addProperty("name", tool.getName()); //$NON-NLS-1$
      description.addProperty("description", tool.getDescription()); //$NON-NLS-1$
      description.add("inputSchema", tool.getInputSchema()); //$NON-NLS-1$
      toolList.add(description);
    }
    JsonObject result = new JsonObject();
    result.add("tools", toolList); //$NON-NLS-1$
    return result;
  }

  private JsonObject callTool(JsonObject aParams) throws InvalidParamsException {
    String name = aParams == null ? null : getString(aParams, KEY_NAME);
    if (name == null) {
      throw new InvalidParamsException("Invalid params: the name of the tool is missing."); //$NON-NLS-1$
    }

    // An unknown name is a JSON-RPC INVALID_PARAMS error, whereas failures inside the tool below
    // become an error result in a successful response.
    IMcpTool tool = tools.get(name);
    if (tool == null) {
      throw new InvalidParamsException("Unknown tool: " + name); //$NON-NLS-1$
    }

    JsonObject arguments = getObject(aParams, "arguments"); //$NON-NLS-1$
    // A missing or non-object arguments member becomes an empty object, so execute never receives
    // null from here.
    if (arguments == null) {
      arguments = new JsonObject();
    }

    McpToolResult result;
    try {
      result = tool.execute(arguments);
    } catch (IllegalArgumentException e) {
      // The tool itself judged the arguments to be erroneous.
      result = McpToolResult.error(e.getMessage());
    } catch (Exception e) {
      // describe gives the class and message of each cause, e.g. a RuntimeException "a" caused by
      // an IOException "b" gives "java.lang.RuntimeException: a\nCaused by: java.io.IOException:
      // b".
      result = McpToolResult.error(describe(e));
    } catch (LinkageError e) {
      // A failing tool must not break the whole exchange, not even with a LinkageError.
      result = McpToolResult.error(describe(e));
    }
    // A tool that returns null instead of throwing still yields an error result naming the tool.
    if (result == null) {
      result = McpToolResult.error("Tool '" + name + "' returned no result."); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return result.toJson();
  }

  /**
   * Describes an error, including the chain of its causes.
   */
  private static String describe(Throwable aThrowable) {
    StringBuilder text = new StringBuilder();
    // The loop stops when a throwable names itself as its cause, so such a throwable is listed
    // once.
    for (Throwable throwable = aThrowable; throwable != null; throwable = throwable.getCause() == throwable
        ? null
        : throwable.getCause()) {
      if (text.length() > 0) {
        text.append("\nCaused by: "); //$NON-NLS-1$
      }
      text.append(throwable.getClass().getName());
      if (throwable.getMessage() != null) {
        text.append(": ").append(throwable.getMessage()); //$NON-NLS-1$
      }
    }
    return text.toString();
  }

  private static String response(JsonElement anId, JsonObject aResult) {
    JsonObject response = new JsonObject();
    response.addProperty(KEY_JSONRPC, JSONRPC_VERSION);
    // The id is echoed as the client sent it, string or number unchanged.
    response.add(KEY_ID, anId);
    response.add(KEY_RESULT, aResult);
    return GSON.toJson(response);
  }

  private static String error(JsonElement anId, int aCode, String aMessage) {
    JsonObject err = new JsonObject();
    err.addProperty("code", Integer.valueOf(aCode)); //$NON-NLS-1$
    err.addProperty("message", aMessage); //$NON-NLS-1$

    JsonObject response = new JsonObject();
    response.addProperty(KEY_JSONRPC, JSONRPC_VERSION);
    response.add(KEY_ID, anId);
    response.add(KEY_ERROR, err);
    return GSON.toJson(response);
  }

  // A missing 'id' is answered as JSON null in the error reply.
  private static JsonElement nullIfMissing(JsonElement anId) {
    return anId == null ? JsonNull.INSTANCE : anId;
  }

  private static String getString(JsonObject anObject, String aKey) {
    JsonElement element = anObject.get(aKey);
    // For example "method": "ping" gives "ping", while "method": true or "method": {} give null.
    if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
      return element.getAsString();
    }
    return null;
  }

  private static JsonObject getObject(JsonObject anObject, String aKey) {
    JsonElement element = anObject.get(aKey);
    if (element != null && element.isJsonObject()) {
      return element.getAsJsonObject();
    }
    return null;
  }

  /**
   * The parameters of a call are missing or incorrect.
   */
  private static class InvalidParamsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new instance of <code>InvalidParamsException</code>.
     *
     * @param message the error message.
     */
    public InvalidParamsException(String message) {
      super(message);
    }
  }
}
