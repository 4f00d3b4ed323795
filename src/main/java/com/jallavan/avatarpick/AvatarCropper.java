/*
 * Lets the user rotate a picture, shows it with a centered crop box, and cuts the selected box out
 * as a fixed-size bitmap that can be saved as a PNG. Rotation and preview refresh each run on a
 * new thread through ProgressTask, which posts a progress-start message before the work and a
 * progress-end message after it. Bitmap and view changes are posted to the shared handler, and the
 * worker waits on a latch until they finish. After a refresh, the face-detection task runs on that
 * same worker and posts back to add and select the default crop box.
 */
package com.jallavan.avatarpick;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class AvatarCropper {

    private Context context;
    private CropImageView cropView;
    private Handler handler;
    /**
     * Written on the handler thread by rotate and read on worker threads by refreshPreview and
     * face detection; volatile makes the latest reference visible to all of them.
     */
    private volatile Bitmap bitmap;
    /**
     * Set by the first successful applyCrop; while it stays true, applyCrop returns its source
     * unchanged.
     */
    public boolean cropApplied;
    /**
     * Set to the first crop box after a rotation or a face-detection pass; while it is null,
     * applyCrop does no cropping.
     */
    public CropHighlight selectedHighlight;

    private int cropRatioX;
    private int cropRatioY;
    private int outputSize; //输出图片宽度
    /**
     * Set on the handler thread to whether the last detection pass counted more than one face.
     */
    public boolean multipleFaces;

    /**
     * The ratio values are also kept here because applyCrop derives the output height from them,
     * so cropRatioX must not be zero.
     */
    public AvatarCropper(Context context, CropImageView cropView, Handler handler, int cropRatioX, int cropRatioY, int outputSize) {
        this.context = context;
        this.cropView = cropView;
        this.cropView.setCropRatio(cropRatioX, cropRatioY);

        this.cropRatioX = cropRatioX;
        this.cropRatioY = cropRatioY;
        this.outputSize = outputSize;

        this.cropView.setCropper(this);
        this.handler = handler;
    }

    /**
     * The bitmap is stored before the refresh starts, so the face-detection pass that follows
     * works on this image.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        refreshPreview();
    }


    public void rotate(final float degrees) {

        // The context must be an Activity, or this cast throws; a finishing activity gets no
        // rotation.
        if (((Activity)context).isFinishing()) {
            return;
        }

        runWithProgress(context.getResources().getString(R.string.gl_wait), new Runnable() {
            @Override
            public void run() {
                // Holds the worker, and with it the progress indicator, until the rotation on the
                // handler thread is done, because ProgressTask sends its end message only after
                // this run returns.
                final CountDownLatch latch = new CountDownLatch(1);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            Matrix matrix = new Matrix();
                            matrix.setRotate(degrees);
                            // For a 90-degree turn, width and height swap: an 800x600 bitmap
                            // becomes 600x800.
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                            cropView.replaceBitmap(bitmap);
                            //默认选择框为第一个
                            if (cropView.highlightViews.size() > 0) {
                                selectedHighlight = cropView.highlightViews.get(0);
                                selectedHighlight.setFocus(true);
                            }
                        } catch (Exception e) {
                        }
                        // Counted down outside the try block so the worker is released even when
                        // the rotation throws; otherwise it would wait forever.
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, handler);
    }

    private void refreshPreview() {
        if (((Activity)context).isFinishing()) {
            return;
        }

        runWithProgress(context.getResources().getString(R.string.gl_wait), new Runnable() {
            @Override
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                // This is captured on the worker before posting. If bitmap is replaced before the
                // post runs, the newer bitmap stays shown and the captured one is recycled.
                final Bitmap previous = bitmap;
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (previous != bitmap && previous != null) {
                            cropView.showBitmap(bitmap, true);
                            previous.recycle();
                        }
                        // A scale of exactly 1.0 means the view is not zoomed, so the image is
                        // centered on both axes.
                        if (cropView.getScale() == 1.0f) {
                            cropView.center(true, true);
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Runs on this worker thread after the preview is updated, so detection does not
                // block the handler thread; the task posts its own view changes.
                faceDetectTask.run();

            }
        }, handler);
    }

    /**
     * saveBitmap writes its files into gammaDir, a folder under the external storage root.
     */
    public static final File externalStorageDir = Environment.getExternalStorageDirectory();
    public static final File gammaDir = new File(externalStorageDir, "gamma");

    /**
     * 裁剪当前图片，并清除选择框
     */
    public Bitmap getCroppedBitmap(String path) {
        Bitmap cropped = applyCrop(bitmap);
        cropView.highlightViews.clear();
        return cropped;
    }

    /**
     * 裁剪给定图片，并清除选择框
     */
    public Bitmap cropBitmap(Bitmap bitmap) {

        Bitmap cropped = applyCrop(bitmap);
        cropView.highlightViews.clear();
        return cropped;
    }

    /**
     * 清除选择框
     */
    public void resetCrop() {
        cropView.highlightViews.clear();
        cropView.invalidate();
    }


    private Bitmap applyCrop(Bitmap src) {
        Bitmap dst = src;

        //有选择框，并且尚未裁剪过
        if (!cropApplied && selectedHighlight != null) {
            cropApplied = true;
            Rect r = selectedHighlight.getCropRect();
            //输出图片大小
            int dw = outputSize;
            // For example, outputSize 300 with ratio 4:3 gives 300 * 3 / 4 = 225; integer division
            // truncates any fraction.
            int dh = outputSize * cropRatioY / cropRatioX;

            // ARGB_4444 stores each pixel in 16 bits.
            dst = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(dst);
            // Scales the crop rectangle of src onto the whole destination, so the box content is
            // resized to dw by dh.
            canvas.drawBitmap(src, r, new Rect(0, 0, dw, dh), null);
        }
        return dst;
    }

    public String saveBitmap(Bitmap bitmap) {
        gammaDir.mkdirs();
        String path = new File(gammaDir, "g_" + System.currentTimeMillis() + ".png").getPath();
        try {
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality value 80 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A null return tells the caller that the file could not be written.
            path = null;
        } catch (IOException e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    Runnable faceDetectTask = new Runnable() {
        Matrix matrix;
        float scale = 1f;
        int faceCount;
        // The array length caps detection at three faces; findFaces returns how many of its slots
        // it filled.
        FaceDetector.Face[] faces = new FaceDetector.Face[3];

        // 缩小到最多256像素宽用于人脸检测，缩放比例记在 scale 中
        private Bitmap scaledBitmap() {
            if (bitmap == null) {
                return null;
            }
            scale = 1f;
            if (bitmap.getWidth() > 256) {
                // For example, a 1024-pixel-wide bitmap gets scale 0.25 and becomes 256 pixels
                // wide, with its height scaled by the same factor.
                scale = 256.0f / bitmap.getWidth();
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        @Override
        public void run() {
            // The view's image matrix is captured here and later passed to the crop box setup.
            matrix = cropView.getImageMatrix();
            Bitmap testBitmap = scaledBitmap();
            // The factor is inverted to map detector coordinates back to the full image, so 0.25
            // becomes 4.
            scale = 1.0f / scale;
            if (testBitmap != null) {

                FaceDetector faceDetector = new FaceDetector(testBitmap.getWidth(), testBitmap.getHeight(), faces.length);
                faceCount = faceDetector.findFaces(testBitmap, faces);
            }
            // createBitmap can return the source itself when no scaling is needed, and this check
            // keeps the displayed bitmap from being recycled.
            if (testBitmap != null && testBitmap != bitmap) {
                testBitmap.recycle();
            }
            // The results are applied on the handler thread because they change the view.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    multipleFaces = faceCount > 1;

                    // A centered box is added after every detection pass, whatever faceCount is.
                    highlightCenter();

                    cropView.invalidate();
                    //默认选择框为第一个
                    if (cropView.highlightViews.size() > 0) {
                        selectedHighlight = cropView.highlightViews.get(0);

                        selectedHighlight.setFocus(true);
                    }

                    if (faceCount > 1) {
                    }
                }
            });
        }

        private void highlightCenter() {

            CropHighlight highlight = new CropHighlight(cropView);
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();

            Rect imageRect = new Rect(0, 0, w, h);

            //创建一个较小的选定区域
            final int sx = Math.min(w, h) * cropRatioX / 5;
            final int sy = Math.min(w, h) * cropRatioY / 5;

            final int left =  (w - sx) / 2;
            final int top =  (h - sy) / 2;
            //创建一个初始化矩形选择框
            final RectF faceRect = new RectF(left, top, left + sx , top + sy);

            highlight.setup(matrix, imageRect, faceRect, false, true);
            cropView.addHighlight(highlight);
        }

        private void applyFaceHighlight(FaceDetector.Face face) {
            PointF faceMidPoint = new PointF();
            int faceRadius = (int) (scale * face.eyesDistance()) * 2;
            face.getMidPoint(faceMidPoint);
            faceMidPoint.x *= scale;
            faceMidPoint.y *= scale;
            int startX = (int) faceMidPoint.x;
            int startY = (int) faceMidPoint.y;

            CropHighlight highlight = new CropHighlight(cropView);
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();

            Rect imageRect = new Rect(0, 0, w, h);
            //改变大小，查看头部分
            RectF faceRect = new RectF(startX, startY, startX, startY);
            faceRect.inset(-faceRadius, -faceRadius);
            if (faceRect.left < 0) {
                faceRect.inset(-faceRect.left, -faceRect.left);
            }
            if (faceRect.top < 0) {
                faceRect.inset(-faceRect.top, -faceRect.top);
            }
            if (faceRect.right > imageRect.right) {
                faceRect.inset(faceRect.right - imageRect.right, faceRect.right - imageRect.right);
            }
            if (faceRect.bottom > imageRect.bottom) {
                faceRect.inset(faceRect.bottom - imageRect.bottom, faceRect.bottom - imageRect.bottom);
            }

            highlight.setup(matrix, imageRect, faceRect, false, true);

            cropView.addHighlight(highlight);
        }
    };


    /**
     * Each call starts its own new thread rather than using a shared pool.
     */
    private void runWithProgress(String title, Runnable action, Handler handler) {
        new Thread(new ProgressTask(title, action, handler)).start();
    }

    class ProgressTask implements Runnable {
        private String label;
        private Runnable task;
        private Handler handler;

        public ProgressTask(String label, Runnable task, Handler handler) {
            this.label = label;
            this.task = task;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Blocks until the start message has been sent on the handler thread, so it always
            // comes before the end message.
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // 2000: 开始显示进度
                        handler.sendMessage(handler.obtainMessage(2000));
                    } catch (Exception e) {
                        // stay calm on this one.
                    }
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The finally block sends the end message even when the task throws, so the indicator
            // is always told to stop.
            try {
                task.run();
            } finally {
                // 2001: 结束显示进度
                handler.sendMessage(handler.obtainMessage(2001));
            }
        }
    }

}
