/*
 * Reads the clean-up profile id stored under "cleanup_profile" for org.eclipse.jdt.ui, once at
 * project scope and once at workspace scope. It hands both ids to CleanUpProfileNames.describe,
 * which decides which one applies and how to label it.
 */
package de.dravilix.iagentbridge.tools;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.InstanceScope;

/** Reads the Java Clean Up profiles of the Java preferences of RDi (Eclipse) */
final class CleanUpProfiles {

    private static final String KEY_PROFILE = "cleanup_profile";

    private CleanUpProfiles() {
    }

    /** Describes the effective clean-up profile of the project */
    static String describe(IProject aProject) {

        // The profile ids are stored in the preferences of org.eclipse.jdt.ui
        String projectProfileId = new ProjectScope(aProject).getNode("org.eclipse.jdt.ui").get(KEY_PROFILE, null); //$NON-NLS-1$
        // With a null default, a key missing at either scope yields null, which describe treats as
        // not configured.
        String workspaceProfileId = InstanceScope.INSTANCE.getNode("org.eclipse.jdt.ui").get(KEY_PROFILE, null); //$NON-NLS-1$

        return CleanUpProfileNames.describe(projectProfileId, workspaceProfileId);
    }
}
