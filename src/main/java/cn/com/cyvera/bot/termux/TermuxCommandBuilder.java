package cn.com.cyvera.bot.termux;

import kotlin.text.StringsKt;

public abstract class TermuxCommandBuilder {
    public static String quoteForShell$OmnibotApp_app_productionStandardRelease(String value) {
        // Wraps the value in single quotes and turns each embedded ' into '"'"'. For example, it's
        // becomes 'it'"'"'s'.
        return "'" + StringsKt.replace(false, value, "'", "'\"'\"'") + "'";
    }
}
