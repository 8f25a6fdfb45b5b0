package curves;

import android.graphics.PointF;

/**
 * The two control points of one cubic Bézier segment (written for the build: the first commit
 * reads it as curves.ControlPointPair and bezier.ControlPointPair but holds no file of it).
 * control1 belongs to the segment's start point, control2 to its end point.
 */
public final class ControlPointPair {

    public final PointF control1;
    public final PointF control2;

    public ControlPointPair(PointF control1, PointF control2) {
        this.control1 = control1;
        this.control2 = control2;
    }
}
