/*
 * The suggested client entry name and the registration command for Claude Code.
 */
package de.dravilix.iagentbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Tests the two pure helpers of ClientCommands with fixed inputs, so no running workbench or
 * server is needed.
 */
class ClientCommandsTest {

	@Test
	void serverNameFollowsTheVersionInItsRange() {
		// Version 9.1 gives "rdi091" and 12.3 gives "rdi123", so the major takes two digits and
		// the minor one; a major of 100 or a minor of 10 falls back to SERVER_NAME.
		assertEquals("rdi091", ClientCommands.suggestServerName(9, 1));
		assertEquals("rdi123", ClientCommands.suggestServerName(12, 3));
		assertEquals(IAgentBridgePlugin.SERVER_NAME, ClientCommands.suggestServerName(100, 1));
		assertEquals(IAgentBridgePlugin.SERVER_NAME, ClientCommands.suggestServerName(9, 10));
	}

	@Test
	void commandReadsTheTokenFileOrShowsAPlaceholder() {
		// The token path sits in single quotes, so the apostrophe in "it's" is doubled to "it''s";
		// a null path puts the literal <token> in the header instead.
		assertEquals("claude mcp add --scope user --transport http rdi091 http://127.0.0.1:39091/mcp"
				+ " --header \"Authorization: Bearer $(Get-Content 'C:/it''s/token')\"",
				ClientCommands.createClaudeCodeCommand("rdi091", "http://127.0.0.1:39091/mcp", "C:/it's/token"));
		assertEquals("claude mcp add --scope user --transport http a http://u --header \"Authorization: Bearer <token>\"",
				ClientCommands.createClaudeCodeCommand("a", "http://u", null));
	}
}
