/*
 * Immutable value holding a single flag, useOfficialService; equals, hashCode and toString all
 * derive from that flag alone, so two instances with the same flag compare equal and hash alike.
 */
package cn.com.cyvera.baselib.llm;

public final class SceneOperationConfig {
    public final boolean useOfficialService;

    public SceneOperationConfig(boolean useOfficialService) {
        this.useOfficialService = useOfficialService;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false without a separate
        // check.
        if (!(obj instanceof SceneOperationConfig)) {
            return false;
        }
        SceneOperationConfig that = (SceneOperationConfig) obj;
        return this.useOfficialService == that.useOfficialService;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.useOfficialService);
    }

    @Override
    public final String toString() {
        return "SceneOperationConfig(useOfficialService=" + this.useOfficialService + ")";
    }
}
