/*
 * Checks and canonicalizes a model override. It requires a usable base URL, a profile id and a
 * model id, trims the text fields, cleans and trims headers, maps protocol and wire API names onto
 * a fixed set, and drops context limits that are not positive.
 */
package cn.com.cyvera.bot.agent;

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore;
import cn.com.cyvera.baselib.llm.ProviderCustomHeaderUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public abstract class AgentRuntimeModelsKt {
    /** Returns a trimmed, canonical copy of the override, or null if base URL, profile id or model id is missing. */
    public static final AgentModelOverride normalizedOrNull(AgentModelOverride agentModelOverride) {
        // The base URL is checked first, so an unusable URL returns null before any other field is
        // read.
        String apiBase = ModelProviderConfigStore.normalizeBaseUrl(agentModelOverride.apiBase);
        if (apiBase == null) {
            return null;
        }
        String providerProfileId = StringsKt.trim(agentModelOverride.providerProfileId).toString();
        if (providerProfileId.length() == 0) {
            return null;
        }
        String modelId = StringsKt.trim(agentModelOverride.modelId).toString();
        if (modelId.length() == 0) {
            return null;
        }
        String providerProfileName = agentModelOverride.providerProfileName;
        String profileName;
        // A missing or blank profile name becomes null, not an empty string.
        if (providerProfileName == null || (profileName = StringsKt.trim(providerProfileName).toString()) == null || profileName.length() <= 0) {
            profileName = null;
        }
        // The API key is trimmed and may end up empty; unlike the ids, an empty key does not
        // reject the override.
        String apiKey = StringsKt.trim(agentModelOverride.apiKey).toString();
        Map<String, String> sanitizedHeaders = ProviderCustomHeaderUtils.sanitizeCustomHeaders(agentModelOverride.customHeaders);
        // Header values are trimmed into a new insertion-ordered map sized for the sanitized
        // entries, keeping the sanitized map's iteration order.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>(MapsKt.mapCapacity(sanitizedHeaders.size()));
        for (Map.Entry<String, String> entry : sanitizedHeaders.entrySet()) {
            headers.put(entry.getKey(), StringsKt.trim(entry.getValue()).toString());
        }
        String protocolType = agentModelOverride.protocolType;
        String lowerCase = protocolType != null ? StringsKt.trim(protocolType).toString().toLowerCase(Locale.ROOT) : "";
        String protocol;
        // Matching ignores case after trimming, so " Anthropic " becomes "anthropic". Null, empty
        // or unknown names fall back to "openai_compatible".
        switch (lowerCase) {
            case "deepseek":
                protocol = "deepseek";
                break;
            case "anthropic":
                protocol = "anthropic";
                break;
            default:
                protocol = "openai_compatible";
                break;
        }
        String wireApi = agentModelOverride.wireApi;
        String normalizedWireApi;
        if (wireApi != null) {
            String lowerCase2 = StringsKt.trim(wireApi).toString().toLowerCase(Locale.ROOT);
            // Only "responses" is kept. The three listed chat spellings, any other value and a
            // null wire API all become "chat_completions".
            switch (lowerCase2) {
                case "responses":
                    normalizedWireApi = "responses";
                    break;
                case "chat-completions":
                case "chat/completions":
                case "chatcompletions":
                default:
                    normalizedWireApi = "chat_completions";
                    break;
            }
        } else {
            normalizedWireApi = "chat_completions";
        }
        Integer contextLimit = agentModelOverride.contextLimit;
        // Limits of zero or below become null; for example, -1 gives null while 8192 is kept.
        if (contextLimit == null || contextLimit.intValue() <= 0) {
            contextLimit = null;
        }
        return new AgentModelOverride(providerProfileId, profileName, modelId, apiBase, apiKey, headers, protocol, normalizedWireApi, contextLimit, agentModelOverride.providerSourceType);
    }
}
