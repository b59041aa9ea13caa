package cn.com.cyvera.baselib.llm;

/**
 * Singleton holder with no members; INSTANCE is its only instance.
 */
public final class MoonshotProvider {
    public static final MoonshotProvider INSTANCE = new MoonshotProvider();
}
