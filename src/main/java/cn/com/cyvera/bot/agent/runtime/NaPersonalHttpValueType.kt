/*
 * Gson type token for a map from strings to arbitrary values.
 */
package cn.com.cyvera.bot.agent.runtime

import com.google.gson.reflect.TypeToken

class NaPersonalHttpValueType : TypeToken<Map<String, Any?>>()
