package cn.com.cyvera.baselib.llm;

/**
 * Singleton holder with no members; INSTANCE is its only instance.
 */
public final class MimoProvider {
    public static final MimoProvider INSTANCE = new MimoProvider();
}
