/*
 * Immutable value with an enabled flag, a CloudServiceAccessState and a checkedAt number;
 * equality, hashing and toString all use exactly these three fields.
 */
package cn.com.cyvera.bot.update;

import cn.com.cyvera.baselib.account.CloudServiceAccessState;

public final class ParsedCloudServicePolicy {
    public final boolean enabled;
    public final CloudServiceAccessState access;
    public final long checkedAt;

    public ParsedCloudServicePolicy(boolean enabled, CloudServiceAccessState access, long checkedAt) {
        this.enabled = enabled;
        this.access = access;
        this.checkedAt = checkedAt;
    }

    @Override
    public final String toString() {
        return "ParsedCloudServicePolicy(enabled=" + enabled + ", access=" + access + ", checkedAt=" + checkedAt + ")";
    }

    @Override
    public final int hashCode() {
        // Starts at 1231 for true or 1237 for false; each later field is added after multiplying
        // the running result by 31.
        int result = Boolean.hashCode(enabled);
        // An instance built with a null access throws NullPointerException from hashCode and from
        // its own equals, since access is dereferenced in both.
        result = 31 * result + access.hashCode();
        result = 31 * result + Long.hashCode(checkedAt);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedCloudServicePolicy)) {
            return false;
        }
        ParsedCloudServicePolicy that = (ParsedCloudServicePolicy) other;
        return this.enabled == that.enabled && this.access.equals(that.access) && this.checkedAt == that.checkedAt;
    }
}
