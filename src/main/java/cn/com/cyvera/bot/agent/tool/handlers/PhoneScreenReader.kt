/*
 * Reads the current screen's accessibility hierarchy as XML and returns its "node" elements as
 * plain maps, filtered by an optional query and capped in count. inspect takes one transient
 * observation, scans every node, and merges the counts built by result with that observation's
 * state id, package, activity and display size. Blank XML gives an empty result with zero counts,
 * and XML containing a DOCTYPE throws instead.
 */
package cn.com.cyvera.bot.agent.tool.handlers

import android.content.Context
import cn.com.cyvera.androidgui.AndroidGuiEnvironment
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

object PhoneScreenReader {
    suspend fun inspect(
        context: Context,
        query: String?,
        limit: Int?
    ): Map<String, Any?> {
        // A single observation supplies both the nodes and the reported metadata, so both describe
        // the same screen state.
        val state = AndroidGuiEnvironment(context).observeTransient()
        val xml = state.xml
        // A null or whitespace-only query becomes empty, and an empty query turns off filtering
        // below.
        val normalizedQuery = query?.trim().orEmpty()
        // A null limit becomes 100 and out-of-range values are clamped: 0 becomes 1 and 500
        // becomes 200.
        val maxResults = (limit ?: 100).coerceIn(1, 200)
        val nodes = if (xml.isBlank()) {
            emptyList<Map<String, Any>>()
        } else if (xml.contains("<!DOCTYPE", ignoreCase = true)) {
            // Reject hierarchies carrying a DOCTYPE so no external entities are resolved
            throw IllegalArgumentException("invalid_accessibility_hierarchy")
        } else {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = false
            val document = factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
            // This finds every "node" element at any depth, in document order, so nested nodes are
            // scanned as one flat list.
            val nodeList = document.getElementsByTagName("node")
            var matchedNodes = 0
            val results = mutableListOf<Map<String, Any>>()
            for (index in 0 until nodeList.length) {
                val element = nodeList.item(index) as? Element ?: continue
                // Text-like attributes of password fields are never exposed
                val password = element.getAttribute("password").equals("true", ignoreCase = true)
                val text = if (password) "" else element.getAttribute("text").orEmpty()
                val description = if (password) "" else element.getAttribute("content-desc").orEmpty()
                val hint = if (password) "" else element.getAttribute("hint-text").orEmpty()
                val resourceId = element.getAttribute("resource-id").orEmpty()
                // The resource id is still searched for password fields because it is not blanked.
                val searchable = listOf(text, description, hint, resourceId)
                if (normalizedQuery.isNotEmpty() && searchable.none {
                        it.contains(normalizedQuery, ignoreCase = true)
                    }
                ) {
                    continue
                }
                // Matches are counted even after the cap so that truncation can be reported. For
                // example, 250 matches with a limit of 200 give 200 nodes, matchedNodes 250 and
                // truncated true.
                matchedNodes += 1
                if (results.size < maxResults) {
                    results += mapOf(
                        "id" to element.getAttribute("id").orEmpty(),
                        "text" to text.take(2048),
                        "description" to description.take(2048),
                        "hint" to hint.take(2048),
                        "resourceId" to resourceId,
                        "className" to element.getAttribute("class").orEmpty(),
                        "bounds" to element.getAttribute("bounds").orEmpty(),
                        "clickable" to element.getAttribute("clickable").equals("true", ignoreCase = true),
                        "editable" to element.getAttribute("editable").equals("true", ignoreCase = true),
                        "scrollable" to element.getAttribute("scrollable").equals("true", ignoreCase = true),
                        "password" to password
                    )
                }
            }
            // This returns from inspect directly, so the parsed branch never assigns nodes.
            return result(
                results,
                nodeList.length,
                matchedNodes,
                normalizedQuery
            ) + mapOf(
                "success" to true,
                "stateId" to state.stateId,
                "packageName" to state.packageName,
                "activityName" to state.activityName,
                "display" to mapOf("width" to state.displayWidth, "height" to state.displayHeight)
            )
        }

        // This is reached only for blank XML, so both counts are zero.
        return result(
            nodes,
            0,
            0,
            normalizedQuery
        ) + mapOf(
            "success" to true,
            "stateId" to state.stateId,
            "packageName" to state.packageName,
            "activityName" to state.activityName,
            "display" to mapOf("width" to state.displayWidth, "height" to state.displayHeight)
        )
    }

    /** The nodes found with the hierarchy's node count, the matches counted (past the cap too) and the query. */
    private fun result(nodes: List<Map<String, Any>>, totalNodes: Int, matchedNodes: Int, query: String): Map<String, Any?> = mapOf(
        "query" to query,
        "totalNodes" to totalNodes,
        "matchedNodes" to matchedNodes,
        "truncated" to (matchedNodes > nodes.size),
        "nodes" to nodes,
    )
}
