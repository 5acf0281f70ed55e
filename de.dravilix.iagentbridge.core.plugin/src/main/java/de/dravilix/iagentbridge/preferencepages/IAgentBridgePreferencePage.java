/*
 * Builds the preference page that edits the server switch and port through field editors, and
 * shows the live connection state: the status, where the token comes from, and a client command
 * ready to copy. createFieldEditors builds both groups and ends with updateConnection. performOk,
 * startServer and renewToken each call updateConnection again, so the status, the enabled buttons
 * and the command text are refreshed. performOk compares the stored port before and after saving
 * to decide whether a running server must restart. The widget fields are set only in
 * createFieldEditors, so updateConnection must not run before it.
 */
package de.dravilix.iagentbridge.preferencepages;

import de.dravilix.iagentbridge.ClientCommands;
import de.dravilix.iagentbridge.IAgentBridgePlugin;
import de.dravilix.iagentbridge.Messages;
import de.dravilix.iagentbridge.ServerSettings;
import de.dravilix.iagentbridge.preferences.Preferences;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class IAgentBridgePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Column count of both groups and of the spanning rows. Each connection row is a label, a wide
     * middle control and a button; the command label spans all three columns, and the command text
     * spans two with the copy button beside it.
     */
    private static final int NUM_COLUMNS = 3;
    /**
     * Gives the wrapping multi-line command text a fixed preferred width, so a long command wraps
     * instead of widening the page.
     */
    private static final int COMMAND_WIDTH_HINT = 400;

    /**
     * Its color, not its text, carries the state, and setStatus sets that color.
     */
    private static final String STATUS_SYMBOL = "\u25CF"; // black circle

    /**
     * These widgets exist only after createFieldEditors has run; updateConnection and copyCommand
     * read them.
     */
    private Label statusSymbol;
    private Label statusLabel;
    private Button startButton;
    private Text tokenText;
    private Button newTokenButton;
    private Text commandText;

    public IAgentBridgePreferencePage() {
        super(FieldEditorPreferencePage.GRID);
        // Uses the same store that Preferences wraps, so values saved here are what
        // Preferences.getPort and isServerEnabled return.
        setPreferenceStore(Preferences.getInstance().getPreferenceStore());
        setDescription(Messages.Description_preference_page);
    }

    @Override
    public void init(IWorkbench aWorkbench) {
    }

    @Override
    protected void createFieldEditors() {

        // Read once, only to decide whether the port editor must be locked.
        ServerSettings serverSettings = IAgentBridgePlugin.getDefault().getServerSettings();

        /* Server */

        Group serverGroup = createGroup(getFieldEditorParent(), Messages.Label_Group_Server);

        BooleanFieldEditor enabledEditor = new BooleanFieldEditor(Preferences.SERVER_ENABLED, Messages.Label_Start_server,
            serverGroup);
        enabledEditor.getDescriptionControl(serverGroup).setToolTipText(Messages.Tooltip_Start_server);
        addField(enabledEditor);

        IntegerFieldEditor portEditor = new IntegerFieldEditor(Preferences.PORT, Messages.Label_Port_colon, serverGroup);
        // Same range as the check in Preferences.getPort. Any other entry makes the page invalid,
        // which startServer tests with isValid.
        portEditor.setValidRange(ServerSettings.MIN_PORT, ServerSettings.MAX_PORT);
        portEditor.getLabelControl(serverGroup).setToolTipText(Messages.Tooltip_Port);
        portEditor.getTextControl(serverGroup).setToolTipText(Messages.Tooltip_Port);
        addField(portEditor);

        // When a system property fixes the port, the editor is disabled. A label spanning the
        // whole row names the property and shows its trimmed value.
        if (serverSettings.isPortSetBySystemProperty()) {
            portEditor.setEnabled(false, serverGroup);
            Label portInfo = new Label(serverGroup, SWT.NONE);
            portInfo.setText(NLS.bind(Messages.Label_Port_set_by_system_property_A_B, ServerSettings.PROPERTY_PORT,
                System.getProperty(ServerSettings.PROPERTY_PORT).trim()));
            portInfo.setLayoutData(createSpanData(NUM_COLUMNS));
        }

        // The group gets its grid layout only after the field editors and the optional info label
        // have been added to it.
        serverGroup.setLayout(new GridLayout(NUM_COLUMNS, false));

        /* Connection */

        Group connectionGroup = createGroup(getFieldEditorParent(), Messages.Label_Group_Connection);
        connectionGroup.setLayout(new GridLayout(NUM_COLUMNS, false));

        new Label(connectionGroup, SWT.NONE).setText(Messages.Label_Status_colon);

        // A nested two-column composite with zero margins keeps the colored symbol and the status
        // text together in the middle column, flush with the rows below.
        Composite statusComposite = new Composite(connectionGroup, SWT.NONE);
        GridLayout statusLayout = new GridLayout(2, false);
        statusLayout.marginWidth = 0;
        statusLayout.marginHeight = 0;
        statusComposite.setLayout(statusLayout);
        statusComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        statusSymbol = new Label(statusComposite, SWT.NONE);
        statusSymbol.setText(STATUS_SYMBOL);

        statusLabel = new Label(statusComposite, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        startButton = new Button(connectionGroup, SWT.PUSH);
        startButton.setText(Messages.Label_Start);
        startButton.setToolTipText(Messages.Tooltip_Start);
        startButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        // Row one: status label, status composite, start button.
        startButton.addListener(SWT.Selection, aEvent -> startServer());

        new Label(connectionGroup, SWT.NONE).setText(Messages.Label_Token_colon);

        // Read-only: updateConnection fills it with either the token file path or a note that a
        // system property sets the token.
        tokenText = new Text(connectionGroup, SWT.BORDER | SWT.READ_ONLY);
        tokenText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Row two ends with this button; updateConnection disables it while the token comes from a
        // system property.
        newTokenButton = new Button(connectionGroup, SWT.PUSH);
        newTokenButton.setText(Messages.Label_New_token);
        newTokenButton.setToolTipText(Messages.Tooltip_New_token);
        newTokenButton.addListener(SWT.Selection, aEvent -> renewToken());

        Label commandLabel = new Label(connectionGroup, SWT.NONE);
        commandLabel.setText(Messages.Label_Command_for_Claude_Code_colon);
        commandLabel.setLayoutData(createSpanData(NUM_COLUMNS));

        commandText = new Text(connectionGroup, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        GridData commandLayoutData = createSpanData(2);
        commandLayoutData.widthHint = COMMAND_WIDTH_HINT;
        commandText.setLayoutData(commandLayoutData);
        commandText.setToolTipText(Messages.Tooltip_Command_for_Claude_Code);

        Button copyButton = new Button(connectionGroup, SWT.PUSH);
        copyButton.setText(Messages.Label_Copy);
        copyButton.setToolTipText(Messages.Tooltip_Copy);
        // TOP alignment keeps the button level with the first line of the multi-line command text.
        copyButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        copyButton.addListener(SWT.Selection, aEvent -> copyCommand());

        // Fills status, token and command for the state the server has when the page opens.
        updateConnection();
    }

    @Override
    public boolean performOk() {

        // Read before super.performOk stores the editor values, so the two reads can be compared.
        int portBefore = Preferences.getInstance().getPort();

        boolean result = super.performOk();

        IAgentBridgePlugin plugin = IAgentBridgePlugin.getDefault();

        // If the port was changed, restart a running server on the new one
        if (plugin.getServerUrl() != null && portBefore != Preferences.getInstance().getPort()) {
            plugin.restartServer();
        }

        // Refreshes the command text, which embeds the port while the server is stopped.
        updateConnection();

        return result;
    }

    /** Applies the port and starts the server right away */
    private void startServer() {

        // A port typed by the user may not be valid yet
        if (!isValid()) {
            // An out-of-range or non-numeric port makes the page invalid. Returning here keeps
            // such a value from being stored and used for the start.
            return;
        }

        // Stores the entered values first, so the server starts with the port shown on the page.
        performOk();

        IAgentBridgePlugin.getDefault().startServerNow();

        // Disables the start button and shows the new state, including an error if the start
        // failed.
        updateConnection();
    }

    private void renewToken() {

        boolean confirmed = MessageDialog.openQuestion(getShell(), Messages.Title_New_token,
            Messages.Question_New_token);
        // Nothing changes unless the user confirms.
        if (!confirmed) {
            return;
        }

        IAgentBridgePlugin plugin = IAgentBridgePlugin.getDefault();

        try {
            plugin.getServerSettings().renewToken();
        } catch (IOException e) {
            MessageDialog.openError(getShell(), Messages.Title_New_token,
                NLS.bind(Messages.Error_New_token_A, e.getMessage()));
            return;
        }

        // A running server must start using the new token
        if (plugin.getServerUrl() != null) {
            plugin.restartServer();
        }

        // Shows the token file and rebuilds the command, which refers to that file.
        updateConnection();
    }

    private void copyCommand() {
        // A Clipboard holds a native resource, so it is disposed in finally even if setContents
        // throws.
        Clipboard clipboard = new Clipboard(getShell().getDisplay());
        try {
            // Copies exactly what updateConnection last put into the command text.
            clipboard.setContents(new Object[] { commandText.getText() },
                new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }

    /**
     * Refreshes the status line, the start button, the token row and the command text from the
     * plugin's current state. The command is rebuilt last because it needs both the server URL and
     * the token file path.
     */
    private void updateConnection() {

        IAgentBridgePlugin plugin = IAgentBridgePlugin.getDefault();
        ServerSettings serverSettings = plugin.getServerSettings();

        String serverUrl = plugin.getServerUrl();

        // The start button is enabled only while no server is running.
        startButton.setEnabled(serverUrl == null);

        // Precedence is running, then error, then stopped. Only the error state also turns the
        // text red; the other states color just the symbol.
        if (serverUrl != null) {
            setStatus(SWT.COLOR_DARK_GREEN, SWT.COLOR_WIDGET_FOREGROUND, NLS.bind(Messages.Status_Running_on_A, serverUrl));
        } else if (plugin.getServerError() != null) {
            setStatus(SWT.COLOR_RED, SWT.COLOR_RED, NLS.bind(Messages.Status_Error_A, plugin.getServerError()));
        } else {
            setStatus(SWT.COLOR_DARK_GRAY, SWT.COLOR_WIDGET_FOREGROUND, Messages.Status_Stopped);
        }

        /* Token */

        String tokenFilePath = null;

        if (serverSettings.isTokenSetBySystemProperty()) {
            tokenText.setText(NLS.bind(Messages.Label_Token_set_by_system_property_A, ServerSettings.PROPERTY_TOKEN));
            newTokenButton.setEnabled(false);
        } else {
            tokenFilePath = serverSettings.getTokenFile().getPath();
            tokenText.setText(tokenFilePath);
            newTokenButton.setEnabled(true);
        }

        /* Command for Claude Code */

        if (serverUrl == null) {
            serverUrl = "http://127.0.0.1:" + getPortForCommand(serverSettings) + "/mcp"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        commandText.setText(
            ClientCommands.createClaudeCodeCommand(plugin.suggestServerName(), serverUrl, tokenFilePath));

        // The status text changes length between states, so the composite is laid out again with
        // cached sizes discarded.
        statusLabel.getParent().layout(true);
    }

    private void setStatus(int aSymbolColor, int aTextColor, String aText) {
        // System colors belong to the display and are never disposed here.
        statusSymbol.setForeground(statusSymbol.getDisplay().getSystemColor(aSymbolColor));
        statusLabel.setForeground(statusLabel.getDisplay().getSystemColor(aTextColor));
        statusLabel.setText(aText);
    }

    /**
     * If ServerSettings.getPort throws IllegalArgumentException, the plugin's default port is
     * used, so the command can still be shown.
     */
    private static String getPortForCommand(ServerSettings aServerSettings) {
        try {
            return String.valueOf(aServerSettings.getPort());
        } catch (IllegalArgumentException e) {
            return String.valueOf(IAgentBridgePlugin.getDefault().getDefaultPort());
        }
    }

    /**
     * The group fills the width and spans NUM_COLUMNS of the page parent. Callers set the group's
     * own layout.
     */
    private Group createGroup(Composite aParent, String aText) {
        Group group = new Group(aParent, SWT.NONE);
        group.setText(aText);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        layoutData.horizontalSpan = NUM_COLUMNS;
        group.setLayoutData(layoutData);
        return group;
    }

    private static GridData createSpanData(int aColumns) {
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = aColumns;
        return layoutData;
    }
}
