package cn.com.cyvera.baselib.llm;

/**
 * Singleton holder with no members; INSTANCE is its only instance.
 */
public final class MiniMaxProvider {
    public static final MiniMaxProvider INSTANCE = new MiniMaxProvider();
}
