/*
 * Unpacks a zip archive into a directory one entry at a time. It rejects the archive when there
 * are too many entries, when one entry is too large, or when the total extracted size is too
 * large. It also rejects paths that are absolute, start with a drive letter, contain '.', '..' or
 * empty segments, or resolve outside the output directory. Entries under a top-level __MACOSX
 * folder are skipped. The limit and path checks throw IllegalArgumentException, and folder
 * creation failures throw IllegalStateException.
 */
package cn.com.cyvera.bot.agent

import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

object AgentSkillPackageImporter {
    private const val MAX_ENTRIES = 500
    /**
     * 12 MiB cap on one entry's decompressed bytes; the next line caps the sum across all entries
     * at 32 MiB.
     */
    private const val MAX_ENTRY_BYTES = 12L * 1024L * 1024L
    private const val MAX_EXTRACTED_BYTES = 32L * 1024L * 1024L

    @Throws(IOException::class)
    fun extract(input: File, outputDir: File) {
        ZipInputStream(input.inputStream().buffered()).use { zipInput ->
            var entryCount = 0
            var totalExtractedBytes = 0L
            var entry = zipInput.nextEntry
            while (entry != null) {
                entryCount += 1
                require(entryCount <= MAX_ENTRIES) { "压缩包文件数量过多" }
                // Backslashes become slashes, so 'a\..\b' is checked by the same segment rules as
                // 'a/../b'.
                val normalizedName = entry.name.replace('\\', '/')
                require(normalizedName.isNotBlank() && !normalizedName.startsWith('/')) {
                    "压缩包包含非法路径"
                }
                // Catches Windows drive prefixes such as 'C:', which the leading-slash check
                // misses.
                require(!Regex("^[A-Za-z]:").containsMatchIn(normalizedName)) {
                    "压缩包包含非法路径"
                }
                // Directory entries end with '/', which must not count as an empty segment
                val segments = normalizedName.trimEnd('/').split('/')
                require(segments.none { it == ".." || it == "." || it.isEmpty() }) {
                    "压缩包包含越界路径"
                }
                if (segments.firstOrNull() == "__MACOSX") {
                    zipInput.closeEntry()
                    entry = zipInput.nextEntry
                    continue
                }
                // The destination must start with the output path plus a separator, so a sibling
                // folder such as 'out2' cannot pass a prefix check against 'out'.
                val destination = File(outputDir, normalizedName).canonicalFile
                val normalizedOutputDir = outputDir.path
                require(destination.path.startsWith(normalizedOutputDir + File.separator)) {
                    "压缩包路径越界"
                }
                if (entry.isDirectory) {
                    destination.mkdirs() || destination.isDirectory || error("无法创建技能导入目录")
                    zipInput.closeEntry()
                    entry = zipInput.nextEntry
                    continue
                }
                // mkdirs returns false when the folder already exists, so the isDirectory check
                // tells that case apart from a real failure.
                if (destination.parentFile?.mkdirs() != true && destination.parentFile?.isDirectory != true) {
                    error("无法创建技能导入目录")
                }

                var entryBytes = 0L
                destination.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Sizes are counted from bytes actually read, not from the entry's declared
                    // size, and are checked before each write, so a chunk that crosses a cap is
                    // never written.
                    while (true) {
                        val read = zipInput.read(buffer)
                        if (read < 0) break
                        entryBytes += read.toLong()
                        totalExtractedBytes += read.toLong()
                        require(entryBytes <= MAX_ENTRY_BYTES) { "压缩包中的单个文件超过 12 MB" }
                        require(totalExtractedBytes <= MAX_EXTRACTED_BYTES) { "压缩包解压后超过 32 MB" }
                        output.write(buffer, 0, read)
                    }
                }
                zipInput.closeEntry()
                entry = zipInput.nextEntry
            }
        }
    }
}
