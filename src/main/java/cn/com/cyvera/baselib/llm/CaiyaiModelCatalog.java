/*
 * Parses the base URL and normalises its path. Only when scheme, host and base path all match the
 * compute pool is the trimmed, lower-cased model ID checked against the retired set.
 */
package cn.com.cyvera.baselib.llm;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;
import kotlin.text.StringsKt;

/**
 * Model availability rules for the Caiyai compute-pool endpoint: retired
 * models are reported as unavailable there, every other endpoint accepts any model.
 */
public abstract class CaiyaiModelCatalog {
    /**
     * Entries must be lower-case, because isAvailable lower-cases the ID before the lookup.
     */
    public static final Set retired = ArraysKt.toSet(
            new String[]{"fable-5", "claude-opus-5.5"});

    public static boolean isAvailable(String baseUrl, String modelId) {
        URI uri;
        try {
            // Any failure while trimming or parsing leaves uri null; the URL is then treated as
            // not the pool, so every model passes.
            uri = new URI(StringsKt.trim(baseUrl).toString());
        } catch (Throwable th) {
            uri = null;
        }
        if (uri == null) {
            return true;
        }
        String path = uri.getPath();
        // For example "/hackathon-api/compute-pool/v1/" trims to ".../compute-pool/v1", then drops
        // "/v1" to give "/hackathon-api/compute-pool"; scheme and host compare case-insensitively.
        String basePath = StringsKt.removeSuffix(StringsKt.trimEnd(path == null ? "" : path, '/'), "/v1");
        if (!StringsKt.equals(uri.getScheme(), "https", true) || !StringsKt.equals(uri.getHost(), "api.caiyai.com", true) || !basePath.equals("/hackathon-api/compute-pool")) {
            return true;
        }
        String vId = StringsKt.trim(modelId).toString();
        Locale locale = Locale.ROOT;
        // Locale.ROOT keeps casing independent of the device locale; " Claude-Opus-5.5 " becomes
        // "claude-opus-5.5", which is retired, so the result is false.
        String vId2 = vId.toLowerCase(locale);
        return !retired.contains(vId2);
    }
}
