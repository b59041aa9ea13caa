/*
 * Turns a caught exception into a Flutter error reply. The instance holds the result wrapper, the
 * exception and an integer index, and invoking it picks a fixed code string by that index. Every
 * branch passes null first, the code string second and exception.message third, so only the string
 * changes from one index to another.
 */
package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope

// Reports a failed platform call back to Flutter; classId selects the error code. It runs as the
// block of withContext(Dispatchers.Main, ...), where the Flutter result is answered.
class AssistsCoreManagerPostLLMChatLambda(
    val result: MethodResultWrapper,
    val exception: Exception,
    val classId: Int
) : suspend (CoroutineScope) -> Any? {
    /**
     * The result of result.error is dropped and Unit is returned.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Indexes 0 to 28 are matched exactly. Any other value, such as 29 or -1, reaches the else
        // branch and is reported as the chat prompt setting error.
        return when (classId) {
            // exception.message can be null, and in that case the null is passed on unchanged.
            0 -> result.error(null, "POST_LLM_CHAT_ERROR", exception.message)
            1 -> result.error(null, "GET_CONVERSATIONS_ERROR", exception.message)
            2 -> result.error(null, "GET_CONVERSATIONS_BY_PAGE_ERROR", exception.message)
            // Indexes 3 and 4 yield the same string, so the Flutter side cannot tell these two
            // failures apart by code.
            3 -> result.error(null, "GET_INSTALLED_APPS_ERROR", exception.message)
            4 -> result.error(null, "GET_INSTALLED_APPS_ERROR", exception.message)
            5 -> result.error(null, "GET_MODEL_PROVIDER_CONFIG_ERROR", exception.message)
            6 -> result.error(null, "GET_SCENE_MODEL_BINDINGS_ERROR", exception.message)
            7 -> result.error(null, "GET_SCENE_MODEL_CATALOG_ERROR", exception.message)
            8 -> result.error(null, "GET_SCENE_MODEL_OVERRIDES_ERROR", exception.message)
            9 -> result.error(null, "GET_SCENE_OPERATION_CONFIG_ERROR", exception.message)
            10 -> result.error(null, "GET_SCENE_VOICE_CONFIG_ERROR", exception.message)
            11 -> result.error(null, "GET_TOKEN_USAGE_RECORDS_ERROR", exception.message)
            12 -> result.error(null, "USAGE_STATISTICS_ERROR", exception.message)
            13 -> result.error(null, "GET_WORKSPACE_MEMORY_ERROR", exception.message)
            14 -> result.error(null, "GET_MEMORY_EMBEDDING_CONFIG_ERROR", exception.message)
            15 -> result.error(null, "GET_MEMORY_ROLLUP_STATUS_ERROR", exception.message)
            16 -> result.error(null, "GET_WORKSPACE_SHORT_MEMORY_ERROR", exception.message)
            17 -> result.error(null, "LINK_PREVIEW_ERROR", exception.message)
            18 -> result.error(null, "CONVERSATION_STORAGE_ERROR", exception.message)
            19 -> result.error(null, "LIST_AGENT_EXACT_ALARMS_ERROR", exception.message)
            20 -> result.error(null, "LIST_MODEL_PROVIDER_PROFILES_ERROR", exception.message)
            21 -> result.error(null, "LIST_QUICK_LOGS_ERROR", exception.message)
            22 -> result.error(null, "LIST_RECENT_AI_REQUEST_LOGS_ERROR", exception.message)
            23 -> result.error(null, "LIST_RUNTIME_LOGS_ERROR", exception.message)
            24 -> result.error(null, "MANAGE_CONVERSATION_ERROR", exception.message)
            25 -> result.error(null, "NAVIGATE_ERROR", exception.message)
            26 -> result.error(null, "REPLACE_CONVERSATION_MESSAGES_ERROR", exception.message)
            27 -> result.error(null, "RUN_MEMORY_ROLLUP_ERROR", exception.message)
            // This is the last explicit index. A new index above 28 needs its own branch before
            // else, or it will be reported with the else string.
            28 -> result.error(null, "SAVE_AGENT_SOUL_SETTING_ERROR", exception.message)
            else -> result.error(null, "SAVE_CHAT_PROMPT_SETTING_ERROR", exception.message)
        }
    }
}
