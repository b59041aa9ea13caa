package cn.com.cyvera.bot.mcp

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.tencent.mmkv.MMKV

/** The remote MCP servers the user added, kept in MMKV as JSON {"servers": [...]}. */
object RemoteMcpConfigStore {
    private const val KEY = "remote_mcp_servers"

    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create()

    fun loadJson(): String = MMKV.defaultMMKV().decodeString(KEY, "") ?: ""

    fun saveJson(json: String) {
        MMKV.defaultMMKV().encode(KEY, json)
    }

    fun listServers(): List<RemoteMcpServerConfig> = parse(loadJson())

    /** Adds the server, or replaces the one with its id in place. */
    fun saveServer(server: RemoteMcpServerConfig) = saveJson(serialize(upsert(listServers(), server)))

    fun upsert(servers: List<RemoteMcpServerConfig>, server: RemoteMcpServerConfig): List<RemoteMcpServerConfig> =
        if (servers.any { it.id == server.id }) servers.map { if (it.id == server.id) server else it } else servers + server

    fun parse(json: String): List<RemoteMcpServerConfig> {
        if (json.isBlank()) return emptyList()
        val root = gson.fromJson(json, Map::class.java)
        return (root["servers"] as? List<*>).orEmpty().mapNotNull { item ->
            (item as? Map<*, *>)?.let { runCatching { RemoteMcpServerConfig.fromMap(it) }.getOrNull() }
        }
    }

    fun serialize(servers: List<RemoteMcpServerConfig>): String = gson.toJson(mapOf("servers" to servers.map { it.toMap() }))
}
