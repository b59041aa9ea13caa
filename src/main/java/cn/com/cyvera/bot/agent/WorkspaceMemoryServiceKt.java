package cn.com.cyvera.bot.agent;

import java.util.List;

public abstract class WorkspaceMemoryServiceKt {
    /** Embeddings are compatible only when non-empty and of equal length. */
    public static final boolean embeddingsAreCompatible(
            List<?> queryEmbedding, List<?> recordEmbedding) {
        return !queryEmbedding.isEmpty() && queryEmbedding.size() == recordEmbedding.size();
    }
}
