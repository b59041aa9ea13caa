package cn.com.cyvera.baselib.llm;

/**
 * Singleton holder with no members; INSTANCE is its only instance.
 */
public final class BailianProvider {
    public static final BailianProvider INSTANCE = new BailianProvider();
}
