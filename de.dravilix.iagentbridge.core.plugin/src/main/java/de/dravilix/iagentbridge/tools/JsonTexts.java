/*
 * Shared JSON text helpers for the tools. The single Gson instance pretty-prints and does not
 * escape HTML, so characters such as < and & appear literally in results; parse turns schema text
 * into a tree.
 */
package de.dravilix.iagentbridge.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

final class JsonTexts {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private JsonTexts() {
    }

    /** Creates the pretty printed text of a JSON element */
    static String toText(JsonElement aElement) {
        return GSON.toJson(aElement);
    }

    /** Parses a JSON text */
    static JsonElement parse(String aJson) {
        // Malformed text makes Gson throw instead of returning a partial tree.
        return new JsonParser().parse(aJson);
    }
}
