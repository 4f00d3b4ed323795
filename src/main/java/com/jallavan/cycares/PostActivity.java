/*
 * Lets a logged-in user write a forum post in a chosen channel, attach photos from the gallery or
 * camera, and submit it. Each picked image is downscaled and PNG-encoded by readScaledImage and
 * compressBitmap. addImageView then uploads it with a cached upload token, or first fetches a
 * token and domain from the server. A finished upload either appends its URL to imageUrls under a
 * new thumbnail, or overwrites the entry at pendingIndex when the user replaced an existing photo.
 * onCommitClick turns imageUrls into a comma list and into img tags after the body, then posts
 * them with the channel id.
 */
package com.jallavan.cycares;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.dialog.ImagePreviewDialog;
import com.jallavan.cycares.dialog.PhotoPickDialog;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.widget.LoginDialog;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers start it for a result through startWithChannel or startWithChannelId with REQUEST_POST;
 * a successful post ends it with result code 4002.
 */
public class PostActivity extends BaseActivity {

    /**
     * Request codes for the gallery pick and the camera capture; both are matched in
     * onActivityResult, while the channel chooser uses the literal 3001.
     */
    private static final int REQUEST_PICK_IMAGE = 5;
    private static final int REQUEST_CAPTURE_IMAGE = 6;
    /**
     * Intent extra keys; loadChannelFromIntent reads EXTRA_CHANNEL first and falls back to
     * EXTRA_CHANNEL_ID only when no full channel was passed.
     */
    public static final String EXTRA_CHANNEL = "cycares.channel";
    public static final String EXTRA_CHANNEL_ID = "cycares.channel_id";
    public static final int REQUEST_POST = 4001;
    /**
     * Camera photos are written under the external storage root in cycares/images/screenshots, the
     * folder onActivityResult reads them back from.
     */
    public static final File externalDir = Environment.getExternalStorageDirectory();
    public static final String APP_FOLDER_NAME = "cycares";
    public static final File appDir = new File(externalDir, APP_FOLDER_NAME);
    public static final File screenshotDir = new File(appDir, "images/screenshots");
    /**
     * Millisecond timestamp plus ".png", set just before the camera is launched and read back when
     * the capture result arrives; onSaveInstanceState keeps it across process recreation.
     */
    private static String captureFileName = "";
    private TextView channelText;
    private Channel channel;
    private LinearLayout photoLayout;
    private PhotoPickDialog addImgDialog;
    private PhotoPickDialog photoOptionsDialog;
    private ImageLoader imageLoader;
    /**
     * Uploaded image URLs in display order; that order becomes the order of the pic list and of
     * the img tags in the submitted content.
     */
    private List<String> imageUrls = new ArrayList<>();
    private Button submitButton;
    private EditText titleEdit;
    private EditText contentEdit;
    /**
     * Created lazily on the first upload and reused for all later ones.
     */
    UploadManager uploadManager;
    /**
     * Cached after the first successful token request; while both are non-null, addImageView skips
     * the token request and uploads directly.
     */
    private String qiniuToken;
    private String qiniuDomain;
    /**
     * Set when a photo action starts: null means the result adds a new thumbnail, non-null means
     * it replaces that thumbnail and the URL at pendingIndex.
     */
    private ImageView pendingImageView;
    private int pendingIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        if (savedInstanceState != null) {   // 拍照时进程可能被回收，照片名随状态恢复
            captureFileName = savedInstanceState.getString("captureFileName", captureFileName);
        }
        channelText = (TextView)findViewById(R.id.tv_post_channel);
        photoLayout = (LinearLayout)findViewById(R.id.linear_post_photo);
        titleEdit = (EditText)findViewById(R.id.et_post_title);
        contentEdit = (EditText)findViewById(R.id.et_post_content);
        // Must run before the channel name is shown, since it guarantees channel is non-null.
        loadChannelFromIntent();
        channelText.setText(channel.getName());
        imageLoader = ImageLoader.getInstance();
        submitButton = (Button)findViewById(R.id.btn_post_submit);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("captureFileName", captureFileName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //从ChooseChannelActivity返回的频道
        if(requestCode == 3001 && resultCode == ChooseChannelActivity.RESULT_CHANNEL) {
            channel = data.getParcelableExtra("channel");
            channelText.setText(channel.getName());
        }

        // A cancelled pick or capture returns here and leaves thumbnails and URLs unchanged.
        if (resultCode!= Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_PICK_IMAGE:{
                if(data != null){
                    Uri originalUri = data.getData();
                    // Content URIs carry an authority and are resolved to a file path through the
                    // media DATA column; URIs without one are treated as plain file paths.
                    if (!TextUtils.isEmpty(originalUri.getAuthority())) {
                        Cursor cursor = getContentResolver().query(originalUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                        if (cursor == null) {
                            ToastHelper.getInstance(this).showText(R.string.change_user_info_can_not_find_img);
                            return;
                        }
                        //从ContentProvider返回的cursor取出本地图片的绝对路径
                        int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;
                        // columnIndex is -1 when the cursor is empty or lacks the column, so both
                        // cases end in the not-found toast.
                        String imagePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                        cursor.close();
                        if (imagePath == null) {
                            ToastHelper.getInstance(this).showText(R.string.change_user_info_can_not_find_img);
                            return;
                        }
                        addImageView(pendingImageView, readScaledImage(imagePath));
                    } else {
                        final String imagePath = originalUri.getPath();
                        addImageView(pendingImageView, readScaledImage(imagePath));
                    }
                }
                break;
            }
            case REQUEST_CAPTURE_IMAGE:{
                // Rebuilds the exact file the camera was told to write, so it depends on
                // captureFileName still holding the name set at launch.
                File file = new File(screenshotDir, captureFileName);
                final String imagePath = file.getPath();
                addImageView(pendingImageView, readScaledImage(imagePath));
                break;
            }
        }
    }

    /**
     * Fetches an upload token and domain, caches both, then continues with uploadImage on the same
     * bytes and view. A non-zero code shows the server message; a JSON error is only printed, so
     * the thumbnail keeps its loading image.
     */
    private void requestTokenAndUpload(final byte[] imageBytes, final ImageView imageView) {
        ApiClient.post("https://api.bbs-host.example/Api/Android/Qiniu/getToken", new RequestParams(), new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 0) {
                        JSONObject result = response.getJSONObject("result");
                        qiniuToken = result.getString("token");
                        qiniuDomain = result.getString("domain");
                        uploadImage(imageBytes, imageView);
                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(PostActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * A fresh thumbnail is always inflated but only attached when imageView is null; in the
     * replace case the existing view is reused instead.
     */
    private void addImageView(ImageView imageView, final byte[] imageBytes) {
        ImageView iv = (ImageView)LayoutInflater.from(this).inflate(R.layout.item_post_add_img, photoLayout, false);
        if(imageView == null){
            photoLayout.addView(iv);
        }else{
            iv = imageView;
        }
        // Placeholder shown until the uploaded URL is displayed in the same view.
        iv.setImageResource(R.mipmap.ic_photo_default_loading);

        if(qiniuToken != null && qiniuDomain != null){
            // Passing the new view selects the append path, and passing null selects the replace
            // path in uploadImage's callback.
            uploadImage(imageBytes, imageView == null ? iv : null);
        }else{
            requestTokenAndUpload(imageBytes, imageView == null ? iv : null);
        }
    }

    private void uploadImage(byte[] imageBytes, final ImageView imageView) {
        if(uploadManager == null){
            uploadManager = new UploadManager(ApiClient.uploadConfiguration());
        }
        UUID uuid = UUID.randomUUID();
        // The key has the form android_<userId>_<random UUID>, so two uploads of the same picture
        // still get distinct keys.
        String key = "android_" + AppSession.getLoginUser().getId() + "_" + uuid;
        uploadManager.put(imageBytes, key, qiniuToken, new UpCompletionHandler() {
            @Override
            public void complete(String filename, ResponseInfo info, JSONObject response) {
                // On failure only a toast is shown: no URL is recorded and the thumbnail keeps its
                // placeholder.
                if (!info.isOK()) {
                    ToastHelper.getInstance(PostActivity.this).showText(R.string.upload_failed);
                    return;
                }
                // filename is the key the image was stored under, which the two handlers join to
                // qiniuDomain to build the URL.
                if(imageView != null){
                    addUploadedImage(filename, imageView);
                } else {
                    replacePendingImageUrl(filename);
                }
            }
        }, null);
    }

    /**
     * Writes over the entry at pendingIndex, which must still be a valid position in imageUrls.
     */
    private void replacePendingImageUrl(String filename){
        // The URL is the domain, a separator and the key; with domain D and key K this gives "D/K"
        // on Android.
        String img = qiniuDomain + File.separator + filename;
        imageLoader.displayImage(img, pendingImageView);
        imageUrls.set(pendingIndex, img);
    }

    private void addUploadedImage(String filename, final ImageView imageView) {
        final String img = qiniuDomain + File.separator + filename;
        imageUrls.add(img);
        // The position is captured once for this thumbnail; for example, with two URLs already
        // present it is 2. It is later copied to pendingIndex when this photo is replaced.
        final int index = imageUrls.lastIndexOf(img);
        imageLoader.displayImage(img, imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A new options dialog is built on every tap, so each one closes over this
                // thumbnail's view, URL and index.
                photoOptionsDialog = PhotoPickDialog.create(PostActivity.this, new PhotoPickDialog.PhotoPickListener() {
                    @Override
                    public void onCancel(PhotoPickDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPreview(PhotoPickDialog dialog) {
                        dialog.dismiss();
                        // The preview is opened on the whole URL list, starting at position 0.
                        ImagePreviewDialog.create(PostActivity.this, imageUrls, 0).show();
                    }

                    @Override
                    public void onDelete(PhotoPickDialog dialog) {
                        // Removes by URL value rather than by position, then drops the thumbnail
                        // from the layout.
                        imageUrls.remove(img);
                        photoLayout.removeView(imageView);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCamera(PhotoPickDialog dialog) {
                        dialog.dismiss();
                        String sdStatus = Environment.getExternalStorageState();
                        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                            return;
                        }

                        try {
                            // A millisecond timestamp keeps successive captures from sharing a
                            // file name.
                            captureFileName = String.valueOf(new Date().getTime()) + ".png";
                            File saveDir = screenshotDir;
                            if (!saveDir.exists()) {
                                saveDir.mkdirs();
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File file = new File(saveDir, captureFileName);
                            Uri uri = Uri.fromFile(file);
                            intent.putExtra("orientation",0);
                            // The "output" extra asks the camera app to write the full image to
                            // this file instead of returning a thumbnail.
                            intent.putExtra("output", uri);
                            startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                            // Marks this thumbnail and its index as the target, so the capture
                            // result replaces it rather than adding a new one.
                            pendingImageView = (ImageView)v;
                            pendingIndex = index;
                        } catch(ActivityNotFoundException ane) {
                            ToastHelper.getInstance(PostActivity.this).showText(R.string.no_camera);
                        }
                    }

                    @Override
                    public void onGallery(PhotoPickDialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setType("image/*"); //选择图片
                        startActivityForResult(intent, REQUEST_PICK_IMAGE);
                        // Same replacement marking as the camera path, applied to a gallery pick.
                        pendingImageView = (ImageView)v;
                        pendingIndex = index;
                    }
                });

                // show the preview and delete entries
                photoOptionsDialog.setItemVisibility(1, View.VISIBLE);
                photoOptionsDialog.setItemVisibility(2, View.VISIBLE);
                photoOptionsDialog.show();
            }
        });
    }

    public void onChooseChannelClick(View v) {
        Intent intent = new Intent(PostActivity.this, ChooseChannelActivity.class);
        // Request code 3001 is the one onActivityResult matches to read the chosen channel.
        startActivityForResult(intent, 3001);
    }

    /**
     * Called from the post request's onStart and onFinish, so the button stays disabled and
     * relabelled for exactly the life of one submit request.
     */
    private void setSubmitting(boolean submitting) {
        if(submitting){
            this.submitButton.setText(R.string.login_status_submitting);
            submitButton.setEnabled(false);
        } else {
            this.submitButton.setText(R.string.login_status_submit);
            submitButton.setEnabled(true);
        }
    }

    public void onCommitClick(final View v)
    {
        // After a successful login the callback re-enters onCommitClick with the same view, so the
        // post goes ahead without a second tap.
        LoginDialog.LoginCallback callback = new LoginDialog.LoginCallback() {
            @Override
            public void onLoggedIn() {
                onCommitClick(v);
            }
        };
        if(!AppSession.isLoggedIn()){
            LoginHelper.showLogin(this, callback);
            return;
        }

        //发帖
        String title = titleEdit.getText().toString().trim();
        String text = contentEdit.getText().toString().trim();
        // The caption is the first 30 characters of the trimmed body; for example, a 45-character
        // body gives its first 30 characters, and a 20-character body is used whole.
        String caption = text.length() <= 30 ? text : text.substring(0, 30);
        //判断非空
        if(title.equals("")){
            titleEdit.requestFocus();
            titleEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }
        if(text.equals("")){
            contentEdit.requestFocus();
            contentEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }

        boolean first = true;
        StringBuilder pics = new StringBuilder();
        StringBuilder content = new StringBuilder();
        content.append(text);
        // For URLs a and b, pics becomes "a,b" and the content gains one img tag per URL, each
        // followed by two line breaks.
        for(String img : imageUrls){
            if(first){
                first = false;
            } else {
                pics.append(",");
            }
            pics.append(img);
            content.append("<img src=\"").append(img).append("\" /><br/><br/>");
        }

        RequestParams params = new RequestParams();
        params.put("channel_id", channel.getId());
        params.put("title", title);
        params.put("content", content.toString());
        params.put("caption", caption);
        params.put("pic", pics.toString());

        ApiClient.post("https://api.bbs-host.example/Api/Android/Bbs/posted", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                setSubmitting(true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                setSubmitting(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if(code == 0){
                        // Result code 4002 tells the calling screen that the post was created.
                        setResult(4002);
                        finish();
                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(PostActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Prefers a full Channel from the intent; otherwise it builds a bare Channel holding only the
     * id, which is 0 when no id extra was given.
     */
    private void loadChannelFromIntent(){
        channel = getIntent().getParcelableExtra(EXTRA_CHANNEL);
        if(channel == null){
            channel = new Channel();
            int id = getIntent().getIntExtra(EXTRA_CHANNEL_ID, 0);
            channel.setId(id);
        }
    }

    public void onAddImgClick(View v)
    {
        // The add-image dialog is built once and reused on later taps.
        if(addImgDialog == null)
        {
            addImgDialog = PhotoPickDialog.create(this, new PhotoPickDialog.PhotoPickListener() {
                @Override
                public void onCancel(PhotoPickDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onPreview(PhotoPickDialog dialog) {

                }

                @Override
                public void onDelete(PhotoPickDialog dialog) {

                }

                @Override
                public void onCamera(PhotoPickDialog dialog) {
                    dialog.dismiss();
                    String sdStatus = Environment.getExternalStorageState();
                    if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                        return;
                    }

                    try {
                        captureFileName = String.valueOf(new Date().getTime()) + ".png";
                        File saveDir = screenshotDir;
                        if (!saveDir.exists()) {
                            saveDir.mkdirs();
                        }
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(saveDir, captureFileName);
                        Uri uri = Uri.fromFile(file);
                        intent.putExtra("orientation",0);
                        intent.putExtra("output", uri);
                        startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                        // A null pendingImageView tells addImageView to append a new thumbnail for
                        // the captured photo.
                        pendingImageView = null;
                    } catch(ActivityNotFoundException ane) {
                        ToastHelper.getInstance(PostActivity.this).showText(R.string.no_camera);
                    }
                }

                @Override
                public void onGallery(PhotoPickDialog dialog) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setType("image/*"); //选择图片
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                    // Same append marking as the camera path, for a gallery pick.
                    pendingImageView = null;
                }
            });
        }

        // hide the preview and delete entries
        addImgDialog.setItemVisibility(1, View.GONE);
        addImgDialog.setItemVisibility(2, View.GONE);
        addImgDialog.show();
    }

    /**
     * The context is cast to Activity, so it must be one; the result comes back under
     * REQUEST_POST.
     */
    public static void startWithChannelId(Context context, int channelId){
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        ((Activity)context).startActivityForResult(intent, REQUEST_POST);
    }

    public static void startWithChannel(Context context, Channel channel){
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra(EXTRA_CHANNEL, channel);
        ((Activity)context).startActivityForResult(intent, REQUEST_POST);
    }

    /**
     * Decodes in two passes: first reading only the bounds to choose a sample size, then decoding
     * the reduced bitmap, which compressBitmap encodes to bytes.
     */
    private byte[] readScaledImage(final String imagePath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels.
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float widthNormal = 480.0F;
        float heightNormal = 800.0F;
        int sampleSize;
        // A square image matches neither branch, so it keeps sampleSize = 1 whatever its size. If
        // the bounds pass fails, both sizes are -1 and also fall through to 1.
        if(w > h && w > widthNormal) {
            // A 1920x1080 landscape photo gives 1920 / 480 = 4, so it decodes at about 480x270.
            sampleSize = (int)(newOpts.outWidth / widthNormal);
        } else if(w < h && h > heightNormal) {
            // A 1080x1920 portrait photo gives 1920 / 800 = 2.4, truncated to 2.
            sampleSize = (int)(newOpts.outHeight / heightNormal);
        } else {
            sampleSize = 1;
        }

        // Keeps the sample size at least 1.
        if(sampleSize <= 0) {
            sampleSize = 1;
        }
        // BitmapFactory rounds a sample size down to a power of two, so a computed 3 decodes like
        // 2.
        newOpts.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, newOpts);
        return compressBitmap(bitmap);
    }


    /**
     * Encodes the bitmap as PNG starting at quality 80. While the result exceeds 1000 KB (integer
     * division by 1024) it re-encodes with the quality lowered by 10, stopping at the latest when
     * the quality reaches 0, which takes at most eight re-encodes.
     */
    private byte[] compressBitmap(final Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 80;
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        while(true) {
            if (baos.toByteArray().length / 1024 > 1000 && quality > 0){
                // The stream is reset so each pass measures only the new encoding rather than the
                // sum of all passes.
                baos.reset();
                quality-=10;
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
            }else{
                break;
            }
        }
        return baos.toByteArray();
    }
}
