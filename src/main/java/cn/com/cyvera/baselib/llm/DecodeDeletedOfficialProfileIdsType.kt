/*
 * Captures List<String> as a Gson type token so the element type survives erasure.
 */
package cn.com.cyvera.baselib.llm

import com.google.gson.reflect.TypeToken

class DecodeDeletedOfficialProfileIdsType : TypeToken<List<String>>()
