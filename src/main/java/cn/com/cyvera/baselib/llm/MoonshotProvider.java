/*
 * Supplies the official Kimi profile for the Moonshot OpenAI-compatible endpoint and recognises
 * its base URL through the shared HTTPS host matcher.
 */
package cn.com.cyvera.baselib.llm;

/**
 * Singleton holder; INSTANCE is its only instance.
 */
public final class MoonshotProvider {
    public static final MoonshotProvider INSTANCE = new MoonshotProvider();

    public final ModelProviderProfile officialProfile() {
        return ModelProviderProfile.official("moonshot-official", "Kimi", "https://api.moonshot.cn/v1", "openai_compatible");
    }

    public final boolean isOfficialBaseUrl(String baseUrl) {
        // Only the host name is passed, so the matcher alone decides which schemes and paths
        // count.
        return OfficialProviderUrlMatcher.matchesHttpsHostWithOptionalV1(baseUrl, "api.moonshot.cn");
    }
}
