/*
 * Displays the picture under a matrix that fits and centres it, then paints each CropHighlight
 * over the picture. The matrix is rebuilt whenever the picture is shown anew or the view is laid
 * out. A drag is turned into screen-pixel steps and passed to whichever highlight AvatarCropper
 * has selected. setCropper must be called before the first touch, since every touch reads the
 * cropper's selected highlight.
 */
package com.jallavan.avatarpick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the picture to crop, fitted and centred, with the crop boxes over it; a drag moves the
 * selected box.
 */
public class CropImageView extends ImageView {

    /**
     * Read in order by onDraw and replaceBitmap; later boxes paint over earlier ones.
     */
    public List<CropHighlight> highlightViews = new ArrayList<CropHighlight>();

    private AvatarCropper cropper;
    private Bitmap bitmap;
    private int cropRatioX = 1;
    private int cropRatioY = 1;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX lets center set the image matrix by hand, and the highlights map through that
        // same matrix.
        setScaleType(ScaleType.MATRIX);
    }

    public void setCropRatio(int cropRatioX, int cropRatioY) {
        this.cropRatioX = cropRatioX;
        this.cropRatioY = cropRatioY;
    }

    public void setCropper(AvatarCropper cropper) {
        this.cropper = cropper;
    }

    /**
     * Scale against the fitted picture; the picture is not zoomed, so always 1.
     */
    public float getScale() {
        return 1f;
    }

    public void showBitmap(Bitmap bitmap, boolean resetMatrix) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        if (resetMatrix) {
            center(true, true);
        }
    }

    /**
     * Shows a new picture (a rotated one) and puts each crop box back in its middle.
     */
    public void replaceBitmap(Bitmap bitmap) {
        showBitmap(bitmap, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Each box side is a fifth of the shorter picture side times the ratio, using integer
        // division. A 1000x800 picture at 1:1 gives 160 and the box 420,320 to 580,480.
        int sx = Math.min(w, h) * cropRatioX / 5;
        int sy = Math.min(w, h) * cropRatioY / 5;
        RectF box = new RectF((w - sx) / 2, (h - sy) / 2, (w + sx) / 2, (h + sy) / 2);
        for (CropHighlight highlight : highlightViews) {
            // Each highlight gets its own copy of the box and bounds covering the whole picture,
            // so moving one does not move another.
            highlight.setup(getImageMatrix(), new Rect(0, 0, w, h), new RectF(box), false, true);
        }
    }

    /**
     * Fits the picture into the view and centres it.
     */
    public void center(boolean horizontal, boolean vertical) {
        // Before layout the size is 0 and nothing is done; onLayout calls this again once the size
        // is known.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // CENTER keeps the picture's proportions, scaling it to fit and centring it. A 2000x1000
        // picture in a 1000x1000 view becomes 1000x500 with 250 pixels above and below.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
        invalidate();
    }

    public void addHighlight(CropHighlight highlight) {
        highlightViews.add(highlight);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        center(true, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CropHighlight highlight : highlightViews) {
            highlight.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only MOVE events move the box. The last position is updated on every event, so a DOWN
        // sets the starting point and each MOVE passes only the step since the previous event.
        if (event.getAction() == MotionEvent.ACTION_MOVE && cropper.selectedHighlight != null) {
            cropper.selectedHighlight.moveBy(event.getX() - lastX, event.getY() - lastY);
        }
        lastX = event.getX();
        lastY = event.getY();
        // Returning true claims the whole gesture, so the MOVE events keep arriving.
        return true;
    }
}
