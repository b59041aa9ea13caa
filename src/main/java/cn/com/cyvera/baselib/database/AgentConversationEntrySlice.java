/*
 * Value holder that pairs an AgentConversationEntry with the full byte lengths of its summary and
 * payloadJson, as computed by the page and lookup queries. Two slices are equal when their entries
 * are equal and both lengths match. hashCode folds the same three fields, so equal slices hash
 * alike.
 */
package cn.com.cyvera.baselib.database;

public final class AgentConversationEntrySlice {
    public final AgentConversationEntry entry;
    public final long payloadBytes;
    public final long summaryBytes;

    public AgentConversationEntrySlice(AgentConversationEntry agentConversationEntry, long summaryBytes, long payloadBytes) {
        this.entry = agentConversationEntry;
        this.summaryBytes = summaryBytes;
        this.payloadBytes = payloadBytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof AgentConversationEntrySlice)) {
                return false;
            }
            AgentConversationEntrySlice agentConversationEntrySlice = (AgentConversationEntrySlice) obj;
            if (!this.entry.equals(agentConversationEntrySlice.entry) || this.summaryBytes != agentConversationEntrySlice.summaryBytes || this.payloadBytes != agentConversationEntrySlice.payloadBytes) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int entryHash = this.entry.hashCode() * 31;
        int combined = (Long.hashCode(this.summaryBytes) + entryHash) * 31;
        // The result is (entry.hashCode() * 31 + hash of summaryBytes) * 31 + hash of
        // payloadBytes, with int overflow wrapping around.
        return Long.hashCode(this.payloadBytes) + combined;
    }

    @Override
    public final String toString() {
        return "AgentConversationEntrySlice(entry=" + this.entry + ", summaryBytes=" + this.summaryBytes + ", payloadBytes=" + this.payloadBytes + ")";
    }
}
