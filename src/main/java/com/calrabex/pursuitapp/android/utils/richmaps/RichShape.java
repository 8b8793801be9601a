package com.calrabex.pursuitapp.android.utils.richmaps;

import android.graphics.Bitmap;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Shader;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape drawn by a RichLayer onto its bitmap, with its own stroke symbology. Shapes of a layer
 * are drawn in ascending zIndex.
 */
public abstract class RichShape {
    protected int zIndex;
    protected List<RichPoint> points = new ArrayList<>();
    protected int strokeWidth;
    protected Paint.Cap strokeCap;
    protected Paint.Join strokeJoin;
    protected PathEffect pathEffect;
    protected MaskFilter maskFilter;
    protected Shader strokeShader;
    protected boolean closed;
    protected Integer strokeColor;
    protected boolean antialias;
    protected boolean linearGradient;

    RichShape(int zIndex, List<RichPoint> points, int strokeWidth, Paint.Cap strokeCap, Paint.Join strokeJoin, PathEffect pathEffect,
              MaskFilter maskFilter, Shader strokeShader, boolean closed, Integer strokeColor, boolean antialias,
              boolean linearGradient) {
        this.zIndex = zIndex;
        if (points != null) this.points.addAll(points);
        this.strokeWidth = strokeWidth;
        this.strokeCap = strokeCap;
        this.strokeJoin = strokeJoin;
        this.pathEffect = pathEffect;
        this.maskFilter = maskFilter;
        this.strokeShader = strokeShader;
        this.closed = closed;
        this.strokeColor = strokeColor;
        this.antialias = antialias;
        this.linearGradient = linearGradient;
    }

    public int getZIndex() {
        return zIndex;
    }

    /**
     * Draws the shape onto the bitmap, which is centred over a view of viewWidth x viewHeight
     * whose screen coordinates the projection gives. A shape whose points all lie off the view
     * (beyond half a stroke) is skipped.
     */
    public void draw(Bitmap output, Projection projection, int viewWidth, int viewHeight) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (RichPoint point : points) {
            if (point.getPosition() == null) continue;
            Point p = projection.toScreenLocation(point.getPosition());
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        // No positioned point: minX stays above maxX and nothing intersects.
        double margin = strokeWidth / 2.0;
        if (!RichUtils.intersectsRectangle(minX - margin, minY - margin, maxX + margin, maxY + margin, 0, 0, viewWidth, viewHeight)) {
            return;
        }

        doDraw(output, projection, output.getWidth(), output.getHeight(), viewWidth, viewHeight);
    }

    /**
     * Draws onto the output bitmap of w x h pixels, centred over a view of viewWidth x viewHeight
     * pixels: a screen location (x, y) lands on bitmap pixel
     * (x + viewWidth / 2 - w / 2, y + viewHeight / 2 - h / 2).
     */
    public abstract void doDraw(Bitmap output, Projection projection, int w, int h, int viewWidth, int viewHeight);
}
