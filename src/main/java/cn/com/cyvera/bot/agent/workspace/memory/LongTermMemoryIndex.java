/*
 * Finds one long-term memory entry by slug. Each call rereads the workspace's long-memory file and
 * parses its bullet lines, with no caching.
 */
package cn.com.cyvera.bot.agent.workspace.memory;

import cn.com.cyvera.bot.agent.AgentWorkspaceManager;

import cn.com.cyvera.bot.agent.MemoryChunkKt;

import java.io.File;
import java.util.ArrayList;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class LongTermMemoryIndex {
    public final AgentWorkspaceManager workspaceManager;

    public LongTermMemoryIndex(AgentWorkspaceManager agentWorkspaceManager) {
        this.workspaceManager = agentWorkspaceManager;
    }

    /**
     * Returns null for a blank slug, an unavailable or missing file, or no match. Among equal
     * slugs, the first entry in file order wins.
     */
    public final LongTermMemoryEntry get(String slug) {
        File file;
        if (StringsKt.isBlank(slug)) {
            return null;
        }
        // A failure while preparing directories or getting the file counts as no file, so get
        // returns null. The later read is outside this guard.
        try {
            AgentWorkspaceManager agentWorkspaceManager = this.workspaceManager;
            agentWorkspaceManager.ensureRuntimeDirectories();
            file = agentWorkspaceManager.longMemoryFile;
        } catch (Throwable th) {
            file = null;
        }
        Iterable entries = CollectionsKt.emptyList();
        if (file != null && file.exists()) {
            String text = FilesKt.readText(file, Charsets.UTF_8);
            // Every entry from one read shares the file's modification time as updatedAt.
            long lastModified = file.lastModified();
            ArrayList arrayList = new ArrayList();
            Iterator<String> it = StringsKt.lines(text).iterator();
            // Each "- " bullet line is one memory entry
            while (it.hasNext()) {
                String line = StringsKt.trim((String) it.next()).toString();
                if (StringsKt.startsWith(line, "- ", false)) {
                    String body = StringsKt.trim(StringsKt.removePrefix(line, "- ")).toString();
                    if (body.length() != 0) {
                        // Tokens are the body length divided by four, rounded up, so a
                        // 10-character body gives (10+3)/4 = 3. The title is the body's first 80
                        // characters.
                        arrayList.add(new LongTermMemoryEntry((body.length() + 3) / 4, lastModified, MemoryChunkKt.makeSlug(body), StringsKt.take(body, 80), body));
                    }
                }
            }
            entries = arrayList;
        }
        for (Object entry : entries) {
            if (((LongTermMemoryEntry) entry).slug.equals(slug)) {
                return (LongTermMemoryEntry) entry;
            }
        }
        return null;
    }
}
