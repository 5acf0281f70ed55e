/*
 * ToolCollection leaves out tools that do not describe themselves completely or whose name is
 * taken, records why, and keeps the others.
 */
package de.dravilix.iagentbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Adds one valid tool and then nine rejected ones, each tagged with a plug-in id, and checks that
 * add returns false for each rejection and records one error for it.
 */
class ToolCollectionTest {

	private static final String SCHEMA = "{\"type\":\"object\"}";

	@Test
	void invalidAndDuplicateToolsAreLeftOutWithTheReason() {
		ToolCollection tools = new ToolCollection();
		// The first tool keeps its name; a later tool with the same name is rejected even though
		// its description differs.
		assertTrue(tools.add(new TestTool("a-1_B", "first", SCHEMA), "p1"));

		assertFalse(tools.add(new TestTool("a-1_B", "second", SCHEMA), "p2"));
		// A name must have 1 to 64 letters, digits, '_' or '-', so a space, 65 characters or null
		// fail. A blank description, a missing schema, a type other than "object" and a non-string
		// type fail as well.
		assertFalse(tools.add(new TestTool("clean up", "d", SCHEMA), "p3"));
		assertFalse(tools.add(new TestTool("x".repeat(65), "d", SCHEMA), "p3"));
		assertFalse(tools.add(new TestTool(null, "d", SCHEMA), "p3"));
		assertFalse(tools.add(new TestTool("b", " ", SCHEMA), "p3"));
		assertFalse(tools.add(new TestTool("b", "d", null), "p3"));
		assertFalse(tools.add(new TestTool("b", "d", "{\"type\":\"array\"}"), "p3"));
		assertFalse(tools.add(new TestTool("b", "d", "{\"type\":{}}"), "p3"));
		// An exception thrown while the tool describes itself is caught inside add and kept as the
		// error's cause.
		assertFalse(tools.add(new TestTool("b", "d", "{\"type\":\"object\"}") {
			@Override
			public String getDescription() {
				throw new NullPointerException();
			}
		}, "p4"));
		assertTrue(tools.add(new TestTool("b", "d", SCHEMA), "p3"));

		// Names keep the order in which the tools were added, and errors the order of rejection,
		// so index 0 is the duplicate and index 8 the throwing tool.
		assertEquals(List.of("a-1_B", "b"), tools.getNames());
		List<ToolCollection.ToolError> errors = tools.getErrors();
		assertEquals(9, errors.size());
		assertEquals("Tool 'a-1_B' of plug-in p2 is left out, because plug-in p1 already contributes a tool of that name.",
				errors.get(0).getMessage());
		assertEquals("A tool of plug-in p3 is left out: the name 'clean up' is invalid. A name consists of 1 to 64 letters,"
				+ " digits, '_' and '-'.", errors.get(1).getMessage());
		assertTrue(errors.get(8).getMessage().endsWith("of plug-in p4 is left out, because it failed to describe itself."));
		assertTrue(errors.get(8).getCause() instanceof NullPointerException);
	}
}
