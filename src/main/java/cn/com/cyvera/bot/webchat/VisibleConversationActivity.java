/*
 * Immutable value of a createdAt long and an isNa flag; equals, hashCode and toString all derive
 * from both fields.
 */
package cn.com.cyvera.bot.webchat;

public final class VisibleConversationActivity {
    public final long createdAt;
    public final boolean isNa;

    public VisibleConversationActivity(long createdAt, boolean isNa) {
        this.createdAt = createdAt;
        this.isNa = isNa;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VisibleConversationActivity)) {
            return false;
        }
        VisibleConversationActivity visibleConversationActivity = (VisibleConversationActivity) other;
        // Matches only when createdAt and isNa are both equal, so equal instances also share the
        // hash below.
        return this.createdAt == visibleConversationActivity.createdAt && this.isNa == visibleConversationActivity.isNa;
    }

    @Override
    public final int hashCode() {
        // Example: createdAt 5 and isNa false give 5 * 31 + 1237 = 1392; with isNa true the flag
        // adds 1231 instead.
        int i = Long.hashCode(this.createdAt) * 31;
        return Boolean.hashCode(this.isNa) + i;
    }

    @Override
    public final String toString() {
        return "VisibleConversationActivity(createdAt=" + this.createdAt + ", isNa=" + this.isNa + ")";
    }
}
