/*
 * Gson type token that keeps the List<MemoryIndexEntry> element type for deserializing the memory
 * index.
 */
package cn.com.cyvera.bot.agent

import com.google.gson.reflect.TypeToken

class WorkspaceMemoryServiceLoadIndexTypeToken : TypeToken<List<MemoryIndexEntry>>()
