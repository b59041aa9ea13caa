/*
 * Value holder for one long-term memory entry, with equality, hashing and text form over all five
 * fields.
 */
package cn.com.cyvera.bot.agent.workspace.memory;

public final class LongTermMemoryEntry {
    public final String body;
    public final String slug;
    public final String title;
    public final int tokens;
    public final long updatedAt;

    /**
     * Parameters come in a different order from the fields: tokens and updatedAt first, then slug,
     * title and body. Swapping two of the strings at a call site still compiles.
     */
    public LongTermMemoryEntry(int tokens, long updatedAt, String slug, String title, String body) {
        this.slug = slug;
        this.title = title;
        this.body = body;
        this.updatedAt = updatedAt;
        this.tokens = tokens;
    }

    public final boolean equals(Object other) {
        // The same instance is equal at once. Otherwise a non-entry is unequal, and an entry must
        // match on every field, including updatedAt and tokens.
        if (this != other) {
            if (!(other instanceof LongTermMemoryEntry)) {
                return false;
            }
            LongTermMemoryEntry longTermMemoryEntry = (LongTermMemoryEntry) other;
            if (!this.slug.equals(longTermMemoryEntry.slug) || !this.title.equals(longTermMemoryEntry.title) || !this.body.equals(longTermMemoryEntry.body) || this.updatedAt != longTermMemoryEntry.updatedAt || this.tokens != longTermMemoryEntry.tokens) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Folds slug, title, body, updatedAt and tokens in that order with multiplier 31, so equal
        // entries hash alike.
        return Integer.hashCode(this.tokens) + (Long.hashCode(this.updatedAt) + (this.body.hashCode() + (this.title.hashCode() + this.slug.hashCode() * 31) * 31) * 31) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("LongTermMemoryEntry(slug=");
        sb.append(this.slug);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", body=");
        sb.append(this.body);
        sb.append(", updatedAt=");
        sb.append(this.updatedAt);
        sb.append(", tokens=");
        sb.append(this.tokens);
        sb.append(")");
        return sb.toString();
    }
}
