/*
 * Companion holder with only a no-argument constructor and no state.
 */
package cn.com.cyvera.baselib.i18n;

public final class PromptLocale$Companion {
    public PromptLocale$Companion() {
    }
}
