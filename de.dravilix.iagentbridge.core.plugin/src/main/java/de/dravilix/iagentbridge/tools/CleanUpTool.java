/*
 * Implements an MCP tool that takes absolute file paths, resolves each to a Java compilation unit
 * of an open workspace project, and runs one Eclipse clean-up refactoring over all valid units
 * together. Each path becomes a Target. prepare either fills its file, unit and content before
 * clean-up, or execute records the exception message as its error. Files with errors are left out
 * of the refactoring but still reported. Afterwards, "changed" comes from comparing file bytes
 * before and after, and refactoring warnings are returned as messages.
 */
package de.dravilix.iagentbridge.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dravilix.iagentbridge.mcp.IMcpTool;
import de.dravilix.iagentbridge.mcp.McpToolResult;
import de.dravilix.iagentbridge.mcp.ToolArguments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.corext.fix.CleanUpRefactoring;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.ui.cleanup.ICleanUp;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.RefactoringStatusEntry;

/**
 * MCP tool "clean_up". Runs the "Source > Clean Up" of RDi (Eclipse) on Java
 * files and saves them.
 * <p>
 * The clean up is run via the org.eclipse.ltk refactoring infrastructure and a
 * CleanUpRefactoring which is configured with
 * {@link CleanUpRefactoring#setUseOptionsFromProfile(boolean)}.
 * </p>
 * <p>
 * The clean up profile that applies is the one of the project specific settings or else
 * the one of the workspace settings.
 * </p>
 */
public class CleanUpTool implements IMcpTool {

    /**
     * Must match the property name in INPUT_SCHEMA.
     */
    private static final String ARGUMENT_FILES = "files";

    private static final String DESCRIPTION =
        "Runs 'Source > Clean Up' of this RDi (Eclipse) on Java files and saves them. It uses" //$NON-NLS-1$
            + " the clean-up profile, that applies in RDi: the one of the project settings or" //$NON-NLS-1$
            + " else the one of the workspace, including the formatter. The files must belong to" //$NON-NLS-1$
            + " an open Java project of the RDi workspace (see workspace_info) and must not have" //$NON-NLS-1$
            + " unsaved changes in an RDi editor. Returns for each file, whether Clean Up changed" //$NON-NLS-1$
            + " it."; //$NON-NLS-1$

    private static final String INPUT_SCHEMA = "" //$NON-NLS-1$
        + "{" //$NON-NLS-1$
        + "\"type\":\"object\"" //$NON-NLS-1$
        + ",\"properties\":{" //$NON-NLS-1$
        + "\"files\":{" //$NON-NLS-1$
        + "\"type\":\"array\"" //$NON-NLS-1$
        + ",\"items\":{\"type\":\"string\"}" //$NON-NLS-1$
        + ",\"description\":\"Absolute paths of the .java files in the file system,"
        + " e.g. C:/workspaces/project/src/a/B.java\"" //$NON-NLS-1$
        + "}}" //$NON-NLS-1$
        + ",\"required\":[\"files\"]" //$NON-NLS-1$
        + "}"; //$NON-NLS-1$

