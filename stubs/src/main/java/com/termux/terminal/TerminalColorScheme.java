/*
 * Stand-in for Termux's TerminalColorScheme (terminal-emulator library, published on JitPack only, not on
 * Maven Central): 259 colours, the 256 indexed ones of xterm, then foreground (256), background (257) and
 * cursor (258).
 */
package com.termux.terminal;

public final class TerminalColorScheme {
    public static final int[] DEFAULT_COLORSCHEME = new int[259];

    static {
        int[] base = {0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff6495ed, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5,
                0xff7f7f7f, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff5c5cff, 0xffff00ff, 0xff00ffff, 0xffffffff};
        System.arraycopy(base, 0, DEFAULT_COLORSCHEME, 0, 16);
        int[] steps = {0x00, 0x5f, 0x87, 0xaf, 0xd7, 0xff};
        for (int i = 0; i < 216; i++) {
            DEFAULT_COLORSCHEME[16 + i] = 0xff000000 | steps[i / 36] << 16 | steps[i / 6 % 6] << 8 | steps[i % 6];
        }
        for (int i = 0; i < 24; i++) {
            int level = 8 + i * 10;
            DEFAULT_COLORSCHEME[232 + i] = 0xff000000 | level << 16 | level << 8 | level;
        }
        DEFAULT_COLORSCHEME[256] = 0xffffffff;
        DEFAULT_COLORSCHEME[257] = 0xff000000;
        DEFAULT_COLORSCHEME[258] = 0xffffffff;
    }

    public final int[] mDefaultColors = DEFAULT_COLORSCHEME.clone();
}
