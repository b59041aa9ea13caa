/*
 * Gives Mimo's official OpenAI-compatible endpoint as a provider profile and recognises that base
 * URL through the shared HTTPS host matcher.
 */
package cn.com.cyvera.baselib.llm;

/**
 * Singleton holder; INSTANCE is its only instance.
 */
public final class MimoProvider {
    public static final MimoProvider INSTANCE = new MimoProvider();

    public final ModelProviderProfile officialProfile() {
        return ModelProviderProfile.official("mimo-official", "Mimo", "https://api.xiaomimimo.com/v1", "openai_compatible");
    }

    public final boolean isOfficialBaseUrl(String baseUrl) {
        // Only the host name is passed, so the matcher alone decides which schemes and paths
        // count.
        return OfficialProviderUrlMatcher.matchesHttpsHostWithOptionalV1(baseUrl, "api.xiaomimimo.com");
    }
}
