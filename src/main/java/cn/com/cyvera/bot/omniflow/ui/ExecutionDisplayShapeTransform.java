/*
 * Holds a scale and a translation for each axis as four final floats. The code here only stores,
 * compares, hashes and prints them and never applies them to anything.
 */
package cn.com.cyvera.bot.omniflow.ui;

public final class ExecutionDisplayShapeTransform {
    public final float scaleX;
    public final float scaleY;
    public final float translateX;
    public final float translateY;

    public ExecutionDisplayShapeTransform(float scaleX, float scaleY, float translateX, float translateY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ExecutionDisplayShapeTransform)) {
            return false;
        }
        ExecutionDisplayShapeTransform executionDisplayShapeTransform = (ExecutionDisplayShapeTransform) other;
        // Float.compare makes NaN equal to NaN and keeps 0.0f and -0.0f apart, which keeps equals
        // in step with the Float.hashCode values used below.
        return Float.compare(this.scaleX, executionDisplayShapeTransform.scaleX) == 0 && Float.compare(this.scaleY, executionDisplayShapeTransform.scaleY) == 0 && Float.compare(this.translateX, executionDisplayShapeTransform.translateX) == 0 && Float.compare(this.translateY, executionDisplayShapeTransform.translateY) == 0;
    }

    public int hashCode() {
        // This is the same fold by 31 as the other value types, with translateY added last, giving
        // ((scaleX*31 + scaleY)*31 + translateX)*31 + translateY. All-zero fields hash to 0.
        return Float.hashCode(this.translateY) + ((Float.hashCode(this.scaleX) * 31 + Float.hashCode(this.scaleY)) * 31 + Float.hashCode(this.translateX)) * 31;
    }

    public String toString() {
        return "ExecutionDisplayShapeTransform(scaleX=" + this.scaleX + ", scaleY=" + this.scaleY + ", translateX=" + this.translateX + ", translateY=" + this.translateY + ")";
    }
}
