/*
 * Records how a runtime launch request ended as an immutable pair of flags: whether it started the
 * runtime, and whether one was already running.
 */
package cn.com.cyvera.bot.plugin.official.agentweb;

public final class AgentWebRuntimeLaunch {
    public final boolean alreadyRunning;
    public final boolean started;

    public AgentWebRuntimeLaunch(boolean started, boolean alreadyRunning) {
        this.started = started;
        this.alreadyRunning = alreadyRunning;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AgentWebRuntimeLaunch)) {
            return false;
        }
        AgentWebRuntimeLaunch agentWebRuntimeLaunch = (AgentWebRuntimeLaunch) obj;
        return this.started == agentWebRuntimeLaunch.started && this.alreadyRunning == agentWebRuntimeLaunch.alreadyRunning;
    }

    public String toString() {
        return "AgentWebRuntimeLaunch(started=" + this.started + ", alreadyRunning=" + this.alreadyRunning + ")";
    }

    public int hashCode() {
        // The hash takes the fields in constructor order, started then alreadyRunning.
        // Boolean.hashCode gives 1231 for true and 1237 for false, so started=true with
        // alreadyRunning=false hashes to 1231*31+1237 = 39398.
        return Boolean.hashCode(this.alreadyRunning) + (Boolean.hashCode(this.started) * 31);
    }
}
