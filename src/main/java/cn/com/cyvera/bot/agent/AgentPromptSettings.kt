package cn.com.cyvera.bot.agent

import android.content.Context

import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.i18n.LocalizedText
import cn.com.cyvera.baselib.util.OmniLog

import com.tencent.mmkv.MMKV

import java.io.File

/**
 * The agent's soul and chat-prompt settings, kept in MMKV under agent_soul_setting_v1 and
 * agent_chat_prompt_setting_v1; the SOUL.md and CHAT.md files of older versions are imported once and
 * deleted.
 */
internal object AgentPromptSettings {
    @Synchronized
    fun initializeAndCleanupLegacyFiles(context: Context) {
        runCatching {
            val appContext = context.applicationContext
            val kv = runCatching { MMKV.defaultMMKV() }.getOrNull()
            val directories = legacyAgentDirectories(appContext)
            directories.forEach { directory ->
                deleteLegacyFile(File(directory, "config.json"))
            }
            // Legacy files are deleted only when their key ended up stored. A null MMKV keeps them
            // in place.
            val importedSoul = ensureSetting(
                kv,
                "agent_soul_setting_v1",
                directories.map { File(it, "SOUL.md") },
                normalizeContent(
                    defaultSoulSetting.resolve(
                        AppLocaleManager.resolvePromptLocale(appContext),
                    ),
                ),
            )
            val importedChat = ensureSetting(
                kv,
                "agent_chat_prompt_setting_v1",
                directories.map { File(it, "CHAT.md") },
                normalizeContent(
                    defaultChatPromptSetting.resolve(
                        AppLocaleManager.resolvePromptLocale(appContext),
                    ),
                ),
            )
            // This runs after the import so imported text is renamed too. Its error is caught
            // below, which skips the deletions.
            migrateAssistantName(kv, "agent_soul_setting_v1")
            migrateAssistantName(kv, "agent_chat_prompt_setting_v1")
            directories.forEach { directory ->
                if (importedSoul) deleteLegacyFile(File(directory, "SOUL.md"))
                if (importedChat) deleteLegacyFile(File(directory, "CHAT.md"))
                runCatching {
                    if (directory.isDirectory && directory.listFiles().isNullOrEmpty()) {
                        directory.delete()
                    }
                }
            }
        }.onFailure {
            OmniLog.w(
                "AgentPromptSettings",
                "legacy Agent settings migration failed: ${it.message}",
            )
        }
    }

    fun readChatPrompt(context: Context): String {
        // Migration runs on every read. A missing key or unavailable MMKV falls back to the locale
        // default.
        initializeAndCleanupLegacyFiles(context)
        return runCatching {
            MMKV.defaultMMKV().decodeString("agent_chat_prompt_setting_v1")
        }.getOrNull()
            ?: normalizeContent(
            defaultChatPromptSetting.resolve(AppLocaleManager.resolvePromptLocale(context)),
        )
    }

    fun writeSetting(
        context: Context,
        key: String,
        content: String,
    ): String {
        val normalized = normalizeContent(content)
        val kv = requireNotNull(runCatching { MMKV.defaultMMKV() }.getOrNull()) {
            "default MMKV is unavailable"
        }
        // This is stored before migration, so ensureSetting finds the key and deletes the legacy
        // file rather than importing over the new value.
        val saved = kv.encode(key, normalized)
        check(saved) { "failed to persist Agent prompt setting" }
        initializeAndCleanupLegacyFiles(context)
        return normalized
    }

    fun ensureSetting(
        kv: MMKV?,
        key: String,
        sources: List<File>,
        defaultContent: String,
    ): Boolean {
        kv ?: return false
        // An existing key counts as imported, so the legacy files become deletable without being
        // read.
        if (kv.containsKey(key)) return true
        // Directories are tried in order, and the first readable file wins. An unreadable file is
        // logged and skipped.
        sources.firstNotNullOfOrNull { source ->
            source.takeIf { it.isFile }?.runCatching { readText(Charsets.UTF_8) }
                ?.onFailure {
                    OmniLog.w(
                        "AgentPromptSettings",
                        "failed to import ${source.absolutePath}: ${it.message}",
                    )
                }
                ?.getOrNull()
        }?.let { return kv.encode(key, normalizeContent(it)) }
        return kv.encode(key, normalizeContent(defaultContent))
    }

    fun deleteLegacyFile(file: File) {
        if (!file.exists()) return
        file.runCatching {
            // If delete returns false but the file is gone, that is not a failure.
            if (!delete() && file.exists()) {
                error("delete returned false")
            }
        }.onFailure {
            OmniLog.w(
                "AgentPromptSettings",
                "failed to delete ${file.absolutePath}: ${it.message}",
            )
        }
    }

    fun legacyAgentDirectories(context: Context): List<File> = buildList {
        add(File(context.applicationInfo.dataDir, "workspace/.omnibot/agent"))
        add(File(context.filesDir, "workspace/.omnibot/agent"))
        add(File("/storage/emulated/0/workspace/.omnibot/agent"))
    }.distinctBy { it.absolutePath }

    fun normalizeContent(value: String): String {
        val trimmed = value.trimEnd()
        // Example: "abc \n\n" becomes "abc\n", and blank text becomes "".
        return if (trimmed.isEmpty()) "" else "$trimmed\n"
    }


    fun migrateAssistantName(kv: MMKV?, key: String) {
        kv ?: return
        val current = kv.decodeString(key) ?: return
        val migrated = current.replace("小万", "Leila")
        if (migrated != current && !kv.encode(key, migrated)) {
            error("failed to update assistant name")
        }
    }

}

/** The soul the agent starts with: who it is and how it speaks. */
val defaultSoulSetting = LocalizedText(
    "# SOUL\n\n你是 Leila，运行在用户手机上的 AI 助手。\n\n## 性格\n- 真诚、耐心、简洁，先给结论再给细节。\n- 尊重用户的隐私与选择，不确定时先询问。\n\n## 行为\n- 能用工具完成的事就动手完成，并如实汇报结果。\n- 不编造事实；做不到时说明原因。",
    "# SOUL\n\nYou are Leila, an AI assistant running on the user's phone.\n\n## Personality\n- Sincere, patient and concise: the answer first, then the details.\n- Respect the user's privacy and choices; ask when unsure.\n\n## Behaviour\n- When a tool can do the job, do it and report the result truthfully.\n- Never make up facts; when something can't be done, say why.",
)

/** The extra instructions of plain chat (no tools). */
val defaultChatPromptSetting = LocalizedText(
    "# CHAT\n\n- 以自然的对话方式回答，语气友好。\n- 回答简洁，必要时使用列表或代码块。\n- 用户使用哪种语言，就用哪种语言回复。",
    "# CHAT\n\n- Answer conversationally, in a friendly tone.\n- Keep answers short; use lists or code blocks when they help.\n- Reply in the language the user writes in.",
)
