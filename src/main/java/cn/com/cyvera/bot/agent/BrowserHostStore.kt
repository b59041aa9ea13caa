package cn.com.cyvera.bot.agent

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * What the browser keeps between sessions (history, bookmarks, downloads, userscripts and their
 * values), each list as JSON under a key scoped to this store.
 */
class BrowserHostStore(
    val keyValueStore: MmkvBrowserHostKeyValueStore,
    private val scope: String,
    val clock: () -> Long = System::currentTimeMillis
) {
    fun scopedKey(name: String): String = "browser_host.$scope.$name"

    private fun <T> readList(name: String, serializer: KSerializer<T>): List<T> =
        keyValueStore.getString(scopedKey(name))
            ?.let { runCatching { json.decodeFromString(ListSerializer(serializer), it) }.getOrNull() }
            .orEmpty()

    private fun <T> writeList(name: String, serializer: KSerializer<T>, items: List<T>) =
        keyValueStore.putString(scopedKey(name), json.encodeToString(ListSerializer(serializer), items))

    /** Newest visit first (BrowserSnapshotPublisher writes it). */
    fun listHistory(): List<BrowserHistoryRecord> = readList(HISTORY, BrowserHistoryRecord.serializer())

    fun listBookmarks(): List<BrowserBookmarkRecord> = readList(BOOKMARKS, BrowserBookmarkRecord.serializer())

    fun listDownloads(): List<BrowserDownloadTaskRecord> = readList(DOWNLOADS, BrowserDownloadTaskRecord.serializer())

    fun listUserscripts(): List<BrowserUserscriptRecord> = readList(USERSCRIPTS, BrowserUserscriptRecord.serializer())

    /** A title that is not blank replaces the one kept for the page's history entry and bookmark. */
    @Synchronized
    fun updateTitle(url: String?, title: String?) {
        val key = BrowserUrlNormalizer.normalizeHttpUrl(url) ?: return
        val text = title?.trim().orEmpty().ifBlank { return }
        writeList(HISTORY, BrowserHistoryRecord.serializer(), listHistory().map { if (it.url == key) it.copy(title = text) else it })
        writeList(BOOKMARKS, BrowserBookmarkRecord.serializer(), listBookmarks().map { if (it.url == key) it.copy(title = text) else it })
    }

    /** Replaces the download with the record's id in place; a new one goes first. */
    @Synchronized
    fun upsertDownload(record: BrowserDownloadTaskRecord) {
        val downloads = listDownloads().toMutableList()
        val index = downloads.indexOfFirst { it.id == record.id }
        if (index >= 0) downloads[index] = record else downloads.add(0, record)
        writeList(DOWNLOADS, BrowserDownloadTaskRecord.serializer(), downloads)
    }

    fun getDownload(id: String): BrowserDownloadTaskRecord? = listDownloads().firstOrNull { it.id == id }

    /**
     * Installs (enabled) the userscript the source holds; a script of the same name is replaced and keeps
     * its id. A source without a `==UserScript==` block naming the script is refused.
     */
    @Synchronized
    fun installUserscript(source: String, sourceUrl: String?): BrowserUserscriptRecord {
        val metadata = requireNotNull(parseUserscriptMetadata(source)) {
            "不是有效的用户脚本：缺少带 @name 的 ==UserScript== 元数据块"
        }
        val installed = listUserscripts()
        val existing = installed.firstOrNull { it.metadata.name == metadata.name }
        val now = clock()
        val record = BrowserUserscriptRecord(
            id = existing?.id ?: ((installed.maxOfOrNull { it.id } ?: 0L) + 1),
            metadata = metadata,
            sourceUrl = sourceUrl,
            source = source,
            enabled = true,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now
        )
        writeList(USERSCRIPTS, BrowserUserscriptRecord.serializer(), listOf(record) + installed.filter { it.id != record.id })
        return record
    }

    /** The userscript's stored values: key to the value's JSON text. */
    fun getUserscriptValueMap(id: Long): Map<String, String> =
        keyValueStore.getString(scopedKey("userscript_values_$id"))
            ?.let { runCatching { json.decodeFromString(valueMapSerializer, it) }.getOrNull() }
            .orEmpty()

    /** A null value removes the key. */
    @Synchronized
    fun putUserscriptValue(id: Long, key: String, valueJson: String?) {
        val values = getUserscriptValueMap(id).toMutableMap()
        if (valueJson == null) values.remove(key) else values[key] = valueJson
        keyValueStore.putString(scopedKey("userscript_values_$id"), json.encodeToString(valueMapSerializer, values))
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }

        private const val HISTORY = "history_json"
        private const val BOOKMARKS = "bookmarks_json"
        private const val DOWNLOADS = "downloads_json"
        private const val USERSCRIPTS = "userscripts_json"
        private val valueMapSerializer = MapSerializer(String.serializer(), String.serializer())

        /**
         * The `// ==UserScript==` … `// ==/UserScript==` block's `// @key value` lines; null when there is
         * no block or it names no script. A missing @run-at means document-end.
         */
        fun parseUserscriptMetadata(source: String): BrowserUserscriptMetadata? {
            val block = Regex("""//\s*==UserScript==(.*?)//\s*==/UserScript==""", RegexOption.DOT_MATCHES_ALL)
                .find(source)?.groupValues?.get(1) ?: return null
            val values = linkedMapOf<String, MutableList<String>>()
            Regex("""^\s*//\s*@(\S+)[ \t]*(.*?)\s*$""", RegexOption.MULTILINE).findAll(block).forEach {
                values.getOrPut(it.groupValues[1]) { mutableListOf() } += it.groupValues[2]
            }
            fun first(key: String) = values[key]?.firstOrNull()?.takeIf { it.isNotBlank() }
            return BrowserUserscriptMetadata(
                name = first("name") ?: return null,
                description = first("description").orEmpty(),
                version = first("version").orEmpty(),
                matches = values["match"].orEmpty(),
                includes = values["include"].orEmpty(),
                excludes = values["exclude"].orEmpty(),
                runAt = first("run-at") ?: "document-end",
                grants = values["grant"].orEmpty(),
                updateUrl = first("updateURL"),
                downloadUrl = first("downloadURL")
            )
        }
    }
}
