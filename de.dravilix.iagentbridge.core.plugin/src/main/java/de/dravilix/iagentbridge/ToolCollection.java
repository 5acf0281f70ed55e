/*
 * Collects MCP tools into a name-keyed set that keeps insertion order. Each tool's name,
 * description and input schema are validated before it is accepted, and a name that is already
 * taken is rejected. Every rejection becomes a ToolError with a message and an optional cause
 * instead of an exception, so the caller can log the errors and still use the remaining tools. The
 * getters return copies.
 */
package de.dravilix.iagentbridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dravilix.iagentbridge.mcp.IMcpTool;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Composition and validation of the tools of a server. The server itself knows
 * nothing about concrete tools; it only dispatches what it is given here.
 */
public final class ToolCollection {

	/**
	 * matches() requires the whole name to fit: clean_up passes, while "clean up" or a
	 * 65-character name fails.
	 */
	private static final Pattern TOOL_NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}"); //$NON-NLS-1$

	/**
	 * Keyed by tool name; the LinkedHashMap keeps the order of addition, which getTools and
	 * getNames return.
	 */
	private final Map<String, IMcpTool> tools;
	/**
	 * Has the same keys as tools and maps each name to its bundle, so a duplicate can name the
	 * first owner.
	 */
	private final Map<String, String> contributors;
	private final List<ToolError> errors;

	public ToolCollection() {
		this.tools = new LinkedHashMap<>();
		this.contributors = new LinkedHashMap<>();
		this.errors = new ArrayList<>();
	}

	/**
	 * Adds a tool.
	 * <p>
	 * A tool that does not declare completely by itself what it does is <b>left
	 * out</b>, as is a tool whose name is already taken. A failure is merely
	 * <b>recorded</b> - {@link ToolError} - so that the other tools are still
	 * added.
	 *
	 * @param aTool        the tool
	 * @param aContributor the bundle of the tool
	 * @return <code>true</code> if the tool has been added
	 */
	public boolean add(IMcpTool aTool, String aContributor) {

		// the interface calls of the tool must not spoil the other tools
		String name;
		try {
			// All of the tool's interface calls happen inside this try, so any exception they
			// throw is caught here.
			name = aTool.getName();
			checkName(name);
			checkDescription(aTool.getDescription());
			checkInputSchema(aTool.getInputSchema());
		} catch (IllegalArgumentException e) {
			// thrown by a check or by the contribution itself - its message names the
			// problem
			addError(MessageFormat.format("A tool of plug-in {0} is left out: {1}", //$NON-NLS-1$
					aContributor, e.getMessage()), null);
			return false;
		} catch (RuntimeException e) {
			// IllegalArgumentException is caught first, so this handler sees only other runtime
			// failures from inside the tool, for example a NullPointerException.
			addError(failedToDescribe(aTool, aContributor), e);
			return false;
		} catch (LinkageError e) {
			// LinkageError covers a tool whose methods refer to classes that cannot be loaded.
			addError(failedToDescribe(aTool, aContributor), e);
			return false;
		}

		// The first tool with a name wins. Built-in tools are added before contributions, so a
		// contribution cannot replace a built-in tool of the same name.
		String owner = contributors.get(name);
		if (owner != null) {
			addError(MessageFormat.format(
					"Tool ''{0}'' of plug-in {1} is left out, because plug-in {2} already contributes a tool of that name.", //$NON-NLS-1$
					name, aContributor, owner), null);
			return false;
		}

		tools.put(name, aTool);
		contributors.put(name, aContributor);

		return true;
	}

	/** Records an error of a tool - for errors that occur before the tool is added. */
	public void addError(String aMessage, Throwable aCause) {
		errors.add(new ToolError(aMessage, aCause));
	}

	/** Returns the tools in the order of their addition. */
	public List<IMcpTool> getTools() {
		// A copy, so a caller that changes the list does not change the collection.
		return new ArrayList<>(tools.values());
	}

	public List<String> getNames() {
		return new ArrayList<>(tools.keySet());
	}

	/** Returns the recorded errors - tools that were not added. */
	public List<ToolError> getErrors() {
		return new ArrayList<>(errors);
	}

	/**
	 * An error of a tool - for the log of the bundle.
	 * <p>
	 * The original exception is kept, if there is one.
	 */
	public static final class ToolError {

		private final String message;
		private final Throwable cause;

		private ToolError(String aMessage, Throwable aCause) {
			this.message = aMessage;
			this.cause = aCause;
		}

		public String getMessage() {
			return message;
		}

		public Throwable getCause() {
			return cause;
		}

	}

	private static String failedToDescribe(IMcpTool aTool, String aContributor) {
		return MessageFormat.format("Tool {0} of plug-in {1} is left out, because it failed to describe itself.", //$NON-NLS-1$
				aTool.getClass().getName(), aContributor);
	}

	private static void checkName(String aName) {

		if (aName == null) {
			throw new IllegalArgumentException("the tool has no name."); //$NON-NLS-1$
		}

		if (!TOOL_NAME.matcher(aName).matches()) {
			throw new IllegalArgumentException(MessageFormat.format(
					"the name ''{0}'' is invalid. A name consists of 1 to 64 letters, digits, ''_'' and ''-''.", aName)); //$NON-NLS-1$
		}

	}

	private static void checkDescription(String aDescription) {

		// A description of only whitespace is rejected as well.
		if (aDescription == null || aDescription.trim().length() == 0) {
			throw new IllegalArgumentException("the tool has no description."); //$NON-NLS-1$
		}

	}

	private static void checkInputSchema(JsonObject aInputSchema) {

		if (aInputSchema == null) {
			throw new IllegalArgumentException("the tool has no input schema."); //$NON-NLS-1$
		}

		JsonElement type = aInputSchema.get("type"); //$NON-NLS-1$
		// The type must be the string "object". A missing type, an array or an object value fails,
		// and so does a number or boolean, through the equals check.
		if (type == null || !type.isJsonPrimitive() || !"object".equals(type.getAsString())) { //$NON-NLS-1$
			throw new IllegalArgumentException("the input schema of the tool is not of type 'object'."); //$NON-NLS-1$
		}

	}

}
