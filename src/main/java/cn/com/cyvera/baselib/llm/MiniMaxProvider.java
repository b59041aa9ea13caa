/*
 * Supplies MiniMax's official profile with its OpenAI-compatible base URL and checks base URLs
 * against its host through the shared matcher.
 */
package cn.com.cyvera.baselib.llm;

/**
 * Singleton holder; INSTANCE is its only instance.
 */
public final class MiniMaxProvider {
    public static final MiniMaxProvider INSTANCE = new MiniMaxProvider();

    public final ModelProviderProfile officialProfile() {
        return ModelProviderProfile.official("minimax-official", "MiniMax", "https://api.minimaxi.com/v1", "openai_compatible");
    }

    public final boolean isOfficialBaseUrl(String baseUrl) {
        // Only the host name is passed, so the matcher alone decides which schemes and paths
        // count.
        return OfficialProviderUrlMatcher.matchesHttpsHostWithOptionalV1(baseUrl, "api.minimaxi.com");
    }
}
