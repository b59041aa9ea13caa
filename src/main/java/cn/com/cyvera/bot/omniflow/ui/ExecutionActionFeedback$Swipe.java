/*
 * A swipe from (x1, y1) to (x2, y2) that lasts durationMs milliseconds, with the haptic that
 * getHaptic returns through ExecutionActionFeedback. Every field is final and set once by the
 * constructor, and equals, hashCode and toString all use all six fields.
 */
package cn.com.cyvera.bot.omniflow.ui;

public final class ExecutionActionFeedback$Swipe implements ExecutionActionFeedback {
    public final float x1;
    public final float y1;
    public final float x2;
    public final float y2;
    public final long durationMs;
    public final ExecutionHapticType haptic;

    public ExecutionActionFeedback$Swipe(float x1, float y1, float x2, float y2, long durationMs, ExecutionHapticType haptic) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.durationMs = durationMs;
        this.haptic = haptic;
    }

    @Override // cn.com.cyvera.bot.omniflow.ui.ExecutionActionFeedback
    public ExecutionHapticType getHaptic() {
        return this.haptic;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExecutionActionFeedback$Swipe)) {
            return false;
        }
        ExecutionActionFeedback$Swipe swipe = (ExecutionActionFeedback$Swipe) other;
        return Float.compare(this.x1, swipe.x1) == 0 && Float.compare(this.y1, swipe.y1) == 0 && Float.compare(this.x2, swipe.x2) == 0 && Float.compare(this.y2, swipe.y2) == 0 && this.durationMs == swipe.durationMs && this.haptic == swipe.haptic;
    }

    public int hashCode() {
        // Folds the fields left to right as h = h * 31 + next, starting from Float.hashCode(x1).
        // With all coordinates 0.0f and durationMs 0, the sum is 0 before haptic.hashCode() is
        // added.
        return (((((Float.hashCode(this.x1) * 31 + Float.hashCode(this.y1)) * 31 + Float.hashCode(this.x2)) * 31 + Float.hashCode(this.y2)) * 31 + Long.hashCode(this.durationMs)) * 31) + this.haptic.hashCode();
    }

    public String toString() {
        return "Swipe(x1=" + this.x1 + ", y1=" + this.y1 + ", x2=" + this.x2 + ", y2=" + this.y2 + ", durationMs=" + this.durationMs + ", haptic=" + this.haptic + ")";
    }
}