    @Override
    public String getName() {
        return "clean_up";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public JsonObject getInputSchema() {
        // The schema text is parsed again on every call, so each caller gets its own JsonObject.
        return JsonTexts.parse(INPUT_SCHEMA).getAsJsonObject();
    }

    @Override
    public McpToolResult execute(JsonObject aArguments) throws CoreException {

        List<String> filePaths = ToolArguments.getStringList(aArguments, ARGUMENT_FILES);

        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

        // targets keeps every input path in order, failures included. units is a set, so a file
        // given twice is refactored once but reported twice, with both entries comparing against
        // the same content before clean-up.
        List<Target> targets = new ArrayList<>();
        Set<ICompilationUnit> units = new LinkedHashSet<>();

        for (String filePath : filePaths) {

            Target target = new Target(filePath);
            targets.add(target);

            // Per-file failures are stored on the target instead of thrown, so one bad path does
            // not stop the others. Exceptions from runCleanUp are not caught here and leave
            // execute.
            try {
                prepare(workspaceRoot, target);
                units.add(target.unit);
            } catch (IllegalArgumentException e) {
                target.error = e.getMessage();
            } catch (CoreException e) {
                target.error = e.getMessage();
            } catch (IOException e) {
                target.error = e.getMessage();
            }
        }

        List<String> messages = new ArrayList<>();

        // With no valid file the refactoring is skipped and messages stays empty, so the result
        // has no "messages" key.
        if (!units.isEmpty()) {
            messages = runCleanUp(units);
        }

        JsonArray resultsArray = new JsonArray();
        int wrongFileCount = 0;

        for (Target target : targets) {

            JsonObject resultObject = new JsonObject();
            resultObject.addProperty("file", target.path); //$NON-NLS-1$

            // An error entry holds only file and error. A good entry adds the project, the profile
            // described from the current settings, and whether the content changed.
            if (target.error != null) {
                resultObject.addProperty("error", target.error); //$NON-NLS-1$
                wrongFileCount++;
            } else {
                resultObject.addProperty("project", target.file.getProject().getName()); //$NON-NLS-1$
                resultObject.addProperty("profile", CleanUpProfiles.describe(target.file.getProject())); //$NON-NLS-1$
                // Reads the file again now, after the refactoring, and compares it with the saved
                // content.
                resultObject.addProperty("changed", isChanged(target)); //$NON-NLS-1$
            }

            resultsArray.add(resultObject);
        }

        JsonObject resultObject = new JsonObject();
        resultObject.addProperty("workspace", workspaceRoot.getLocation().toOSString()); //$NON-NLS-1$
        resultObject.add("results", resultsArray); //$NON-NLS-1$

        if (!messages.isEmpty()) {

            JsonArray messagesArray = new JsonArray();
            for (String message : messages) {
                messagesArray.add(new JsonPrimitive(message));
            }

            resultObject.add("messages", messagesArray); //$NON-NLS-1$
        }

        String text = JsonTexts.toText(resultObject);

        // One bad path turns the whole result into an error, even though the other files were
        // still cleaned up. Three paths with one missing file give an error result with two normal
        // entries.
        if (wrongFileCount > 0) {
            return McpToolResult.error(text);
        } else {
            return McpToolResult.success(text);
        }
    }

    /**
     * Checks that the file is a Java source of the RDi workspace and reads it contents before the
     * clean up.
     *
     * @param aWorkspaceRoot Root of the RDi workspace
     * @param aTarget File to prepare
     *
     * @throws IllegalArgumentException The file is no Java source or is not saved
     * @throws CoreException Reading the file failed
     * @throws IOException Reading the file failed
     */
    private static void prepare(IWorkspaceRoot aWorkspaceRoot, Target aTarget)
        throws CoreException, IOException {

        File localFile = new File(ToolArguments.toLocalPath(aTarget.path));

        // isFile is also false for a directory, which is therefore reported as not found.
        if (!localFile.isFile()) {
            throw new IllegalArgumentException("File not found."); //$NON-NLS-1$
        }

        // The canonical file resolves "." and ".." segments and symbolic links before the
        // workspace lookup by location.
        IFile file = findFile(aWorkspaceRoot, localFile.getCanonicalFile());
        if (file == null) {
            throw new IllegalArgumentException(
                "The file does not belong to an open project of the RDi workspace " //$NON-NLS-1$
                    + aWorkspaceRoot.getLocation().toOSString() + "."); //$NON-NLS-1$
        }

        // Bring the workspace in sync with the file system before the clean up
        file.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());

        // Anything other than an existing compilation unit, such as a file outside a source
        // folder, is rejected.
        IJavaElement element = JavaCore.create(file);
        if (!(element instanceof ICompilationUnit) || !element.exists()) {
            throw new IllegalArgumentException("The file is not a Java source file on the build path" //$NON-NLS-1$
                + " of project " + file.getProject().getName() + "."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        ITextFileBuffer fileBuffer = FileBuffers.getTextFileBufferManager()
            .getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);

        // A null buffer means no editor holds the file. A dirty buffer is rejected, since unsaved
        // editor text and the refactoring would both change the same file.
        if (fileBuffer != null && fileBuffer.isDirty()) {
            throw new IllegalArgumentException("The file has unsaved changes in an RDi editor."); //$NON-NLS-1$
        }

        // These are set only after every check has passed. A target with an error therefore has a
        // null file and unit, and execute reads file only when error is null.
        aTarget.file = file;
        aTarget.unit = (ICompilationUnit)element;
        // Read after the refresh, so the later comparison measures only what the clean-up changed.
        aTarget.before = readContents(file);
    }

    /** Searches the workspace file of a file system file */
    private static IFile findFile(IWorkspaceRoot aWorkspaceRoot, File aLocalFile) {

        // One location can map to several workspace files, for example in nested projects. The
        // first one in an open project is used, and files of closed projects are ignored.
        IFile[] files = aWorkspaceRoot.findFilesForLocationURI(aLocalFile.toURI());
        for (IFile file : files) {
            if (file.getProject().isOpen()) {
                return file;
            }
        }

        return null;
    }

    /**
     * Runs the clean up like the "Source > Clean Up" in RDi: Via a CleanUpRefactoring. The
     * clean up profile which applies in RDi is configured by
     * {@link CleanUpRefactoring#setUseOptionsFromProfile(boolean)}.
     *
     * @param aCompilationUnits Files to clean up
     *
     * @return Messages for the user, an empty list if there are no messages
     *
     * @throws CoreException The clean up failed
     */
    private static List<String> runCleanUp(Set<ICompilationUnit> aCompilationUnits)
        throws CoreException {

        CleanUpRefactoring refactoring = new CleanUpRefactoring();

        // Each unit is cleaned with the options of the profile that applies to its project, not
        // with options set here.
        refactoring.setUseOptionsFromProfile(true);

        for (ICompilationUnit compilationUnit : aCompilationUnits) {
            refactoring.addCompilationUnit(compilationUnit);
        }

        // Every registered clean-up is added; the profile options decide which of them actually
        // change code.
        for (ICleanUp cleanUp : JavaPlugin.getDefault().getCleanUpRegistry().createCleanUps()) {
            refactoring.addCleanUp(cleanUp);
        }

        // ALL_CONDITIONS checks both the initial and the final conditions before the change is
        // performed.
        PerformRefactoringOperation operation = new PerformRefactoringOperation(refactoring,
            CheckConditionsOperation.ALL_CONDITIONS);

        // Runs under the refactoring's scheduling rule. AVOID_UPDATE batches resource change
        // notifications until the whole operation ends.
        ResourcesPlugin.getWorkspace().run(operation, refactoring.getSchedulingRule(), IWorkspace.AVOID_UPDATE,
            new NullProgressMonitor());

        List<String> messages = new ArrayList<>();

        // Either status can be null, for example when checking stops early; addMessages skips a
        // null status.
        addMessages(messages, operation.getConditionStatus());
        addMessages(messages, operation.getValidationStatus());

        return messages;
    }

    /**
     * Adds the user relevant messages of a refactoring status. A fatal error aborts the clean up.
     *
     * @param aMessages Messages which were collected so far
     * @param aStatus Status of a refactoring, may be <code>null</code>
     *
     * @throws IllegalStateException The refactoring status contains a fatal error, the clean up
     *         failed
     */
    private static void addMessages(List<String> aMessages, RefactoringStatus aStatus) {

        if (aStatus == null) {
            return;
        }

        // A fatal status throws IllegalStateException, which leaves execute, so the caller gets no
        // per-file results at all.
        if (aStatus.hasFatalError()) {
            throw new IllegalStateException("Clean Up failed: " //$NON-NLS-1$
                + aStatus.getMessageMatchingSeverity(RefactoringStatus.FATAL));
        }

        for (RefactoringStatusEntry entry : aStatus.getEntries()) {
            // Only entries of severity WARNING or higher are kept; info entries are dropped.
            if (entry.getSeverity() >= RefactoringStatus.WARNING) {
                aMessages.add(entry.getMessage());
            }
        }
    }

    /** Checks, if the contents of a file changed by the clean up */
    private static boolean isChanged(Target aTarget) {
        // If reading after the clean-up fails, the file is reported as changed rather than as an
        // error.
        try {
            return !Arrays.equals(aTarget.before, readContents(aTarget.file));
        } catch (CoreException e) {
            return true;
        } catch (IOException e) {
            return true;
        }
    }

    /** Reads the contents of a file */
    private static byte[] readContents(IFile aFile) throws CoreException, IOException {

        // getContents(true) reads even when the resource is out of sync with the file system;
        // try-with-resources closes the stream on every path.
        try (InputStream in = aFile.getContents(true)) {

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Reads in 8 KB chunks until read returns -1, so a file of any length is read in full.
            byte[] buffer = new byte[8192];

            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            return out.toByteArray();
        }
    }

    /** A file to clean up */
    private static class Target {

        /**
         * The path exactly as the caller gave it, echoed back in the result.
         */
        private final String path;

        private IFile file;
        private ICompilationUnit unit;

        private byte[] before;
        private String error;

        public Target(String aPath) {
            path = aPath;
        }
    }
}
