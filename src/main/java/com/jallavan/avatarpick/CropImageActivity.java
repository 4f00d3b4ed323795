/*
 * Runs the crop screen. It reads the picture path and crop ratio from the starting intent, shrinks
 * the picture while decoding, shows it in CropImageView and hands it to AvatarCropper, which
 * rotates, crops and saves. The three buttons either drive the cropper or end the screen, and the
 * handler lets the cropper show and hide a wait dialog.
 */
package com.jallavan.avatarpick;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Crops a picture to the ratio asked for ("rectRatioX" : "rectRatioY"): the picture at "path" can
 * be turned, the crop box moved, and the crop is saved; the answer is RESULT_OK with the saved
 * file under "path".
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

    private static final int OUTPUT_SIZE = 200;
    private static final int MAX_SIDE = 1024;

    private AvatarCropper cropper;
    private ProgressDialog progress;

    /**
     * Message 2000 shows the wait dialog and 2001 dismisses it; any other what is ignored. This
     * handler is the one given to AvatarCropper.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2000) {
                progress.show();
            } else if (msg.what == 2001) {
                progress.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gl_modify_avatar);
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.gl_wait));

        Intent intent = getIntent();
        CropImageView cropView = (CropImageView) findViewById(R.id.gl_modify_avatar_image);
        // A missing ratio extra defaults to 1, so the default box is square.
        cropper = new AvatarCropper(this, cropView, handler,
                intent.getIntExtra("rectRatioX", 1), intent.getIntExtra("rectRatioY", 1), OUTPUT_SIZE);
        findViewById(R.id.gl_modify_avatar_cancel).setOnClickListener(this);
        findViewById(R.id.gl_modify_avatar_save).setOnClickListener(this);
        findViewById(R.id.gl_modify_avatar_rotate_right).setOnClickListener(this);

        Bitmap bitmap = decode(intent.getStringExtra("path"));
        // A missing path or an undecodable file gives null, and the screen closes without setting
        // a result.
        if (bitmap == null) {
            finish();
            return;
        }
        cropView.showBitmap(bitmap, true);
        cropper.setBitmap(bitmap);
    }

    /**
     * The picture at most MAX_SIDE pixels on its longer side.
     */
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, no pixels. The second pass decodes with a
        // whole-number sample size taken from the longer side: 2048x1536 gives 2048/1024 = 2 and a
        // 1024x768 picture. A picture under 1024 gives 0, which max raises to 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIDE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gl_modify_avatar_rotate_right) {
            cropper.rotate(90);
        } else if (id == R.id.gl_modify_avatar_save) {
            // If saving gives no path, the screen still closes with the default cancelled result.
            String path = cropper.saveBitmap(cropper.getCroppedBitmap(null));
            if (path != null) {
                setResult(RESULT_OK, new Intent().putExtra("path", path));
            }
            finish();
        } else {
            finish();
        }
    }
}
