/*
 * Reads every configuration element registered for the tools extension point and instantiates the
 * class that each "tool" element names. Each instance goes to a ToolCollection, which validates it
 * and records any failure. Nothing is thrown to the caller: every failure becomes a collection
 * error, so one broken contribution does not stop the others from loading.
 */
package de.dravilix.iagentbridge;

import de.dravilix.iagentbridge.mcp.IMcpTool;

import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Collects the tools of all extensions to {@code EXTENSION_POINT_ID}. A
 * contributed tool declares completely by itself what it does; this class only
 * instantiates it and validates it, see {@link ToolCollection}.
 */
final class ContributedTools {

	static final String EXTENSION_POINT_ID = "de.dravilix.iagentbridge.core.plugin.tools"; //$NON-NLS-1$

	private static final String ELEMENT_TOOL = "tool"; //$NON-NLS-1$
	private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$

	private ContributedTools() {
	}

	/**
	 * Instantiates and validates all contributed tools. A tool that cannot be
	 * created or loaded is recorded as an error of the collection.
	 *
	 * @param aTools the collection to add to
	 */
	static void addTo(ToolCollection aTools) {

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry.getConfigurationElementsFor(EXTENSION_POINT_ID);

		for (IConfigurationElement element : elements) {

			// Elements with any other name are skipped silently and are not recorded as errors.
			if (!ELEMENT_TOOL.equals(element.getName())) {
				continue;
			}

			String pluginId = element.getContributor().getName();
			String toolClass = element.getAttribute(ATTRIBUTE_CLASS);
			// Composed before instantiation so that every error message can name the class and the
			// bundle. If the attribute is missing, toolClass is null and the text reads "Tool
			// null".
			String subject = "Tool " + toolClass + " of plug-in " + pluginId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			try {

				// Loads the named class through the contributing bundle; the platform reports
				// creation failures as CoreException.
				Object tool = element.createExecutableExtension(ATTRIBUTE_CLASS);
				if (tool instanceof IMcpTool) {
					aTools.add((IMcpTool)tool, pluginId);
				} else {
					// The cause is null because nothing was thrown; the object simply has the
					// wrong type.
					aTools.addError(MessageFormat.format(
							"{0} is left out, because it does not implement {1}.", //$NON-NLS-1$
							subject, IMcpTool.class.getName()), null);
				}

			} catch (CoreException e) {
				aTools.addError(
						MessageFormat.format("{0} is left out, because it could not be created.", subject), e); //$NON-NLS-1$
			} catch (RuntimeException e) {
				aTools.addError(
						MessageFormat.format("{0} is left out, because it could not be created.", subject), e); //$NON-NLS-1$
			} catch (LinkageError e) {
				// LinkageError covers classes that are missing or incompatible in the contributing
				// bundle. Catching it lets the loop continue instead of aborting the server start.
				aTools.addError(
						MessageFormat.format("{0} is left out, because it could not be loaded.", subject), e); //$NON-NLS-1$
			}
		}

	}

}
