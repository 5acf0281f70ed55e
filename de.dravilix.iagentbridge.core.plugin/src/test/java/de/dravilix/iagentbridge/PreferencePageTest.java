/*
 * The preference page, opened in a preference dialog of the running workbench and used through
 * its controls as a user does.
 */
package de.dravilix.iagentbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dravilix.iagentbridge.preferences.Preferences;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/**
 * Opens the plug-in's preference page in a real dialog and operates its SWT controls. Widgets may
 * only be touched on the UI thread, so every step that touches them runs inside ui(...). Waiting
 * for the server and the HTTP checks run on the test thread.
 */
class PreferencePageTest {

	private static final String PAGE_ID = "de.dravilix.iagentbridge.preferencePage";

	private final Display display = PlatformUI.getWorkbench().getDisplay();

	/** Runs the code on the UI thread and returns its result; an assertion error is passed on. */
	private <T> T ui(Callable<T> aCode) throws Exception {
		// The list carries either the value or the Throwable out of the runnable; syncExec returns
		// only after the runnable has run, so element 0 is set when it is read.
		List<Object> result = new ArrayList<>();
		display.syncExec(() -> {
			try {
				result.add(aCode.call());
			} catch (Throwable e) {
				result.add(e);
			}
		});
		// Rethrowing on the test thread makes an assertion that failed on the UI thread fail the
		// test.
		if (result.get(0) instanceof Throwable) {
			throw new Exception((Throwable)result.get(0));
		}
		@SuppressWarnings("unchecked")
		T value = (T)result.get(0);
		return value;
	}

	private static PreferenceDialog open() {
		// Naming the page as the only displayed id limits the dialog to this page; with blocking
		// off, open returns at once so the caller can operate the controls.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, PAGE_ID, new String[] { PAGE_ID }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Collects every control below the parent depth first, each parent before its children; find
	 * returns the first match in that order.
	 */
	private static List<Control> controls(Composite aParent) {
		List<Control> controls = new ArrayList<>();
		for (Control child : aParent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite) {
				controls.addAll(controls((Composite)child));
			}
		}
		return controls;
	}

	/**
	 * Throwing here makes every find, and so label and press, an assertion that such a control
	 * exists.
	 */
	private static <T extends Control> T find(Shell aShell, Class<T> aType, Predicate<T> aCondition) {
		for (Control control : controls(aShell)) {
			if (aType.isInstance(control) && aCondition.test(aType.cast(control))) {
				return aType.cast(control);
			}
		}
		throw new AssertionError("No " + aType.getSimpleName() + " found");
	}

	private static Label label(Shell aShell, String aText) {
		return find(aShell, Label.class, label -> label.getText().equals(aText));
	}

	private static void press(Shell aShell, String aLabel) {
		// Mnemonic ampersands are stripped so that "&Copy" matches "Copy"; sending the Selection
		// event runs the button's listeners without a real click.
		find(aShell, Button.class, button -> button.getText().replace("&", "").equals(aLabel)).notifyListeners(SWT.Selection, null);
	}

	private static Text portField(Shell aShell) {
		// The port field is found by its text equalling the stored port, so this works only while
		// the field still shows that value.
		return find(aShell, Text.class, text -> text.getText().equals(String.valueOf(Preferences.getInstance().getPort())));
	}

