/*
 * Holds the UI and error texts of the plug-in as public static fields. NLS fills these fields from
 * the properties bundle named by BUNDLE_NAME when the class is first loaded.
 */
package de.dravilix.iagentbridge;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Resolved as a properties resource. NLS assigns values by field name, so each field below
	 * needs a matching key there.
	 */
	private static final String BUNDLE_NAME = "de.dravilix.iagentbridge.messages"; //$NON-NLS-1$

	public static String Description_preference_page;
	public static String Label_Group_Server;
	public static String Label_Start_server;
	public static String Tooltip_Start_server;
	public static String Label_Port_colon;
	public static String Tooltip_Port;
	/**
	 * A suffix _A or _A_B marks a text with one or two arguments for NLS.bind, as
	 * Error_Port_in_use_A takes the port.
	 */
	public static String Label_Port_set_by_system_property_A_B;
	public static String Label_Group_Connection;
	public static String Label_Status_colon;
	public static String Status_Running_on_A;
	public static String Status_Stopped;
	public static String Status_Error_A;
	public static String Error_Port_in_use_A;
	public static String Label_Start;
	public static String Tooltip_Start;
	public static String Label_Token_colon;
	public static String Label_Token_set_by_system_property_A;
	public static String Label_New_token;
	public static String Tooltip_New_token;
	public static String Title_New_token;
	public static String Question_New_token;
	public static String Error_New_token_A;
	public static String Label_Command_for_Claude_Code_colon;
	public static String Tooltip_Command_for_Claude_Code;
	public static String Label_Copy;
	public static String Tooltip_Copy;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
