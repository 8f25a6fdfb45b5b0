package app.widget;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import curves.ControlPointPair;

/**
 * Control points of a smooth curve through a row of points (written for the build: the first
 * commit calls it as app.widget.CurveHelper(8).computeControlPoints(points), and in obfuscated form
 * as androidx.appcompat.widget.m_2(8).d(points), but holds no file of it). The curve is the cubic
 * Bézier spline whose segments meet with equal first and second derivatives and whose ends have no
 * curvature; one {@link ControlPointPair} is returned for each gap between neighbouring points.
 */
public final class CurveHelper {

    /** The kind that the callers pass (8, control points); it is kept as given. */
    public final int kind;

    public CurveHelper(int kind) {
        this.kind = kind;
    }

    public ArrayList<ControlPointPair> computeControlPoints(List<PointF> points) {
        ArrayList<ControlPointPair> pairs = new ArrayList<>();
        int n = points.size() - 1;
        if (n < 1) {
            return pairs;
        }
        if (n == 1) {
            PointF p0 = points.get(0);
            PointF p1 = points.get(1);
            PointF first = new PointF((2 * p0.x + p1.x) / 3, (2 * p0.y + p1.y) / 3);
            pairs.add(new ControlPointPair(first, new PointF(2 * first.x - p0.x, 2 * first.y - p0.y)));
            return pairs;
        }

        float[] rhsX = new float[n];
        float[] rhsY = new float[n];
        for (int i = 1; i < n - 1; i++) {
            rhsX[i] = 4 * points.get(i).x + 2 * points.get(i + 1).x;
            rhsY[i] = 4 * points.get(i).y + 2 * points.get(i + 1).y;
        }
        rhsX[0] = points.get(0).x + 2 * points.get(1).x;
        rhsY[0] = points.get(0).y + 2 * points.get(1).y;
        rhsX[n - 1] = (8 * points.get(n - 1).x + points.get(n).x) / 2f;
        rhsY[n - 1] = (8 * points.get(n - 1).y + points.get(n).y) / 2f;

        float[] firstX = solve(rhsX);
        float[] firstY = solve(rhsY);

        for (int i = 0; i < n; i++) {
            PointF first = new PointF(firstX[i], firstY[i]);
            PointF second;
            if (i < n - 1) {
                second = new PointF(2 * points.get(i + 1).x - firstX[i + 1], 2 * points.get(i + 1).y - firstY[i + 1]);
            } else {
                second = new PointF((points.get(n).x + firstX[n - 1]) / 2, (points.get(n).y + firstY[n - 1]) / 2);
            }
            pairs.add(new ControlPointPair(first, second));
        }
        return pairs;
    }

    /** Solves the tridiagonal system of the first control points (1 4 1 rows, 2 and 7/2 at the ends). */
    private static float[] solve(float[] rhs) {
        int n = rhs.length;
        float[] x = new float[n];
        float[] tmp = new float[n];
        float b = 2f;
        x[0] = rhs[0] / b;
        for (int i = 1; i < n; i++) {
            tmp[i] = 1 / b;
            b = (i < n - 1 ? 4f : 3.5f) - tmp[i];
            x[i] = (rhs[i] - x[i - 1]) / b;
        }
        for (int i = 1; i < n; i++) {
            x[n - i - 1] -= tmp[n - i] * x[n - i];
        }
        return x;
    }
}
