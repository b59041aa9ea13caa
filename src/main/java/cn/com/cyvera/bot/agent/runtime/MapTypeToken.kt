package cn.com.cyvera.bot.agent.runtime

import com.google.gson.reflect.TypeToken

// Gson type used to decode JSON object responses into a map.
class MapTypeToken : TypeToken<Map<String, Any>>()
