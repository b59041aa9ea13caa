/*
 * Converts a dp value to pixels using the app's display density.
 */
package cn.com.cyvera.baselib.util;

import cn.com.cyvera.bot.App;

public abstract class UiUtilKt {
    public static final int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds to nearest, so 3 dp at density 2.75 gives 8.75,
        // which becomes 8.
        return (int) ((dp * App.getInstance().getResources().getDisplayMetrics().density) + 0.5f);
    }
}
