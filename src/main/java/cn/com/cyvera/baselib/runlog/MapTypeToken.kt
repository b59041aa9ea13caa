/*
 * Gson type token describing a string-keyed map with nullable values.
 */
package cn.com.cyvera.baselib.runlog

import com.google.gson.reflect.TypeToken

internal class MapTypeToken : TypeToken<Map<String, Any?>>()
