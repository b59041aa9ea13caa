package cn.com.cyvera.baselib.llm;

/**
 * Singleton holder; INSTANCE is its only instance.
 */
public final class BailianProvider {
    public static final BailianProvider INSTANCE = new BailianProvider();

    public final ModelProviderProfile officialProfile() {
        return ModelProviderProfile.official("bailian-official", "阿里百炼", "https://dashscope.aliyuncs.com/compatible-mode/v1", "openai_compatible");
    }

    /** The compatible-mode path is part of the endpoint, so the host alone does not match. */
    public final boolean isOfficialBaseUrl(String baseUrl) {
        if (baseUrl == null) {
            return false;
        }
        try {
            java.net.URI uri = new java.net.URI(baseUrl.trim());
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "dashscope.aliyuncs.com".equalsIgnoreCase(uri.getHost())
                    && path.equals("/compatible-mode/v1");
        } catch (java.net.URISyntaxException e) {
            return false;
        }
    }
}
