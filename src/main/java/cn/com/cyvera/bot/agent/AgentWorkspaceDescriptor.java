/*
 * Describes an agent workspace by id, Android root path, URI root and current Android working
 * directory. equals compares only these four fields. hashCode and toString also fold in fixed
 * values: /workspace as the root, current and shell paths, and shared_root as the retention
 * policy.
 */
package cn.com.cyvera.bot.agent;

public final class AgentWorkspaceDescriptor {
    public final String androidCurrentCwd;
    public final String androidRootPath;
    public final String id;
    public final String uriRoot;

    public AgentWorkspaceDescriptor(String id, String androidRootPath, String uriRoot, String androidCurrentCwd) {
        this.id = id;
        this.androidRootPath = androidRootPath;
        this.uriRoot = uriRoot;
        this.androidCurrentCwd = androidCurrentCwd;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof AgentWorkspaceDescriptor)) {
                return false;
            }
            AgentWorkspaceDescriptor agentWorkspaceDescriptor = (AgentWorkspaceDescriptor) obj;
            // All four fields are compared, and none may be null, since each one is dereferenced.
            return this.id.equals(agentWorkspaceDescriptor.id) && this.androidRootPath.equals(agentWorkspaceDescriptor.androidRootPath) && this.uriRoot.equals(agentWorkspaceDescriptor.uriRoot) && this.androidCurrentCwd.equals(agentWorkspaceDescriptor.androidCurrentCwd);
        }
        return true;
    }

    // The fixed "/workspace" and "shared_root" properties are folded in as constant terms
    public final int hashCode() {
        // The multiply-by-31 chain follows the same field order as toString, so moving a field or
        // changing a fixed value means updating the constant terms here too.
        int partial = ((this.id.hashCode() * 31 + 462664006) * 31 + this.androidRootPath.hashCode()) * 31;
        int withUriRoot = ((this.uriRoot.hashCode() + partial) * 31 + 462664006) * 31;
        return ((this.androidCurrentCwd.hashCode() + withUriRoot) * 31 + 462664006) * 31 + 531661948;
    }

    public final String toString() {
        // The fixed paths and retention policy are written out as literal text rather than read
        // from fields, so they must be kept in step with the constants in hashCode.
        StringBuilder sb = new StringBuilder("AgentWorkspaceDescriptor(id=").append(this.id).append(", rootPath=/workspace, androidRootPath=").append(this.androidRootPath).append(", uriRoot=");
        return sb.append(this.uriRoot).append(", currentCwd=/workspace, androidCurrentCwd=").append(this.androidCurrentCwd).append(", shellRootPath=/workspace, retentionPolicy=shared_root)").toString();
    }
}
