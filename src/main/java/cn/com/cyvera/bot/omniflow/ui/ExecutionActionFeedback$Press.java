/*
 * A single press at point (x, y), whether it is a long press, how long it is held in milliseconds
 * and the haptic to pair with it. Every field is final and set once by the constructor. getHaptic
 * exposes the haptic through ExecutionActionFeedback, and equals, hashCode and toString use all
 * five fields.
 */
package cn.com.cyvera.bot.omniflow.ui;

public final class ExecutionActionFeedback$Press implements ExecutionActionFeedback {
    public final float x;
    public final float y;
    public final boolean longPress;
    public final long holdDurationMs;
    public final ExecutionHapticType haptic;

    public ExecutionActionFeedback$Press(float x, float y, boolean longPress, long holdDurationMs, ExecutionHapticType haptic) {
        this.x = x;
        this.y = y;
        this.longPress = longPress;
        this.holdDurationMs = holdDurationMs;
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
        if (!(other instanceof ExecutionActionFeedback$Press)) {
            return false;
        }
        ExecutionActionFeedback$Press press = (ExecutionActionFeedback$Press) other;
        // Float.compare counts NaN as equal to NaN and treats 0.0f and -0.0f as different, as
        // Float.hashCode does, so equal presses get equal hash codes.
        return Float.compare(this.x, press.x) == 0 && Float.compare(this.y, press.y) == 0 && this.longPress == press.longPress && this.holdDurationMs == press.holdDurationMs && this.haptic == press.haptic;
    }

    public int hashCode() {
        return ((((Float.hashCode(this.x) * 31 + Float.hashCode(this.y)) * 31 + Boolean.hashCode(this.longPress)) * 31 + Long.hashCode(this.holdDurationMs)) * 31) + this.haptic.hashCode();
    }

    public String toString() {
        return "Press(x=" + this.x + ", y=" + this.y + ", longPress=" + this.longPress + ", holdDurationMs=" + this.holdDurationMs + ", haptic=" + this.haptic + ")";
    }
}
