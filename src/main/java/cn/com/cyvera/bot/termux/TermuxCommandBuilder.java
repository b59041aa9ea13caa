/*
 * Wraps a value in single quotes for a POSIX shell, rewriting each embedded single quote as '"'"'
 * so it survives, e.g. it's becomes 'it'"'"'s'.
 */
package cn.com.cyvera.bot.termux;

import kotlin.text.StringsKt;

public abstract class TermuxCommandBuilder {
    public static String quoteForShell(String value) {
        return "'" + StringsKt.replace(value, "'", "'\"'\"'", false) + "'";
    }
}
