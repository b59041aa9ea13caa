/*
 * Maps each PromptLocale ordinal to a fixed case number: 1 for ZH_CN and 2 for EN_US. Every other
 * constant keeps 0.
 */
package cn.com.cyvera.bot.agent;

import cn.com.cyvera.baselib.i18n.PromptLocale;

public abstract class AgentSystemPrompt$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[PromptLocale.values().length];
        // A constant absent at run time raises NoSuchFieldError, which is swallowed so its slot
        // simply stays 0.
        try {
            mapping[PromptLocale.ZH_CN.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[PromptLocale.EN_US.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
