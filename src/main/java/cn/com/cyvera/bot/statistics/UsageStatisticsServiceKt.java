/*
 * Text helpers and a day-by-day summary of conversation activity. The regexes match runs of
 * whitespace, a provider separator of | or :: with optional surrounding whitespace, and a slash or
 * backslash. dartTrim strips whitespace from both ends of a string. conversationActivitySummary
 * counts activities per local date inside a window and measures the run of active days ending at
 * endAt's date.
 */
package cn.com.cyvera.bot.statistics;

import cn.com.cyvera.bot.webchat.VisibleConversationActivity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.Regex;

public abstract class UsageStatisticsServiceKt {
    public static final Regex spaces = new Regex("[\\t-\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+");
    public static final Regex providerSeparator = new Regex("[\\t-\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]*(?:\\||::)[\\t-\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]*");
    public static final Regex pathSeparator = new Regex("[/\\\\]");

    /**
     * Walks inward from the start until it finds a non-whitespace char, then walks in from the
     * end. With "  ab " the start stops at 2 and the end at 3, giving "ab". An empty or
     * all-whitespace string gives the empty string because start passes end.
     */
    public static final String dartTrim(String text) {
        int start = 0;
        int end = text.length() - 1;
        boolean startDone = false;
        while (true) {
            if (start <= end) {
                char charAt = text.charAt(!startDone ? start : end);
                // Whitespace as recognised by Dart's String.trim()
                boolean match = ('\t' <= charAt && charAt <= '\r') || charAt == ' ' || charAt == '\u0085'
                        || charAt == '\u00a0' || charAt == '\u1680' || ('\u2000' <= charAt && charAt <= '\u200a')
                        || charAt == '\u2028' || charAt == '\u2029' || charAt == '\u202f' || charAt == '\u205f'
                        || charAt == '\u3000' || charAt == '\ufeff';
                if (startDone) {
                    if (!match) {
                        break;
                    }
                    end--;
                } else if (!match) {
                    startDone = true;
                } else {
                    start++;
                }
            } else {
                break;
            }
        }
        return text.subSequence(start, end + 1).toString();
    }

    public static final Map<String, Object> conversationActivitySummary(List<VisibleConversationActivity> visibleActivities, long startAt, long endAt, ZoneId zoneId) {
        final Map<String, Integer> activityMap = new LinkedHashMap<>();
        int total = 0;
        for (VisibleConversationActivity activity : visibleActivities) {
            LocalDate date = Instant.ofEpochMilli(activity.createdAt).atZone(zoneId).toLocalDate();
            long dayStart = date.atStartOfDay(zoneId).toInstant().toEpochMilli();
            // An activity counts when the midnight of its local day lies within startAt to endAt.
            // So an activity on a day whose midnight comes before startAt is left out, even if the
            // activity itself comes after startAt.
            if (dayStart >= startAt && dayStart <= endAt) {
                String today = date.toString();
                // Keys are LocalDate.toString text, so the streak loop can look days up with the
                // same form.
                Integer count = activityMap.get(today);
                activityMap.put(today, Integer.valueOf((count != null ? count : 0) + 1));
                total++;
            }
        }
        // The streak counts consecutive local days with at least one counted activity, starting at
        // endAt's date and stepping back one day at a time. It is 0 when that first day has none.
        long cursor = endAt;
        int streak = 0;
        while (true) {
            Integer count = activityMap.get(Instant.ofEpochMilli(cursor).atZone(zoneId).toLocalDate().toString());
            if (!((count != null ? count : 0) > 0)) {
                return MapsKt.mapOf(new Pair[]{new Pair("activityMap", activityMap), new Pair("totalConversations", Integer.valueOf(total)), new Pair("currentStreak", Integer.valueOf(streak))});
            }
            streak++;
            // Steps back 24 hours from noon of the cursor's local date, which is always the previous
            // date, so a daylight-saving change neither repeats nor skips a day.
            cursor = Instant.ofEpochMilli(cursor).atZone(zoneId).toLocalDate().atTime(12, 0).atZone(zoneId).toInstant().toEpochMilli();
            cursor -= 86400000L;
        }
    }
}
