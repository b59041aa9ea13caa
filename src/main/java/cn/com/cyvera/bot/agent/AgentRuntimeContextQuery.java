/*
 * Ranks app entries against a search query by app name or package name, after normalizing the
 * text. Also holds a regex for splitting a query into terms.
 */
package cn.com.cyvera.bot.agent;

import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class AgentRuntimeContextQuery {
    /**
     * Splits on runs of whitespace, ASCII or full-width commas, the enumeration comma, ASCII or
     * full-width semicolons, and the pipe.
     */
    public static final Regex QUERY_TERM_SEPARATOR = new Regex("[\\s,，、;；|]+");

    /** 0 for an exact name or package match, 1 if the name contains the query, 2 if the package does, else null. */
    public static final Integer matchScore(AgentRuntimeContextRepository.AppQueryItem item, String query) {
        // The query is used as given, so callers should normalize it first. For example, the name
        // "My App" normalizes to "myapp", so the query "app" scores 1.
        String normalizedName = normalize(item.getAppName());
        String normalizedPackage = normalize(item.getPackageName());
        if (normalizedName.equals(query) || normalizedPackage.equals(query)) {
            return 0;
        }
        if (StringsKt.contains(normalizedName, query, false)) {
            return 1;
        }
        return StringsKt.contains(normalizedPackage, query, false) ? 2 : null;
    }

    /** Lower-cases the text and strips whitespace, quotes and common punctuation. */
    public static String normalize(String str) {
        String lowerCase = StringsKt.trim(str != null ? str : "").toString().toLowerCase(Locale.ROOT);
        lowerCase.getClass();
        Pattern patternCompile = Pattern.compile("\\s+");
        patternCompile.getClass();
        String strReplaceAll = patternCompile.matcher(lowerCase).replaceAll("");
        strReplaceAll.getClass();
        String normalized = strReplaceAll;
        // Punctuation is stripped after whitespace. For example, "Hi, there!" becomes "hithere".
        for (String mark : new String[]{"\u201c", "\u201d", "\"", "'", "\u3002", "\uff0c", ",", "\uff01", "!", "\uff1f", "?"}) {
            normalized = StringsKt.replace(normalized, mark, "", false);
        }
        return normalized;
    }
}
