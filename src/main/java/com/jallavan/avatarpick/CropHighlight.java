/*
 * Keeps one crop box for the crop screen and paints it. CropImageView calls draw on every frame
 * and moveBy for each drag step, and both go through the view's image matrix, so the box follows
 * however the picture is fitted. setup must run before draw, moveBy or getCropRect, because
 * imageRect and cropRect stay null until then.
 */
package com.jallavan.avatarpick;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * The crop box over a CropImageView, kept in image coordinates and drawn through the view's current
 * image matrix: the picture outside it is dimmed, and the focused box is outlined.
 */
public class CropHighlight {

    private final CropImageView view;
    private final Paint dimPaint = new Paint();
    private final Paint outlinePaint = new Paint();
    private Rect imageRect;
    private RectF cropRect;
    private boolean circle;
    private boolean focused;

    public CropHighlight(CropImageView view) {
        this.view = view;
        // Translucent black, painted over everything outside the box.
        dimPaint.setColor(0x88000000);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setAntiAlias(true);
    }

    /**
     * The aspect ratio of cropRect is kept when the box moves; it only moves, within imageRect.
     */
    public void setup(Matrix matrix, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
        this.imageRect = imageRect;
        this.cropRect = cropRect;
        this.circle = circle;
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    /**
     * The box in image pixels.
     */
    public Rect getCropRect() {
        // Each edge is truncated toward zero, so a left edge at 10.7 becomes pixel 10.
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    /**
     * Moves the box by a distance in screen pixels, staying inside the picture.
     */
    void moveBy(float dx, float dy) {
        // mapRadius(1f) gives how many screen pixels one picture pixel spans under the fit matrix.
        // Dividing by it turns the drag into picture pixels: at scale 2, a 40-pixel drag moves the
        // box 20.
        float scale = view.getImageMatrix().mapRadius(1f);
        // The step is clamped to the room left on each side. With the box's right edge 5 pixels
        // from the picture's right edge, a 20-pixel step right becomes 5.
        float x = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx / scale));
        float y = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy / scale));
        cropRect.offset(x, y);
        view.invalidate();
    }

    void draw(Canvas canvas) {
        RectF drawRect = new RectF();
        view.getImageMatrix().mapRect(drawRect, cropRect);
        Path path = new Path();
        if (circle) {
            path.addOval(drawRect, Path.Direction.CW);
        } else {
            path.addRect(drawRect, Path.Direction.CW);
        }
        canvas.save();
        // Clipping the box away before the full-view fill dims only what lies outside it. save and
        // restore stop that clip from cutting off the outline drawn next.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), dimPaint);
        canvas.restore();
        if (focused) {
            canvas.drawPath(path, outlinePaint);
        }
    }
}
