/*
 * Gson type token for deserializing JSON into a string-keyed map.
 */
package cn.com.cyvera.bot.mcp

import com.google.gson.reflect.TypeToken

class MapTypeToken : TypeToken<Map<String, Any?>>()
