/*
 * Gathers many small, unrelated functions behind one (Any?) -> Any? type, picked by classId; each
 * case casts its argument to the type it expects, so a wrong argument throws ClassCastException.
 * Cases read plugin descriptor and stored-state fields, build provider lists from bundled,
 * remote-catalog and sandbox sources, and set options on kotlinx JSON builders. Others format
 * bytes, map entries and text matches. The JSON builder cases return Unit and are used for their
 * side effect, as OmniPluginPlatform does for its Json instance. Any classId not listed, negative
 * or above 28, falls to the last case, which expects a String.
 */
package cn.com.cyvera.bot.plugin

class OmniPluginPlatformFunction(val classId: Int) : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            // Cases 0 and 1 both return the required flag; OmniPluginPlatform.reconcile uses case
            // 0.
            0 -> {
                val provider = obj as cn.com.cyvera.bot.plugin.OmniPluginProvider
                provider.descriptor.required
            }
            1 -> {
                val provider = obj as cn.com.cyvera.bot.plugin.OmniPluginProvider
                provider.descriptor.required
            }
            // The id OmniPluginPlatform.list keys stored states by.
            2 -> {
                val state = obj as cn.com.cyvera.bot.plugin.OmniPluginStoredState
                state.pluginId
            }
            3 -> {
                val provider = obj as cn.com.cyvera.bot.plugin.OmniPluginProvider
                provider.descriptor.installByDefault
            }
            4 -> {
                val context = obj as android.content.Context
                // Builds a new provider on each call.
                cn.com.cyvera.bot.plugin.official.agentweb.AgentWebPluginProvider(context)
            }
            5 -> {
                val context = obj as android.content.Context
                val remoteCatalog = cn.com.cyvera.bot.plugin.official.OfficialOmniPluginProviders.remoteCatalog
                // The cache is loaded before its cachedJson is merged with the local bundles under
                // "main".
                remoteCatalog.loadCache(context)
                val bundles = cn.com.cyvera.bot.plugin.runtime.RemoteRuntimeBundleCatalogStore
                    .mergeLocal(context, "main", remoteCatalog.cachedJson).bundles
                // Each bundle becomes a RuntimeBundleProvider built with the factory registered
                // for its adapterId.
                bundles.map { definition ->
                    // A bundle whose adapter is not registered disables the whole runtime provider list
                    val factory = cn.com.cyvera.bot.plugin.runtime.RuntimeBundleAdapterRegistry.factories[definition.adapterId]
                        ?: run {
                            android.util.Log.w(
                                "OmniPluginPlatform",
                                "Runtime bundle ${definition.descriptor.id} requires unknown adapter ${definition.adapterId}",
                            )
                            return null
                        }
                    cn.com.cyvera.bot.plugin.runtime.RuntimeBundleProvider(definition, factory(context, definition))
                }
            }
            6 -> {
                val context = obj as android.content.Context
                val pool = cn.com.cyvera.bot.plugin.sandbox.SandboxPluginPool(context)
                val root = pool.root
                // The root is created first, and a null listFiles result counts as empty;
                // non-hidden subdirectories that loadProvider accepts become providers sorted by
                // id.
                root.mkdirs()
                (root.listFiles() ?: emptyArray())
                    .asSequence()
                    .filter(java.io.File::isDirectory)
                    .filterNot { it.name.startsWith('.') }
                    .mapNotNull { dir -> pool.loadProvider(dir) }
                    .sortedBy { it.descriptor.id }
                    .toList()
            }
            7 -> {
                val builder = obj as kotlinx.serialization.json.JsonBuilder
                builder.ignoreUnknownKeys = true
                // explicitNulls = false leaves null properties out when encoding and lets absent
                // nullable fields decode as null.
                builder.explicitNulls = false
                Unit
            }
            8 -> {
                val e = obj as Throwable
                // Null when the throwable has no cause.
                e.cause
            }
            // Masking first keeps the value in 0..255, so byte -1 becomes 255 and formats as "ff".
            9 -> "%02x".format((obj as Byte).toInt() and 0xff)
            10 -> {
                val text = obj as String
                // Returns a lazy sequence of matches.
                cn.com.cyvera.bot.plugin.official.agentweb.AgentWebTranscriptParser.urlCandidateRegex.findAll(text)
            }
            11 -> {
                val match = obj as kotlin.text.MatchResult
                // Strips any run of trailing punctuation, so "abc)." becomes "abc".
                match.value.trimEnd('.', ',', ';', ')', ']', '}')
            }
            12 -> {
                val builder = obj as kotlinx.serialization.json.JsonBuilder
                builder.ignoreUnknownKeys = true
                Unit
            }
            13 -> "%02x".format(obj as Byte)
            14 -> {
                // ("name", null) gives "name IS NULL"; ("id", 5) gives "id = ?".
                val entry = obj as kotlin.collections.Map.Entry<String, Any?>
                "${entry.key}${if (entry.value == null) " IS NULL" else " = ?"}"
            }
            15 -> {
                val builder = obj as kotlinx.serialization.json.JsonBuilder
                builder.ignoreUnknownKeys = true
                Unit
            }
            16 -> {
                val builder = obj as kotlinx.serialization.json.JsonBuilder
                builder.ignoreUnknownKeys = true
                Unit
            }
            17 -> {
                // ("a", 1) gives "a=1", and a null value prints as "a=null"; case 18 is the same.
                val entry = obj as kotlin.collections.Map.Entry<String, Any?>
                "${entry.key}=${entry.value}"
            }
            18 -> {
                val entry = obj as kotlin.collections.Map.Entry<String, Any?>
                "${entry.key}=${entry.value}"
            }
            19 -> {
                val file = obj as java.io.File
                // True for names starting with a dot, such as ".cache".
                file.name.startsWith('.')
            }
            20 -> {
                val builder = obj as kotlinx.serialization.json.JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.prettyPrint = true
                Unit
            }
            21 -> {
                val path = obj as java.nio.file.Path
                path.toFile()
            }
            22 -> {
                // Compares the extension case-insensitively, so "index.HTM" passes.
                val file = obj as java.io.File
                (file.extension.equals("html", ignoreCase = true) || file.extension.equals("htm", ignoreCase = true))
            }
            23 -> "%02x".format(obj as Byte)
            24 -> {
                val builder = obj as kotlinx.serialization.json.JsonBuilder
                builder.ignoreUnknownKeys = true
                Unit
            }
            25 -> {
                val matchResult = obj as kotlin.text.MatchResult
                // Throws IndexOutOfBoundsException when the pattern has no capturing group.
                matchResult.groupValues[1]
            }
            26 -> {
                // True only for non-directory entries whose whole name matches slidePath.
                val entry = obj as java.util.zip.ZipEntry
                (!entry.isDirectory && cn.com.cyvera.bot.resource.OfficeDocumentPreviewRepository.slidePath.matches(entry.name))
            }
            27 -> {
                val task = obj as cn.com.cyvera.bot.terminal.EmbeddedTerminalAutoStartManager.StoredAutoStartTask
                task.enabled
            }
            28 -> {
                val builder = obj as kotlinx.serialization.json.JsonBuilder
                builder.ignoreUnknownKeys = true
                // encodeDefaults = true writes properties even when they hold their default
                // values.
                builder.encodeDefaults = true
                Unit
            }
            else -> {
                // ANSI escapes are removed and the text trimmed; text that ends up empty is never
                // noise, and other text must fully match one of knownNoiseRegexes.
                val text = (obj as String).replace(cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime.ansiEscapeRegex, "").trim()
                (text.isNotEmpty() && cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime.knownNoiseRegexes.any { it.matches(text) })
            }
        }
    }
}
