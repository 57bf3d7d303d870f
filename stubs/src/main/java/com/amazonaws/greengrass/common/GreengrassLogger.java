// Stand-in for the host runtime's logger (com.amazonaws.greengrass.common), which hands log lines
// to the host. Here each line goes to standard output.
package com.amazonaws.greengrass.common;

/**
 * Writes log lines to standard output as "[LEVEL] text".
 */
public class GreengrassLogger {
    /**
     * Writes one line at the given level. Blanks and line breaks around the text are dropped, so
     * a text that ends with a line break still gives one line.
     *
     * @param level the level of the line
     * @param line  the text of the line
     */
    public void log(LogLevel level, String line) {
        System.out.println("[" + level + "] " + line.strip());
    }
}
