/*
 * Holds, as a value compared by both fields, whether a route supports continuing with tool images,
 * together with a label for that route.
 */
package cn.com.cyvera.bot.agent;

public final class AgentToolImageContinuationPolicy {
    /**
     * Fallback policy: continuation supported, with the route labelled "unknown".
     */
    public static final AgentToolImageContinuationPolicy DEFAULT = new AgentToolImageContinuationPolicy(true, "unknown");
    public final String routeLabel;
    public final boolean supportsToolImageContinuation;

    public AgentToolImageContinuationPolicy(boolean supportsToolImageContinuation, String routeLabel) {
        this.supportsToolImageContinuation = supportsToolImageContinuation;
        this.routeLabel = routeLabel;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof AgentToolImageContinuationPolicy)) {
                return false;
            }
            AgentToolImageContinuationPolicy agentToolImageContinuationPolicy = (AgentToolImageContinuationPolicy) obj;
            // routeLabel must not be null, because equals and hashCode call it without a check.
            if (this.supportsToolImageContinuation != agentToolImageContinuationPolicy.supportsToolImageContinuation || !this.routeLabel.equals(agentToolImageContinuationPolicy.routeLabel)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Gives 31 times the boolean's hash plus the label's hash, which keeps it consistent with
        // equals over the same two fields.
        return this.routeLabel.hashCode() + (Boolean.hashCode(this.supportsToolImageContinuation) * 31);
    }

    public final String toString() {
        return "AgentToolImageContinuationPolicy(supportsToolImageContinuation=" + this.supportsToolImageContinuation + ", routeLabel=" + this.routeLabel + ")";
    }
}
