/*
 * Stand-in for Termux's TerminalColors (terminal-emulator library, published on JitPack only, not on Maven
 * Central): the shared colour scheme and the parser of colour specifications.
 */
package com.termux.terminal;

public final class TerminalColors {
    public static final TerminalColorScheme COLOR_SCHEME = new TerminalColorScheme();

    /** Parses "#rgb", "#rrggbb", "#rrrgggbbb", "#rrrrggggbbbb" or "rgb:r/g/b" into an opaque colour; 0 when invalid. */
    public static int parse(String c) {
        try {
            int skip;
            if (c.startsWith("#")) skip = 1;
            else if (c.startsWith("rgb:")) skip = 4;
            else return 0;
            int charsForColors = c.length() - skip - (skip == 4 ? 2 : 0);
            if (charsForColors % 3 != 0 || charsForColors == 0 || charsForColors > 12) return 0;
            int perColor = charsForColors / 3;
            double max = Math.pow(16, perColor) - 1;
            int[] rgb = new int[3];
            int at = skip;
            for (int i = 0; i < 3; i++) {
                rgb[i] = (int) (Integer.parseInt(c.substring(at, at + perColor), 16) * 255 / max);
                at += perColor + (skip == 4 ? 1 : 0);
            }
            return 0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return 0;
        }
    }
}
