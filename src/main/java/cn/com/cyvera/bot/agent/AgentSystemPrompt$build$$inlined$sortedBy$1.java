/*
 * Provides one Comparator class whose instance chooses among many sort orders, using the integer
 * given at construction. The orders cover skills, alarms, tasks, conversation entries, browser
 * records, memory entries, regex matches and files. compare casts both arguments to the type its
 * case expects, so a selector paired with the wrong element type fails with ClassCastException.
 * Most cases compare one key with ComparisonsKt.compareValues, which puts null before any value,
 * and passing t2 before t turns the order descending. String keys are lower-cased with
 * Locale.ROOT, so the order does not depend on the device locale.
 */
package cn.com.cyvera.bot.agent;

import cn.com.cyvera.baselib.database.AgentConversationEntry;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;
import kotlin.text.MatchResult;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public final class AgentSystemPrompt$build$$inlined$sortedBy$1 implements Comparator {
    /**
     * Chooses the branch in compare. Values 0 to 24 have their own case, and any other value falls
     * through to the default, which sorts files by name in descending order.
     */
    public final int $r8$classId;

    public AgentSystemPrompt$build$$inlined$sortedBy$1(int i) {
        this.$r8$classId = i;
    }

    @Override
    public final int compare(Object t, Object t2) {
        JsonElement jsonElement;
        Comparable comparable;
        JsonElement jsonElement2;
        String contentOrNull;
        switch (this.$r8$classId) {
            case 0:
                // Skill entries by id, ascending, ignoring case.
                SkillIndexEntry skillIndexEntry = (SkillIndexEntry) t;
                Locale locale = Locale.ROOT;
                String lowerCase = skillIndexEntry.id.toLowerCase(locale);
                // getClass() only acts as a null check on the lower-cased string and has no other
                // effect.
                lowerCase.getClass();
                String lowerCase2 = ((SkillIndexEntry) t2).id.toLowerCase(locale);
                lowerCase2.getClass();
                return lowerCase.compareTo(lowerCase2);
            case 1:
                // Exact alarms by trigger time, earliest first.
                return ComparisonsKt.compareValues(Long.valueOf(((AgentAlarmToolService.ExactAlarmRecord) t).getTriggerAtMillis()), Long.valueOf(((AgentAlarmToolService.ExactAlarmRecord) t2).getTriggerAtMillis()));
            case 2:
                // Stored tasks by task id, ascending.
                return ComparisonsKt.compareValues(((WorkspaceScheduledTaskScheduler.StoredTask) t).getTaskId(), ((WorkspaceScheduledTaskScheduler.StoredTask) t2).getTaskId());
            case 3:
                // Conversation entries oldest first; case 4 below swaps the arguments to put the
                // newest first.
                return ComparisonsKt.compareValues(Long.valueOf(((AgentConversationEntry) t).createdAt), Long.valueOf(((AgentConversationEntry) t2).createdAt));
            case 4:
                return ComparisonsKt.compareValues(Long.valueOf(((AgentConversationEntry) t2).createdAt), Long.valueOf(((AgentConversationEntry) t).createdAt));
            case 5:
                // Thinking entries by start time, earliest first.
                return ComparisonsKt.compareValues(Long.valueOf(((AgentConversationHistorySupport.ThinkingEntryRef) t).getStartTime()), Long.valueOf(((AgentConversationHistorySupport.ThinkingEntryRef) t2).getStartTime()));
            case 6:
                // Apps by name, ascending, ignoring case.
                String lowerCase3 = ((AgentRuntimeContextRepository.AppQueryItem) t).getAppName().toLowerCase(Locale.ROOT);
                lowerCase3.getClass();
                Locale rootLocale = Locale.ROOT;
                String lowerCase4 = ((AgentRuntimeContextRepository.AppQueryItem) t2).getAppName().toLowerCase(rootLocale);
                lowerCase4.getClass();
                return lowerCase3.compareTo(lowerCase4);
            case 7:
                // Pairs by their second component, ascending here and descending in case 8. The
                // component must be Comparable or null, or the cast fails.
                return ComparisonsKt.compareValues((Comparable) ((Pair) t).getSecond(), (Comparable) ((Pair) t2).getSecond());
            case 8:
                return ComparisonsKt.compareValues((Comparable) ((Pair) t2).getSecond(), (Comparable) ((Pair) t).getSecond());
            case 9:
                // Order tool definitions by lower-cased function name, missing names first
                JsonObject jsonObject = (JsonObject) t;
                Object jsonElement3 = jsonObject.get("function");
                JsonObject jsonObject2 = jsonElement3 instanceof JsonObject ? (JsonObject) jsonElement3 : null;
                if (jsonObject2 != null) {
                    jsonElement = (JsonElement) jsonObject2.get("name");
                } else {
                    jsonElement = null;
                }
                JsonPrimitive jsonPrimitive = jsonElement instanceof JsonPrimitive ? (JsonPrimitive) jsonElement : null;
                // getContentOrNull returns null for a JSON null literal. Such a name, a
                // non-primitive name, and a missing or non-object "function" therefore all compare
                // as the empty string. For example, names "Zeta" and "alpha" compare as "zeta"
                // against "alpha" and give a positive result.
                if (jsonPrimitive != null && (contentOrNull = JsonElementKt.getContentOrNull(jsonPrimitive)) != null) {
                    Locale locale2 = Locale.ROOT;
                    comparable = contentOrNull.toLowerCase(locale2);
                    comparable.getClass();
                } else {
                    comparable = null;
                }
                if (comparable == null) {
                    comparable = "";
                }
                Object jsonElement4 = ((JsonObject) t2).get("function");
                JsonObject jsonObject3 = jsonElement4 instanceof JsonObject ? (JsonObject) jsonElement4 : null;
                if (jsonObject3 != null) {
                    jsonElement2 = (JsonElement) jsonObject3.get("name");
                } else {
                    jsonElement2 = null;
                }
                JsonPrimitive jsonPrimitive2 = jsonElement2 instanceof JsonPrimitive ? (JsonPrimitive) jsonElement2 : null;
                String strLowercase = "";
                if (jsonPrimitive2 != null) {
                    String contentOrNull2 = JsonElementKt.getContentOrNull(jsonPrimitive2);
                    if (contentOrNull2 != null) {
                        Locale locale3 = Locale.ROOT;
                        strLowercase = contentOrNull2.toLowerCase(locale3);
                        strLowercase.getClass();
                    }
                }
                return comparable.compareTo(strLowercase);
            case 10:
                // Mount links by the length of the source directory's absolute path, longest
                // first. For example, /a/b (4 chars) sorts before /a (2 chars), so a nested source
                // comes ahead of its parent.
                return ((Comparable) Integer.valueOf(((AgentWorkspaceManager.WorkspaceMountLink) t2).sourceDir.getAbsolutePath().length())).compareTo(Integer.valueOf(((AgentWorkspaceManager.WorkspaceMountLink) t).sourceDir.getAbsolutePath().length()));
            case 11:
                // Cases 11 to 14 order browser bookmarks, downloads, history and userscripts
                // newest first, by their update time or visit time.
                return ComparisonsKt.compareValues(Long.valueOf(((BrowserBookmarkRecord) t2).updatedAt), Long.valueOf(((BrowserBookmarkRecord) t).updatedAt));
            case 12:
                return ComparisonsKt.compareValues(Long.valueOf(((BrowserDownloadTaskRecord) t2).updatedAt), Long.valueOf(((BrowserDownloadTaskRecord) t).updatedAt));
            case 13:
                return ComparisonsKt.compareValues(Long.valueOf(((BrowserHistoryRecord) t2).visitedAt), Long.valueOf(((BrowserHistoryRecord) t).visitedAt));
            case 14:
                return ComparisonsKt.compareValues(Long.valueOf(((BrowserUserscriptRecord) t2).updatedAt), Long.valueOf(((BrowserUserscriptRecord) t).updatedAt));
            case 15:
                // Cases 15 and 16 order plain strings ascending, ignoring case. Strings that
                // differ only in case compare as equal, so a stable sort keeps them in input
                // order.
                String lowerCase5 = ((String) t).toLowerCase(Locale.ROOT);
                lowerCase5.getClass();
                Locale locale4 = Locale.ROOT;
                String lowerCase6 = ((String) t2).toLowerCase(locale4);
                lowerCase6.getClass();
                return lowerCase5.compareTo(lowerCase6);
            case 16:
                String lowerCase7 = ((String) t).toLowerCase(Locale.ROOT);
                lowerCase7.getClass();
                Locale rootLocale2 = Locale.ROOT;
                String lowerCase8 = ((String) t2).toLowerCase(rootLocale2);
                lowerCase8.getClass();
                return lowerCase7.compareTo(lowerCase8);
            case 17:
                // Regex matches by the index where each starts, earliest first.
                return ComparisonsKt.compareValues(Integer.valueOf(((MatchResult) t).getRange().getFirst()), Integer.valueOf(((MatchResult) t2).getRange().getFirst()));
            case 18:
                String lowerCase9 = ((SkillIndexEntry) t).id.toLowerCase(Locale.ROOT);
                lowerCase9.getClass();
                Locale rootLocale3 = Locale.ROOT;
                String lowerCase10 = ((SkillIndexEntry) t2).id.toLowerCase(rootLocale3);
                lowerCase10.getClass();
                return lowerCase9.compareTo(lowerCase10);
            case 19:
                // Installed skills first: false orders before true, and the swapped arguments
                // reverse that.
                return ComparisonsKt.compareValues(Boolean.valueOf(((SkillIndexEntry) t2).installed), Boolean.valueOf(((SkillIndexEntry) t).installed));
            case 20:
                // Subagent results by task index, ascending.
                return ComparisonsKt.compareValues(Integer.valueOf(((SubagentDispatcher.SubagentRunResult) t).taskIndex), Integer.valueOf(((SubagentDispatcher.SubagentRunResult) t2).taskIndex));
            case 21:
                // Cases 21, 24 and the default order files by name, descending and case-sensitive.
                return ComparisonsKt.compareValues(((File) t2).getName(), ((File) t).getName());
            case 22:
                // Short-memory entries newest first.
                return ComparisonsKt.compareValues(Long.valueOf(((WorkspaceShortMemoryEntry) t2).getTimestampMillis()), Long.valueOf(((WorkspaceShortMemoryEntry) t).getTimestampMillis()));
            case 23:
                // Search hits by score, highest first. Double.compareTo treats NaN as greater than
                // any number, so a NaN score sorts to the front.
                return ComparisonsKt.compareValues(Double.valueOf(((WorkspaceMemorySearchHit) t2).getScore()), Double.valueOf(((WorkspaceMemorySearchHit) t).getScore()));
            case 24:
                return ComparisonsKt.compareValues(((File) t2).getName(), ((File) t).getName());
            default:
                return ComparisonsKt.compareValues(((File) t2).getName(), ((File) t).getName());
        }
    }
}
