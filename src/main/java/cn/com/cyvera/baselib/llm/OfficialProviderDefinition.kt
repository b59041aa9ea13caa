package cn.com.cyvera.baselib.llm

/**
 * A vendor in the official provider table: its key, the id of its official profile, and the
 * provider singleton's profile factory and base-URL matcher (read as fields from Java).
 */
class OfficialProviderDefinition(
    @JvmField val key: String,
    @JvmField val profileId: String,
    @JvmField val displayName: String,
    @JvmField val defaultBaseUrl: String,
    @JvmField val protocolType: String,
    @JvmField val officialProfileFactory: () -> ModelProviderProfile,
    @JvmField val officialBaseUrlMatcher: (String?) -> Boolean,
)
