/*
 * Builds a JSON snapshot of the running Eclipse instance for an MCP client and returns it as text.
 * `execute` reads the product, the platform bundle, Java system properties, the workspace root and
 * the server URL given at construction. It then adds one entry per open Java project. Every value
 * that cannot be resolved is reported as `UNKNOWN`.
 */
package de.dravilix.iagentbridge.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dravilix.iagentbridge.mcp.IMcpTool;
import de.dravilix.iagentbridge.mcp.McpToolResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class WorkspaceInfoTool implements IMcpTool {

	private static final String DESCRIPTION = "Describes the RDi (Eclipse) instance, this MCP server runs in: product and "
			+ "version, Eclipse platform, Java, workspace location, server URL and the open Java projects with their "
			+ "locations and the clean-up profile, that applies to them. Use it to check, which RDi and workspace "
			+ "you are talking to."; //$NON-NLS-1$

	private static final String UNKNOWN = "unknown"; //$NON-NLS-1$

	/**
	 * Set once in the constructor and copied unchanged into each result under `serverUrl`.
	 */
	private final String serverUrl;

	public WorkspaceInfoTool(String aServerUrl) {
		super();
		serverUrl = aServerUrl;
	}

	@Override
	public String getName() {
		return "workspace_info"; //$NON-NLS-1$
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public JsonObject getInputSchema() {
		// The schema has no properties, so the tool takes no input and `execute` never reads
		// `aArguments`.
		return JsonTexts.parse("{\"type\":\"object\",\"properties\":{}}").getAsJsonObject(); //$NON-NLS-1$
	}

	@Override
	public McpToolResult execute(final JsonObject aArguments) throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

		JsonObject info = new JsonObject();
		IProduct product = Platform.getProduct();
		// `Platform.getProduct` returns null when no product is defined, so both product fields
		// fall back to `UNKNOWN`.
		info.addProperty("product", product == null ? UNKNOWN : product.getName()); //$NON-NLS-1$
		info.addProperty("productVersion", product == null ? UNKNOWN : getVersion(product.getDefiningBundle())); //$NON-NLS-1$
		info.addProperty("eclipsePlatform", getVersion(Platform.getBundle("org.eclipse.platform"))); //$NON-NLS-1$ //$NON-NLS-2$
		info.addProperty("java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		info.addProperty("workspace", root.getLocation().toOSString()); //$NON-NLS-1$
		info.addProperty("serverUrl", serverUrl); //$NON-NLS-1$

		JsonArray projects = new JsonArray();
		for (IProject project : root.getProjects()) {
			// `isOpen` is checked first because `hasNature` throws a `CoreException` for a closed
			// project. Closed projects and non-Java projects are left out of `javaProjects`.
			if (project.isOpen() && project.hasNature("org.eclipse.jdt.core.javanature")) { //$NON-NLS-1$
				JsonObject projectInfo = new JsonObject();
				projectInfo.addProperty("name", project.getName()); //$NON-NLS-1$
				// `getLocation` can be null when the project has no local file-system location.
				projectInfo.addProperty("location", project.getLocation() == null ? UNKNOWN : project.getLocation().toOSString()); //$NON-NLS-1$
				projectInfo.addProperty("cleanUpProfile", CleanUpProfiles.describe(project)); //$NON-NLS-1$
				projects.add(projectInfo);
			}
		}
		info.add("javaProjects", projects); //$NON-NLS-1$

		// A `CoreException` from the project loop propagates instead of producing a partial
		// result.
		return McpToolResult.success(JsonTexts.toText(info));
	}

	/**
	 * Returns `UNKNOWN` for a bundle that is not installed, such as a missing
	 * `org.eclipse.platform`.
	 */
	private static String getVersion(Bundle aBundle) {
		if (aBundle == null) {
			return UNKNOWN;
		}
		return aBundle.getVersion().toString();
	}

}
