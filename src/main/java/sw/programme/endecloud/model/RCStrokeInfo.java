/*
 * Immutable point of a stroke: x and y as floats plus a continued flag, set in the constructor and
 * read through getters with no range checks.
 */
package sw.programme.endecloud.model;

public class RCStrokeInfo {
    private final float x;
    private final float y;
    private final boolean continued;

    public RCStrokeInfo(float x, float y, boolean continued) {
        this.x = x;
        this.y = y;
        this.continued = continued;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isContinued() {
        return continued;
    }
}
