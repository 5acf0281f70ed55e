/*
 * The tools of the server that the workbench started, called over HTTP on a Java project that the
 * test creates: workspace_info, clean_up with its error paths, and tools contributed through the
 * extension registry.
 */
package de.dravilix.iagentbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creates real Java projects in the test workspace and calls the running server's tools over HTTP,
 * checking both the JSON they return and the files on disk. The projects are not deleted, so each
 * test uses its own project names.
 */
class ToolsTest {

	/**
	 * A class in package a whose only import is unused, so a clean-up that removes unused imports
	 * has exactly one change to make; %s is the class name.
	 */
	private static final String UNUSED_IMPORT = "package a;\n\nimport java.util.List;\n\npublic class %s {\n}\n";

	@TempDir
	Path outside;

	/**
	 * Sets the Java nature and a classpath of src plus the JRE container, with output to bin, so
	 * files under src/a are sources on the build path and files elsewhere in the project are not.
	 */
	private static IProject createJavaProject(String aName) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(aName);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		project.getFolder("src").create(true, true, null);
		project.getFolder("src/a").create(true, true, null);
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaCore.newContainerEntry(IPath.fromOSString("org.eclipse.jdt.launching.JRE_CONTAINER")) }, project.getFullPath().append("bin"), null);
		return project;
	}

	private static IFile createFile(IProject aProject, String aPath, String aContents) throws Exception {
		IFile file = aProject.getFile(aPath);
		file.create(new ByteArrayInputStream(aContents.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	private static String path(IFile aFile) {
		// The tools take absolute file system paths, so the test sends the file's location in OS
		// format rather than its workspace path.
		return aFile.getLocation().toOSString();
	}

	private static JsonObject resultText(JsonObject aResult) {
		// A tool returns its JSON as the text of the single content item, so that text is parsed a
		// second time here.
		return JsonParser.parseString(Mcp.text(aResult)).getAsJsonObject();
	}

	@Test
	void workspaceInfoDescribesTheWorkspaceAndItsJavaProjects() throws Exception {
		IProject project = createJavaProject("Info");

		JsonObject result = Mcp.callTool("workspace_info", "{}");

		assertFalse(result.get("isError").getAsBoolean());
		JsonObject info = resultText(result);
		// workspace_info must give the workspace location, the server URL, a Java version that
		// starts with this JVM's, and an entry per Java project; the project entry is checked with
		// contains because other tests' projects are listed too.
		assertEquals(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), info.get("workspace").getAsString());
		assertEquals(Mcp.awaitServer(), info.get("serverUrl").getAsString());
		assertTrue(info.get("java").getAsString().startsWith(System.getProperty("java.version")));
		JsonObject expected = new JsonObject();
		expected.addProperty("name", "Info");
		expected.addProperty("location", project.getLocation().toOSString());
		// A project with no clean-up settings of its own reports the built-in default profile.
		expected.addProperty("cleanUpProfile", "Eclipse [built-in] (default)");
		assertTrue(info.getAsJsonArray("javaProjects").contains(expected), info.toString());
	}

	@Test
	void cleanUpRemovesAnUnusedImportAndNamesTheProfileThatApplies() throws Exception {
		IFile builtIn = createFile(createJavaProject("BuiltIn"), "src/a/B.java", String.format(UNUSED_IMPORT, "B"));
		IProject team = createJavaProject("Team");
		// as JDT stores a profile of the project settings
		IEclipsePreferences teamSettings = new ProjectScope(team).getNode("org.eclipse.jdt.ui");
		// The stored profile name "_Team" is reported as "Team (project settings)".
		teamSettings.put("cleanup_profile", "_Team");
		teamSettings.put("cleanup_settings_version", "2");
		teamSettings.put("cleanup.remove_unused_imports", "true");
		IFile teamFile = createFile(team, "src/a/C.java", String.format(UNUSED_IMPORT, "C"));

		// Both files go in one call, and the results come back in the order the files were given.
		JsonObject result = Mcp.callTool("clean_up", "{\"files\":[\"" + path(builtIn) + "\",\"" + path(teamFile) + "\"]}");

		assertFalse(result.get("isError").getAsBoolean(), Mcp.text(result));
		JsonArray results = resultText(result).getAsJsonArray("results");
		JsonObject first = results.get(0).getAsJsonObject();
		assertEquals("BuiltIn", first.get("project").getAsString());
		assertEquals("Eclipse [built-in] (default)", first.get("profile").getAsString());
		assertTrue(first.get("changed").getAsBoolean());
		// The built-in profile removed both the import and its blank line, which leaves the file
		// on disk exactly as shown.
		assertEquals("package a;\n\npublic class B {\n}\n", Files.readString(builtIn.getLocation().toFile().toPath()));
		assertEquals("Team (project settings)", results.get(1).getAsJsonObject().get("profile").getAsString());
		assertTrue(results.get(1).getAsJsonObject().get("changed").getAsBoolean());
	}

	@Test
	void cleanUpReportsEachWrongFileAndStillCleansTheOthers() throws Exception {
		IProject project = createJavaProject("Errors");
		IFile good = createFile(project, "src/a/D.java", String.format(UNUSED_IMPORT, "D"));
		// Each file tests one failure: a path that does not exist, a file outside every project, a
		// Java file outside src, and a file with unsaved edits. The good file comes last to show
		// that earlier failures do not stop it.
		IFile notOnBuildPath = createFile(project, "E.java", "public class E {\n}\n");
		IFile unsaved = createFile(project, "src/a/F.java", String.format(UNUSED_IMPORT, "F"));
		Path foreign = Files.writeString(outside.resolve("G.java"), "public class G {\n}\n");

		ITextFileBufferManager buffers = FileBuffers.getTextFileBufferManager();
		// Editing the document of a connected text file buffer without saving leaves the file with
		// unsaved changes, as an open editor would; the disconnect in finally releases the buffer
		// without saving it.
		buffers.connect(unsaved.getFullPath(), LocationKind.IFILE, null);
		try {
			buffers.getTextFileBuffer(unsaved.getFullPath(), LocationKind.IFILE).getDocument().replace(0, 0, "// edited\n");

			JsonObject result = Mcp.callTool("clean_up", "{\"files\":[\"" + outside.resolve("missing.java") + "\",\""
					+ foreign + "\",\"" + path(notOnBuildPath) + "\",\"" + path(unsaved) + "\",\"" + path(good) + "\"]}");

			// A single failed file is enough to set isError, yet the results still hold one entry
			// per file, each with either an error or changed.
			assertTrue(result.get("isError").getAsBoolean());
			List<String> outcomes = new ArrayList<>();
			for (JsonElement each : resultText(result).getAsJsonArray("results")) {
				JsonObject entry = each.getAsJsonObject();
				// Entries with an error keep its message, and the others become "changed true" or
				// "changed false".
				outcomes.add(entry.has("error") ? entry.get("error").getAsString() : "changed " + entry.get("changed"));
			}
			assertEquals("File not found.", outcomes.get(0));
			assertTrue(outcomes.get(1).startsWith("The file does not belong to an open project"), outcomes.get(1));
			assertEquals("The file is not a Java source file on the build path of project Errors.", outcomes.get(2));
			assertEquals("The file has unsaved changes in an RDi editor.", outcomes.get(3));
			assertEquals("changed true", outcomes.get(4));
		} finally {
			buffers.disconnect(unsaved.getFullPath(), LocationKind.IFILE, null);
		}
	}

	@Test
	void contributedToolIsServedAndAWrongOneIsLeftOutAndLogged() throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// The contribution declares TestTool, a class that does not implement IMcpTool, a class
		// that cannot be loaded, and TestTool again, which repeats the name test_echo.
		String contribution = "<plugin><extension point=\"" + ContributedTools.EXTENSION_POINT_ID + "\">"
				+ "<tool class=\"" + TestTool.class.getName() + "\"/><tool class=\"java.lang.Object\"/>"
				+ "<tool class=\"a.Missing\"/><tool class=\"" + TestTool.class.getName() + "\"/></extension></plugin>";
		List<String> log = new ArrayList<>();
		// Log messages are collected so the reasons for left-out tools can be asserted; the
		// listener is removed in finally.
		ILogListener listener = (aStatus, aPlugin) -> log.add(aStatus.getMessage());
		Platform.addLogListener(listener);
		try {
			// The contribution is added at run time with this plug-in as contributor, and the
			// server is restarted so it collects its tools again, including the new ones.
			assertTrue(registry.addContribution(new ByteArrayInputStream(contribution.getBytes(StandardCharsets.UTF_8)),
					ContributorFactoryOSGi.createContributor(Platform.getBundle(IAgentBridgePlugin.PLUGIN_ID)), false,
					null, null, null));
			Mcp.awaitServer();
			IAgentBridgePlugin.getDefault().restartServer();

			// The first TestTool is served; the second is logged as a duplicate of a tool that the
			// same plug-in already contributes.
			assertTrue(Mcp.request("tools/list", "{}").toString().contains("\"name\":\"test_echo\""));
			assertEquals("{\"x\":1}", Mcp.text(Mcp.callTool("test_echo", "{\"x\":1}")));
			String subject = " of plug-in " + IAgentBridgePlugin.PLUGIN_ID + " is left out, because ";
			assertTrue(log.contains("Tool java.lang.Object" + subject + "it does not implement de.dravilix.iagentbridge.mcp.IMcpTool."), log.toString());
			assertTrue(log.contains("Tool a.Missing" + subject + "it could not be created."), log.toString());
			assertTrue(log.contains("Tool 'test_echo'" + subject.replace(" is left out, because ", " is left out, because plug-in ")
					+ IAgentBridgePlugin.PLUGIN_ID + " already contributes a tool of that name."), log.toString());
			// The restart also logs a line that starts with "iAgentBridge server listening".
			assertTrue(log.stream().anyMatch(each -> each.startsWith("iAgentBridge server listening")), log.toString());
		} finally {
			Platform.removeLogListener(listener);
			// Removes every extension of the point and restarts the server, so later tests see it
			// without the test tool.
			for (IExtension extension : registry.getExtensionPoint(ContributedTools.EXTENSION_POINT_ID).getExtensions()) {
				registry.removeExtension(extension, null);
			}
			IAgentBridgePlugin.getDefault().restartServer();
		}
	}
}
