/*
 * Gives Gson the full stored-profile list type for decoding the saved JSON.
 */
package cn.com.cyvera.baselib.llm

import com.google.gson.reflect.TypeToken

internal class DecodeProfilesJsonStrictType :
        TypeToken<List<ModelProviderConfigStore.StoredModelProviderProfile>>()
