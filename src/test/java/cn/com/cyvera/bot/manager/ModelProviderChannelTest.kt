package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.start.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LlmServer

@RunWith(RobolectricTestRunner::class)
class ModelProviderChannelTest {
    private val llm = LlmServer.start(0)
    private val dart = DartSide()

    @After
    fun stop() = llm.stop()

    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) =
        dart.call(AssistsCoreManager.CHANNEL, method, HashMap(arguments))

    private fun saveProfile(name: String, protocolType: String = "openai_compatible", wireApi: String = "chat_completions", baseUrl: String = llm.baseUrl(), apiKey: String = "sk-test") =
        call(
            "saveModelProviderProfile",
            mapOf("name" to name, "baseUrl" to baseUrl, "apiKey" to apiKey, "replaceApiKey" to true, "sourceType" to "custom", "protocolType" to protocolType, "wireApi" to wireApi)
        ).result as Map<*, *>

    private fun profiles() = (call("listModelProviderProfiles").result as Map<*, *>)["profiles"] as List<*>

    @Test
    fun providerProfileIsSavedReadListedAndDeleted() {
        val saved = saveProfile("Stand-in")
        assertEquals(true, saved["hasApiKey"])
        assertEquals(saved, call("getEditingModelProviderProfile").result)
        assertTrue(profiles().any { (it as Map<*, *>)["id"] == saved["id"] })

        val left = call("deleteModelProviderProfile", mapOf("id" to saved["id"])).result as Map<*, *>
        assertFalse((left["profiles"] as List<*>).any { (it as Map<*, *>)["id"] == saved["id"] })
        assertFalse(profiles().any { (it as Map<*, *>)["id"] == saved["id"] })
    }

    @Test
    fun deletingEveryProfileLeavesABlankEditingProfile() {
        profiles().forEach { call("deleteModelProviderProfile", mapOf("id" to (it as Map<*, *>)["id"])) }
        assertEquals(mapOf("profiles" to emptyList<Any>(), "editingProfileId" to ""), call("listModelProviderProfiles").result)
        assertEquals("none", (call("getModelProviderConfig").result as Map<*, *>)["source"])
    }

    @Test
    fun providerModelsAreFetchedFromTheProvider() {
        val saved = saveProfile("Stand-in")
        val models = call(
            "fetchProviderModels",
            mapOf("profileId" to saved["id"], "expectedProfileRevision" to saved["revision"], "expectedProfileBaseUrl" to saved["baseUrl"])
        ).result as List<*>
        assertEquals(LlmServer.MODELS.toList(), models.map { (it as Map<*, *>)["id"] })
        assertEquals(listOf("text", "image"), (models[1] as Map<*, *>)["inputModalities"])

        val stale = call(
            "fetchProviderModels",
            mapOf("profileId" to saved["id"], "expectedProfileRevision" to 99, "expectedProfileBaseUrl" to saved["baseUrl"])
        )
        assertEquals("FETCH_PROVIDER_MODELS_ERROR", stale.code)
        assertEquals("provider profile changed", stale.message)
    }

    @Test
    fun llmChatAnswersOverEachWireApi() {
        for ((protocol, wire) in listOf("openai_compatible" to "chat_completions", "openai_compatible" to "responses", "anthropic" to "chat_completions")) {
            saveProfile("$protocol $wire", protocol, wire)
            val reply = call("postLLMChat", mapOf("model" to "echo-1", "content" to "hello from $wire"))
            assertEquals("$protocol/$wire", "echo-1 heard \"hello from $wire\" (3 words)", reply.result)
        }
    }

    @Test
    fun providerWithoutBaseUrlOrKeyGivesTheTaskError() {
        saveProfile("No endpoint", baseUrl = "")
        val noBase = call("postLLMChat", mapOf("model" to "echo-1", "content" to "hi"))
        assertEquals("POST_LLM_CHAT_ERROR", noBase.code)
        assertEquals("Invalid apiBase", noBase.message)

        saveProfile("No key", apiKey = "")
        val noKey = call("postLLMChat", mapOf("model" to "echo-1", "content" to "hi"))
        assertEquals("POST_LLM_CHAT_ERROR", noKey.code)
        assertEquals("Missing API key", noKey.message)
    }

    @Test
    fun sceneBindingsOverridesAndOperationConfigAreSavedAndRead() {
        val profile = saveProfile("Stand-in")
        call("saveSceneModelBinding", mapOf("sceneId" to "scene.dispatch.model", "providerProfileId" to profile["id"], "modelId" to "echo-1"))
        assertEquals(
            listOf(mapOf("sceneId" to "scene.dispatch.model", "providerProfileId" to profile["id"], "modelId" to "echo-1")),
            call("getSceneModelBindings").result
        )
        call("saveSceneModelOverride", mapOf("sceneId" to "scene.memory.embedding", "modelId" to "echo-vision-1"))
        assertEquals(
            listOf(mapOf("sceneId" to "scene.dispatch.model", "modelId" to "echo-1"), mapOf("sceneId" to "scene.memory.embedding", "modelId" to "echo-vision-1")),
            call("getSceneModelOverrides").result
        )
        val catalog = (call("getSceneModelCatalog").result as List<*>).associateBy { (it as Map<*, *>)["sceneId"] }
        // The compaction scene has no binding of its own and takes the dispatch scene's, for requests too.
        assertEquals("echo-1", (catalog["scene.compactor.context.chat"] as Map<*, *>)["effectiveModel"])
        assertEquals("echo-1 heard \"compact\" (1 words)", call("postLLMChat", mapOf("model" to "scene.compactor.context.chat", "content" to "compact")).result)

        assertEquals("official", (call("saveSceneOperationConfig", mapOf("useOfficialService" to true)).result as Map<*, *>)["source"])
        assertEquals(mapOf("useOfficialService" to true), call("getSceneOperationConfig").result)
    }

    @Test
    fun recentAiRequestLogsShowTheCallsJustMade() {
        saveProfile("Stand-in")
        call("postLLMChat", mapOf("model" to "echo-1", "content" to "first"))
        saveProfile("Stand-in", apiKey = "")
        call("postLLMChat", mapOf("model" to "echo-1", "content" to "second"))

        val logs = call("listRecentAiRequestLogs", mapOf("limit" to 5)).result as List<*>
        val (newest, older) = logs.map { it as Map<*, *> }
        assertEquals(listOf(401, 200), listOf(newest["statusCode"], older["statusCode"]))
        assertEquals(listOf(false, true), listOf(newest["success"], older["success"]))
        assertTrue((older["requestJson"] as String).contains("first"))
        assertTrue((older["responseBody"] as String).contains("heard"))
        assertEquals("Missing API key", newest["error"])
    }
}
