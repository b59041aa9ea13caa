package cn.com.cyvera.bot.vlm;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * Holds only static state and is never instantiated directly.
 */
public abstract class DebugCyveRaProviderBootstrap {

    public static final int $r8$clinit;

    // Scene ids and provider profile ids are built on class init; the results are not kept.
    static {
        $r8$clinit = 0;
        CollectionsKt.listOf(new String[]{"scene.dispatch.model", "scene.compactor.context.chat"});
        ArraysKt.toSet(new String[]{"debug-cyvera-chatgpt-luna", "debug-llmthu-glm"});
    }
}