	@Test
	void pageShowsTheRunningServerAndOkWithAChangedPortMovesIt() throws Exception {
		// A Messages string that starts with "NLS missing message" marks a key that has no text in
		// the message bundle.
		for (Field field : Messages.class.getFields()) {
			assertFalse(((String)field.get(null)).startsWith("NLS missing message"), field.getName());
		}
		IAgentBridgePlugin plugin = IAgentBridgePlugin.getDefault();
		String url = Mcp.awaitServer();
		int oldPort = URI.create(url).getPort();
		// While the system property is set, it fixes the port and disables the field, so it is
		// removed for this test and set again in finally.
		String propertyPort = System.clearProperty(ServerSettings.PROPERTY_PORT);
		try {
			ui(() -> {
				PreferenceDialog dialog = open();
				Shell shell = dialog.getShell();
				label(shell, "Running on " + url);
				// The command field must show exactly what ClientCommands builds from the
				// suggested name, the URL and the token file path, and Copy must put that text on
				// the clipboard.
				Text command = find(shell, Text.class, text -> text.getText().startsWith("claude mcp add"));
				assertEquals(ClientCommands.createClaudeCodeCommand(plugin.suggestServerName(), url,
						plugin.getServerSettings().getTokenFile().getPath()), command.getText());
				press(shell, "Copy");
				Clipboard clipboard = new Clipboard(display);
				assertEquals(command.getText(), clipboard.getContents(TextTransfer.getInstance()));
				clipboard.dispose();

				Text port = portField(shell);
				// "0" and "abc" must leave the page invalid and oldPort + 1 must make it valid;
				// the KeyUp event is sent as typing would send it, so the page can check the new
				// text.
				for (String value : new String[] { "0", "abc", String.valueOf(oldPort + 1) }) {
					port.setText(value);
					port.notifyListeners(SWT.KeyUp, new Event());
					assertEquals(value.equals(String.valueOf(oldPort + 1)), ((PreferencePage)dialog.getSelectedPage()).isValid(), value);
				}
				// Applying the new port moves the server: its URL then uses oldPort + 1, a ping
				// there gets 200, and binding a socket on oldPort shows that the old port was
				// released.
				press(shell, "Apply and Close");
				return null;
			});
			String movedUrl = "http://127.0.0.1:" + (oldPort + 1) + "/mcp";
			assertEquals(movedUrl, plugin.getServerUrl());
			assertEquals(200, Mcp.post(movedUrl, Mcp.PING).statusCode());
			new ServerSocket(oldPort, 0, InetAddress.getLoopbackAddress()).close();
		} finally {
			// Resets the port preference to its default and restarts the server, so later tests
			// find it on the port given by the property.
			System.setProperty(ServerSettings.PROPERTY_PORT, propertyPort);
			Preferences.getInstance().getPreferenceStore().setToDefault(Preferences.PORT);
			plugin.restartServer();
		}
	}

	/**
	 * With the server stopped and its port held by another socket, the page must show the port
	 * from the property with a disabled field and "Stopped". Start must then show the in-use
	 * error, and once the socket is closed a second Start brings the server back on the same URL.
	 */
	@Test
	void lockedPortAndStartOfAStoppedServerShowStoppedErrorAndRunning() throws Exception {
		IAgentBridgePlugin plugin = IAgentBridgePlugin.getDefault();
		String url = Mcp.awaitServer();
		int port = URI.create(url).getPort();
		plugin.stopServer();
		// The dialog is opened before the socket is bound and stays open across both UI steps.
		PreferenceDialog dialog = ui(PreferencePageTest::open);
		try (ServerSocket blocker = new ServerSocket(port, 0, InetAddress.getLoopbackAddress())) {
			ui(() -> {
				Shell shell = dialog.getShell();
				label(shell, "The port is set by the system property iagentbridge.port: " + port);
				assertFalse(portField(shell).isEnabled());
				label(shell, "Stopped");
				press(shell, "Start");
				return label(shell, "Error: Port " + port + " is in use.");
			});
		}
		ui(() -> {
			press(dialog.getShell(), "Start");
			label(dialog.getShell(), "Running on " + url);
			return dialog.close();
		});
		assertEquals(200, Mcp.post(url, Mcp.PING).statusCode());
	}

	/** Presses a button of the question that the page asks, and waits until the page is done. */
	private void answer(String aLabel) throws Exception {
		// Polls up to 100 times 50 ms for the question titled Title_New_token to become the active
		// shell, because the press that opens it was queued with asyncExec and may not have run
		// yet.
		for (int i = 0; i < 100 && !ui(() -> display.getActiveShell().getText()).equals(Messages.Title_New_token); i++) {
			Thread.sleep(50);
		}
		ui(() -> {
			press(display.getActiveShell(), aLabel);
			return null;
		});
		// An empty syncExec returns only after the UI thread has handled what was queued before
		// it, so the work the answer started is done before the token file is read.
		ui(() -> null);
	}

	@Test
	void newTokenAsksThenRenewsTheTokenFileAndRestartsTheServer() throws Exception {
		String url = Mcp.awaitServer();
		String oldToken = Mcp.tokenFromFile();
		PreferenceDialog dialog = ui(PreferencePageTest::open);
		try {
			// The press goes through asyncExec because the question it opens does not return until
			// it is answered, and a syncExec press would wait for it forever.
			display.asyncExec(() -> press(dialog.getShell(), "New Token"));
			// "No" must leave the token file as it was; "Yes" must write a new token and restart
			// the server, after which the new token gets 200 and the old one 401.
			answer("No");
			assertEquals(oldToken, Mcp.tokenFromFile());

			display.asyncExec(() -> press(dialog.getShell(), "New Token"));
			answer("Yes");
			assertNotEquals(oldToken, Mcp.tokenFromFile());
			assertEquals(200, Mcp.post(url, Mcp.PING).statusCode());
			assertEquals(401, Mcp.post(url, Mcp.PING, "Authorization", "Bearer " + oldToken).statusCode());
		} finally {
			ui(dialog::close);
		}
	}
}
