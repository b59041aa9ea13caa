/*
 * Exposes methods that page JavaScript in one tab calls so userscripts can read, write, delete and
 * list stored values and register menu commands. Every method first parses the script id as a Long
 * and checks engine.runsUserscript for this tab. Only then does it touch engine.hostStore or the
 * tab's menu map; otherwise it returns null, "[]", "" or nothing.
 */
package cn.com.cyvera.bot.agent

import android.webkit.JavascriptInterface
import org.json.JSONArray
import java.util.UUID

class BrowserUserscriptBridge(
    private val engine: BrowserUseEngine,
    private val tab: BrowserUseEngine.BrowserTab
) {
    @JavascriptInterface
    fun log(payload: String, level: String) {
    }

    // Each call serves only an enabled userscript that runs on the tab's page, so a page reaches no
    // other script's values.
    @JavascriptInterface
    fun getValue(userscriptId: String, key: String): String? {
        // An id that is not a number, such as "abc", makes toLongOrNull give null, so the call
        // ends before any lookup.
        val id = userscriptId.toLongOrNull() ?: return null
        if (!engine.runsUserscript(tab, id)) return null
        return engine.hostStore.getUserscriptValueMap(id)[key]
    }

    @JavascriptInterface
    fun setValue(userscriptId: String, key: String, valueJson: String?) {
        val id = userscriptId.toLongOrNull() ?: return
        if (!engine.runsUserscript(tab, id)) return
        engine.hostStore.putUserscriptValue(id, key, valueJson)
    }

    @JavascriptInterface
    fun deleteValue(userscriptId: String, key: String) {
        val id = userscriptId.toLongOrNull() ?: return
        if (!engine.runsUserscript(tab, id)) return
        // Deleting is a put with a null value, so it uses the same store call as setValue.
        engine.hostStore.putUserscriptValue(id, key, null)
    }

    @JavascriptInterface
    fun listValues(userscriptId: String): String {
        val id = userscriptId.toLongOrNull() ?: return "[]"
        if (!engine.runsUserscript(tab, id)) return "[]"
        // Returns only the key names, as a JSON array string such as ["a","b"]; values need
        // getValue.
        return JSONArray(engine.hostStore.getUserscriptValueMap(id).keys.toList()).toString()
    }

    @JavascriptInterface
    fun registerMenuCommand(userscriptId: String, name: String): String {
        val id = userscriptId.toLongOrNull() ?: return ""
        if (!engine.runsUserscript(tab, id)) return ""
        // A random UUID keeps repeated registrations of the same name as separate entries.
        val commandId = UUID.randomUUID().toString()
        // Writes lock on pageMenuCommands because that map belongs to the tab, not to this bridge.
        synchronized(tab.pageMenuCommands) {
            tab.pageMenuCommands[commandId] = BrowserUserscriptMenuCommand(
                userscriptId = id,
                id = commandId,
                name = name.ifBlank { "Menu" }
            )
        }
        return commandId
    }
}
