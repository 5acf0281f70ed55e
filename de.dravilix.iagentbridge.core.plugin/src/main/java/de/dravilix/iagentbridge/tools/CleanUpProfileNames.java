/*
 * Turns stored clean-up profile ids into readable names and picks whether the project or the
 * workspace setting applies, adding a label that names the source. It is pure string logic, so
 * CleanUpProfiles only has to read the two raw ids.
 */
package de.dravilix.iagentbridge.tools;

/** Names the Java Clean Up profile settings of RDi (Eclipse) */
public final class CleanUpProfileNames {

    /**
     * Id of the built-in profile; toName maps it to the readable built-in name instead of showing
     * the raw id.
     */
    public static final String BUILT_IN_PROFILE_ID = "org.eclipse.jdt.ui.default." +
        "eclipse_clean_up_profile"; //$NON-NLS-1$

    private static final String BUILT_IN_PROFILE_NAME = "Eclipse [built-in]";

    /**
     * Ids that start with this prefix are user-defined profiles, and toName strips the prefix to
     * get the name.
     */
    private static final String USER_PROFILE_PREFIX = "_";

    private CleanUpProfileNames() {
    }

    /**
     * Describes the effective clean-up profile: the one of the project settings
     * overrides the one of the workspace settings.
     *
     * @param aProjectProfileId Profile id of the project settings ("cleanup_profile" key) or
     *        <code>null</code> if the project does not configure it
     * @param aWorkspaceProfileId Profile id of the workspace settings ("cleanup_profile" key) or
     *        <code>null</code> if the workspace does not configure it
     */
    public static String describe(String aProjectProfileId, String aWorkspaceProfileId) {

        // A project id always wins, even when the workspace also sets one: describe("_Team",
        // "_Mine") gives "Team (project settings)". With both null the result is the built-in name
        // marked as default.
        if (aProjectProfileId != null) {
            return toName(aProjectProfileId) + " (project settings)"; //$NON-NLS-1$
        }

        if (aWorkspaceProfileId != null) {
            return toName(aWorkspaceProfileId) + " (workspace settings)"; //$NON-NLS-1$
        }

        return BUILT_IN_PROFILE_NAME + " (default)"; //$NON-NLS-1$
    }

    /**
     * Converts a profile id into a name. A user defined profile id like "_MyProfile" becomes its
     * name "MyProfile".
     */
    private static String toName(String aProfileId) {

        if (BUILT_IN_PROFILE_ID.equals(aProfileId)) {
            return BUILT_IN_PROFILE_NAME;
        }

        if (aProfileId.startsWith(USER_PROFILE_PREFIX)) {
            return aProfileId.substring(USER_PROFILE_PREFIX.length());
        }

        // Ids that are neither the built-in id nor prefixed are returned unchanged.
        return aProfileId;
    }
}
