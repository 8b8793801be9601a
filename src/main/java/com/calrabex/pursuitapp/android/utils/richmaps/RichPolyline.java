/*
 * Draws a polyline onto a bitmap as separate straight segments. doDraw hands the shape's points to
 * drawStroke, which walks them in order and skips any point without a position. It gives
 * uncoloured points the shape's strokeColor and draws each consecutive pair through drawSegment,
 * plus one closing segment when the shape is closed. drawSegment projects both map positions to
 * screen pixels, shifts them into bitmap coordinates, and colours the line with a two-point
 * gradient, the start point's colour, or the shape's shader.
 */
package com.calrabex.pursuitapp.android.utils.richmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Shader;

import com.google.android.gms.maps.Projection;

import java.util.List;

/**
 * A polyline (only rendered straight lines, no curves) drawn onto a bitmap.
 */
public class RichPolyline extends RichShape {
    RichPolyline(int zIndex, List<RichPoint> points, int strokeWidth, Paint.Cap strokeCap, Paint.Join strokeJoin, PathEffect pathEffect,
                 MaskFilter maskFilter, Shader strokeShader, boolean closed, Integer strokeColor, boolean antialias,
                 boolean linearGradient) {
        super(zIndex, points, strokeWidth, strokeCap, strokeJoin, pathEffect, maskFilter, strokeShader, closed, strokeColor, antialias, linearGradient);
    }

    @Override
    public void doDraw(Bitmap output, Projection projection, int w, int h, int viewWidth, int viewHeight) {
        drawStroke(output, projection, points, w, h, viewWidth, viewHeight);
    }

    protected void drawStroke(Bitmap output, Projection projection, List<RichPoint> points, int w, int h, int viewWidth, int viewHeight) {
        Canvas canvas = new Canvas(output);
        Paint paint = getDefaultStrokePaint();
        RichPoint prevPoint = null;
        RichPoint startPoint = null;

        boolean first = true;
        for (RichPoint ep : points) {
            // A fresh paint for every point keeps a shader or colour set for one segment from
            // leaking into the next; the closing segment reuses the last one, whose colour or
            // shader it overwrites anyway.
            paint = getDefaultStrokePaint();
            if (ep.getPosition() != null) {
                if (first) {
                    startPoint = ep;
                    first = false;
                }
                // drawSegment unboxes both endpoints' colours, so each point that gets drawn needs
                // a colour by the time it becomes a segment end.
                if (ep.getColor() == null) {
                    ep.color(strokeColor);
                }
                if (prevPoint != null) {
                    drawSegment(canvas, paint, projection, prevPoint, ep, w, h, viewWidth, viewHeight);
                }
                prevPoint = ep;
            }
        }
        // A single positioned point still passes this check and yields a zero-length line from the
        // point to itself.
        if (closed && startPoint != null && prevPoint != null) {
            drawSegment(canvas, paint, projection, prevPoint, startPoint, w, h, viewWidth, viewHeight);
        }
    }

    private void drawSegment(Canvas canvas, Paint paint, Projection projection,
                             RichPoint prevPoint, RichPoint ep, int w, int h, int viewWidth, int viewHeight) {

        Point endPoint = projection.toScreenLocation(ep.getPosition());
        Point startPoint = projection.toScreenLocation(prevPoint.getPosition());

        // Screen coordinates are relative to the view, so adding half the difference between view
        // and bitmap size recentres them, e.g. viewWidth 1080, w 1200, screen x 100 gives 100 +
        // 540 - 600 = 40.
        int startX = startPoint.x + (viewWidth / 2) - (w / 2);
        int startY = startPoint.y + (viewHeight / 2) - (h / 2);
        int endX = endPoint.x + (viewWidth / 2) - (w / 2);
        int endY = endPoint.y + (viewHeight / 2) - (h / 2);
        
        if (linearGradient) {
            int[] segmentColors = {(prevPoint.getColor()), (ep.getColor())};
            paint.setShader(new LinearGradient(startX, startY, endX, endY, segmentColors, null, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(prevPoint.getColor());
        }
        // Applied after the gradient or colour, so a shape-level shader overrides both.
        if (strokeShader != null) {
            paint.setShader(strokeShader);
        }
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    /**
     * Get the default stroke paint
     *
     * @return paint
     */
    protected Paint getDefaultStrokePaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(antialias);
        paint.setStrokeCap(strokeCap);
        paint.setStrokeJoin(strokeJoin);
        paint.setPathEffect(pathEffect);
        paint.setMaskFilter(maskFilter);

        return paint;
    }
}
