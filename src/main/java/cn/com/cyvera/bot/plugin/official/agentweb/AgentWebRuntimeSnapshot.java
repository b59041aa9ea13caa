/*
 * Captures a runtime's state at one moment: whether it is running and the transcript text taken
 * from it, compared by both values.
 */
package cn.com.cyvera.bot.plugin.official.agentweb;

public final class AgentWebRuntimeSnapshot {
    public final boolean running;
    public final String transcript;

    public AgentWebRuntimeSnapshot(boolean running, String transcript) {
        this.running = running;
        this.transcript = transcript;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AgentWebRuntimeSnapshot)) {
            return false;
        }
        AgentWebRuntimeSnapshot agentWebRuntimeSnapshot = (AgentWebRuntimeSnapshot) obj;
        // The transcript is dereferenced here and in hashCode, so a null transcript throws
        // NullPointerException in either method.
        return this.running == agentWebRuntimeSnapshot.running && this.transcript.equals(agentWebRuntimeSnapshot.transcript);
    }

    public String toString() {
        return "AgentWebRuntimeSnapshot(running=" + this.running + ", transcript=" + this.transcript + ")";
    }

    public int hashCode() {
        return this.transcript.hashCode() + (Boolean.hashCode(this.running) * 31);
    }
}
