/*
 * Static helpers that tools use to read their arguments: getStringList accepts a single string or
 * an array of strings, and toLocalPath turns MSYS-style absolute paths into drive paths when
 * running on Windows. Both throw plain exceptions, so a failure reaches the dispatcher as an error
 * result.
 */
package de.dravilix.iagentbridge.mcp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers for the arguments of MCP tools.
 */
public final class ToolArguments {

  /**
   * Group 1 is a single drive letter and group 2 the remainder starting with a slash; "/cd/x"
   * fails to match because the second character must be a slash or the end.
   */
  private static final Pattern MSYS_PATH = Pattern.compile("/([a-zA-Z])(/.*)?"); //$NON-NLS-1$

  private ToolArguments() {
  }

  /**
   * Returns a non-empty list of strings from an argument which may be given as a single string
   * or as an array of strings.
   *
   * @param anArguments the arguments of the call, never {@code null}.
   * @param aName the name of the argument.
   * @return the list of strings.
   * @throws IllegalArgumentException if the argument is missing or is neither a string nor an
   *         array of strings, or if it is empty.
   */
  public static List<String> getStringList(JsonObject anArguments, String aName) {

    JsonElement element = anArguments.get(aName);
    // An explicit JSON null is reported as missing, the same as an absent member.
    if (element == null || element.isJsonNull()) {
      throw new IllegalArgumentException("Argument '" + aName + "' is missing."); //$NON-NLS-1$ //$NON-NLS-2$
    }

    List<String> strings = new ArrayList<>();
    // "a" gives ["a"] and ["a","b"] gives both; empty strings are kept, while [1] or a number are
    // rejected.
    if (isString(element)) {
      strings.add(element.getAsString());
    } else if (element.isJsonArray()) {
      for (JsonElement each : element.getAsJsonArray()) {
        if (!isString(each)) {
          throw new IllegalArgumentException("Argument '" + aName + "' must contain strings only."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        strings.add(each.getAsString());
      }
    } else {
      throw new IllegalArgumentException("Argument '" + aName + "' must be an array of strings."); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Only an empty array can reach this point, since a single string always adds one entry.
    if (strings.isEmpty()) {
      throw new IllegalArgumentException("Argument '" + aName + "' must not be empty."); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return strings;
  }

  /**
   * Translates an absolute MSYS-style path, e.g. {@code /c/users/someone}, to a Windows path,
   * e.g. {@code C:/users/someone}.
   * <p>
   * Translation only applies on Windows; on other platforms the path is returned trimmed.
   * </p>
   *
   * @param aPath the path to translate.
   * @return the path to access the file with.
   */
  public static String toLocalPath(String aPath) {

    // aPath must not be null; trim then throws NullPointerException.
    String path = aPath.trim();

    // Only on Windows are MSYS-style paths translated.
    if (File.separatorChar != '\\') {
      return path;
    }
    Matcher matcher = MSYS_PATH.matcher(path);
    if (!matcher.matches()) {
      return path;
    }

    String rest = matcher.group(2);
    // "/c/users" gives "C:/users" and "/d" gives "D:/", so a bare drive still ends in a slash.
    return matcher.group(1).toUpperCase(Locale.ENGLISH) + ':' + (rest == null ? "/" : rest); //$NON-NLS-1$
  }

  private static boolean isString(JsonElement anElement) {
    return anElement.isJsonPrimitive() && anElement.getAsJsonPrimitive().isString();
  }
}
