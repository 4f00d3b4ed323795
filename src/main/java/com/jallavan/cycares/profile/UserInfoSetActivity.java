/*
 * Shows the logged-in user's profile fields and lets the user change them. Name, mobile, ID card
 * and sex open other activities for a result, and the birthday opens a date-wheel popup whose
 * chosen date is posted to the server. An avatar change runs as a chain: the pick dialog starts
 * the gallery or camera, onActivityResult sends the image to CropImageActivity, and the cropped
 * file is uploaded with UploadManager. The upload uses a token and domain fetched once and cached
 * in fields, and the resulting URL is then posted as the user's avatar. After each server success
 * the User in userInfo is written back through AppSession, and refreshUserInfo reloads every view
 * from that session copy.
 */
package com.jallavan.cycares.profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallavan.avatarpick.CropImageActivity;
import com.jallavan.cycares.BaseActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.datewheel.DateUtils;
import com.jallavan.cycares.datewheel.DateWheelConfig;
import com.jallavan.cycares.datewheel.DateWheelView;
import com.jallavan.cycares.dialog.ImagePreviewDialog;
import com.jallavan.cycares.dialog.PhotoPickDialog;
import com.jallavan.cycares.helper.Logger;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.User;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoSetActivity extends BaseActivity {
    private static final String TAG                      = UserInfoSetActivity.class.getSimpleName();
    /**
     * SCREENSHOT_DIR, under the app folder on external storage, is where the camera writes its
     * photo; both onCamera and the REQUEST_CAPTURE_IMAGE branch resolve the file from this
     * directory.
     */
    public static final File     EXTERNAL_STORAGE_DIR    = Environment.getExternalStorageDirectory();
    public static final String   APP_FOLDER_NAME         = "cycares";
    public static final File     APP_DIR                 = new File(EXTERNAL_STORAGE_DIR, APP_FOLDER_NAME);
    public static final File     SCREENSHOT_DIR          = new File(APP_DIR, "images/screenshots");
    /**
     * These three request codes tell the steps of the avatar chain apart in onActivityResult, so
     * they must differ from each other and from REQUEST_USER_INFO.
     */
    private static final int     REQUEST_PICK_IMAGE      = 5;
    private static final int     REQUEST_CAPTURE_IMAGE   = 6;
    private static final int     REQUEST_CROP_IMAGE      = 7;
    /**
     * Both values go to every crop request as rectRatioX and rectRatioY; being equal, they ask for
     * a 1:1 crop.
     */
    private static final int     CROP_RATIO_X            = 4;
    private static final int     CROP_RATIO_Y            = 4;
    /**
     * All field-edit screens return under this code, and onActivityResult has no case for it, so
     * only the final refreshUserInfo runs, picking up whatever those screens saved to AppSession.
     */
    private static final int REQUEST_USER_INFO = 1002;
    /**
     * Holds only the bare file name of the pending camera photo, since the directory is always
     * SCREENSHOT_DIR; it is kept across a restart through onSaveInstanceState and onCreate.
     */
    private static String capturedImageName = "";

    private CircleImageView avatarView;
    private TextView        nameView;
    private TextView        sexView;
    private TextView        mobileView;
    private TextView        idcardView;
    private TextView        birthdayView;
    private User            userInfo;
    private ImageLoader     imageLoader;
    private ImageLoadingListener imageLoadingListener;
    /** 头像上传的token，执行七牛上传用 */
    private String uploadToken;
    /** 头像上传的domain，存入用户信息，查看头像用 */
    private String uploadDomain;
    /** 生日日期选择弹窗 */
    private PopupWindow datePopup;
    private PhotoPickDialog photoDialog;
    /** 七牛上传工具类 */
    private UploadManager uploader;
    /**
     * Display pattern for the birthday label, e.g. "1990.05.17"; showDatePicker parses the label
     * back with it, so both uses must keep the same pattern.
     */
    private DateFormat dateFormat  = new SimpleDateFormat("yyyy.MM.dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_set);
        if (savedInstanceState != null) {   // 拍照时进程可能被回收，照片名随状态恢复
            // The current value is passed as the default, so a bundle without the key leaves the
            // name unchanged.
            capturedImageName = savedInstanceState.getString("capturedImageName", capturedImageName);
        }

        avatarView = (CircleImageView) findViewById(R.id.img_profile_set_photo);
        nameView = (TextView) findViewById(R.id.tv_profile_set_name);
        sexView = (TextView) findViewById(R.id.tv_profile_set_sex);
        mobileView = (TextView) findViewById(R.id.tv_profile_set_mobile);
        idcardView = (TextView) findViewById(R.id.tv_profile_set_idcard);
        birthdayView = (TextView) findViewById(R.id.tv_profile_set_birthday);

        imageLoader = ImageLoader.getInstance();
        // CENTER_CROP is set both when loading starts and when it completes, so the view is
        // center-cropped for the interim drawable and the final bitmap alike.
        imageLoadingListener = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ImageView imageView = (ImageView) view;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageView imageView = (ImageView) view;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        };

        refreshUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capturedImageName", capturedImageName);
    }

    /**
     * Fetches an upload token and domain and caches them, then continues uploading path; after one
     * successful fetch, later crops reuse the cached values and skip this request.
     */
    private void fetchUploadToken(final String path) {
        ApiClient.post("https://api.app-server.example/Api/Android/Qiniu/getToken", new RequestParams(), new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    // Code 0 means success; any other code shows the server's msg and stops the
                    // chain, leaving both fields null so the next crop fetches again.
                    if (code == 0) {
                        JSONObject result = response.getJSONObject("result");
                        uploadToken = result.getString("token");
                        uploadDomain = result.getString("domain");
                        Logger.logDebug("avatar-userinfo", uploadDomain);
                        // uploadAvatar needs uploader, which the REQUEST_CROP_IMAGE branch creates
                        // before this method is called.
                        uploadAvatar(path);
                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(UserInfoSetActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /** 加载用户数据 */
    private void refreshUserInfo() {
        // The user is re-read from AppSession on every call, so changes saved by the edit screens
        // appear here; userInfo is replaced rather than updated in place.
        userInfo = AppSession.getLoginUser();

        // An empty avatar string means no avatar, and the view is then left unchanged.
        if (!"".equals(userInfo.getAvatar())) {
            imageLoader.displayImage(userInfo.getAvatar(), avatarView, imageLoadingListener);
        }
        nameView.setText(userInfo.getNickname());
        sexView.setText(userInfo.getSex());
        mobileView.setText(userInfo.getTelephone());
        idcardView.setText(userInfo.getIdCard());

        // A birthday of 0 counts as unset and is shown blank, which showDatePicker later treats as
        // 1970.01.01; any other value is epoch milliseconds formatted in the device time zone.
        if (userInfo.getBirthday() == 0) {
            birthdayView.setText("");
        } else {
            birthdayView.setText((new SimpleDateFormat("yyyy.MM.dd")).format(new Date(userInfo.getBirthday())));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled pick, capture or crop skips straight to the
        // refresh with no upload.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_IMAGE:   //从相册获取
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // A Uri with no authority is a plain file Uri, so its path goes straight
                        // to the cropper; any other Uri has its file path looked up in the DATA
                        // column through the content resolver.
                        if (TextUtils.isEmpty(selectedImage.getAuthority())) {
                            Intent rotateIntent = new Intent(this, CropImageActivity.class);
                            rotateIntent.putExtra("path", selectedImage.getPath());
                            rotateIntent.putExtra("rectRatioX", CROP_RATIO_X);
                            rotateIntent.putExtra("rectRatioY", CROP_RATIO_Y);
                            startActivityForResult(rotateIntent, REQUEST_CROP_IMAGE);
                        } else {
                            String[] filePathColumns = { MediaStore.Images.Media.DATA };
                            Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
                            if (c == null) {
                                ToastHelper.getInstance(this).showText(R.string.change_user_info_can_not_find_img);
                                return;
                            }
                            // No cursor, no first row or no DATA column all end in the same
                            // "cannot find image" toast, and nothing is cropped.
                            int columnIndex = c.moveToFirst() ? c.getColumnIndex(filePathColumns[0]) : -1;
                            String imagePath = columnIndex < 0 ? null : c.getString(columnIndex);
                            // The cursor is closed before the null check so that both the error
                            // path and the crop path release it.
                            c.close();
                            if (imagePath == null) {
                                ToastHelper.getInstance(this).showText(R.string.change_user_info_can_not_find_img);
                                return;
                            }
                            Intent rotateIntent = new Intent(this, CropImageActivity.class);
                            rotateIntent.putExtra("path", imagePath);
                            rotateIntent.putExtra("rectRatioX", CROP_RATIO_X);
                            rotateIntent.putExtra("rectRatioY", CROP_RATIO_Y);
                            startActivityForResult(rotateIntent, REQUEST_CROP_IMAGE);
                        }

                    }
                    break;
                case REQUEST_CAPTURE_IMAGE:    //从手机的相机获取
                    // The path is rebuilt from capturedImageName, set in onCamera before the
                    // camera started, rather than read from data, because the camera was told to
                    // write the file itself.
                    File file = new File(SCREENSHOT_DIR, capturedImageName);
                    Intent rotateIntent = new Intent(this, CropImageActivity.class);
                    rotateIntent.putExtra("path", file.getAbsolutePath());
                    rotateIntent.putExtra("rectRatioX", CROP_RATIO_X);
                    rotateIntent.putExtra("rectRatioY", CROP_RATIO_Y);
                    startActivityForResult(rotateIntent, REQUEST_CROP_IMAGE);
                    break;
                case REQUEST_CROP_IMAGE:             //剪裁头像
                    if (data != null) {
                        // The upload manager is created on the first crop and reused for later
                        // ones.
                        if (uploader == null) {
                            uploader = new UploadManager(ApiClient.uploadConfiguration());
                        }
                        String path = data.getStringExtra("path");

                        // Without cached credentials, the token fetch runs first and calls
                        // uploadAvatar itself on success.
                        if (uploadToken == null || uploadDomain == null) {
                            fetchUploadToken(path);
                        } else {
                            Logger.logDebug("avatar-userinfo", uploadDomain +" - path: "+ path);
                            uploadAvatar(path);
                        }
                    }
                    break;
                default:
            }
        }
        // The refresh runs for every result, including failures; the upload is asynchronous, so
        // the new avatar appears later through saveAvatar, not through this refresh.
        refreshUserInfo();
    }

    /**
     * Uploads the cropped file with the cached token, using the file's own name as the storage
     * key; for example, a crop at ".../crop_1.png" is stored under "crop_1.png". uploader and
     * uploadToken must already be set.
     */
    private void uploadAvatar(final String path) {
        final String fileName = new File(path).getName();
        Logger.logDebug("avatar-userinfo", uploadDomain +" - fileName: "+ fileName);
        uploader.put(path, fileName, uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // On a failed upload only a toast is shown, and the profile avatar is left as it
                // was.
                if (!info.isOK()) {
                    ToastHelper.getInstance(UserInfoSetActivity.this).showText(R.string.upload_failed);
                    return;
                }
                // saveAvatar receives the local file name, which is the same key that was given to
                // put.
                saveAvatar(fileName);
            }
        }, null);
    }

    /** 保存头像 */
    private void saveAvatar(final String fileName) {
        // The public URL joins the domain and the key with the file separator, so domain d and key
        // "a.png" give "d/a.png".
        final String avatarUrl = uploadDomain + File.separator + fileName;
        RequestParams params = new RequestParams();
        params.put("avatar", avatarUrl);
        ApiClient.post("https://api.app-server.example/Api/Android/User/setting", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    // The URL goes into the session user and the view only after the server
                    // accepts it, so a rejected save leaves the old avatar in both places.
                    if (code == 0) {
                        userInfo.setAvatar(avatarUrl);
                        AppSession.saveLoginUser(userInfo);
                        imageLoader.displayImage(avatarUrl, avatarView, imageLoadingListener);
                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(UserInfoSetActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /** 点击修改名字的事件 */
    public void onChangeNameClick(View v) {
        // The current User goes to the edit screen, and whatever it saves shows up through the
        // refresh when it returns under REQUEST_USER_INFO.
        UserInfoChangeActivity.start(this, UserInfoChangeActivity.TYPE_NAME, userInfo, REQUEST_USER_INFO);
    }

    /** 点击修改性别的事件 */
    public void onChangeSexClick(View v) {
        // The displayed sex text is passed as is; the sex screen maps it to a code.
        UserInfoSexChangeActivity.start(this, userInfo.getSex(),REQUEST_USER_INFO);
    }

    /** 点击修改手机的事件 */
    public void onChangeMobileClick(View v) {
        UserInfoChangeActivity.start(this, UserInfoChangeActivity.TYPE_PHONE, userInfo, REQUEST_USER_INFO);
    }

    /** 点击修改身份证的事件 */
    public void onChangeIdcardClick(View v) {
        UserInfoChangeActivity.start(this, UserInfoChangeActivity.TYPE_ID_CARD, userInfo, REQUEST_USER_INFO);
    }

    /** 点击修改生日的事件 */
    public void onChangeBirthdayClick(View v) {
        // A popup left over from an earlier opening that closed without a touch inside it is
        // reused and shown again. After a date is saved, datePopup is null, so a new popup is
        // built from the current birthday label.
        toggleDatePicker();
        datePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }
    /**
     * The wheel starts at the date in the birthday label, with a blank label starting at
     * 1970.01.01; a label that fails isValidDate leaves the calendar at today's date.
     */
    protected void showDatePicker() {
        View pickerView = LayoutInflater.from(this).inflate(R.layout.timepicker, null);

        final DateWheelView wheelView = new DateWheelView(pickerView);
        wheelView.screenHeight = new DateWheelConfig(this).getScreenHeight();
        String birthdayStr = birthdayView.getText().toString();
        if ("".equals(birthdayStr)) {
            birthdayStr = "1970.01.01";
        }
        Calendar calendar = Calendar.getInstance();
        if (DateUtils.isValidDate(birthdayStr, "yyyy.MM.dd")) {
            try {
                calendar.setTime(dateFormat.parse(birthdayStr));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Calendar.MONTH is zero-based (May is 4) and is passed on unchanged, so initDate receives
        // the zero-based month.
        wheelView.initDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePopup = new PopupWindow(pickerView, ViewGroup.LayoutParams.MATCH_PARENT, 620, true);
        datePopup.setAnimationStyle(R.style.AnimationFade);
        // 触摸弹窗时保存所选日期并关闭
        pickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch that reaches the root view while the popup shows saves the wheel date
                // and closes it. Clearing datePopup makes later events of the same gesture do
                // nothing.
                if (datePopup != null && datePopup.isShowing()) {
                    saveBirthday(wheelView.getDate());
                    datePopup.dismiss();
                    datePopup = null;
                }
                return false;
            }
        });
    }

    /**
     * Parses the wheel's date as yyyy-MM-dd (e.g. "1990-05-17"), shows it as "1990.05.17" and
     * sends local midnight of that day in epoch milliseconds. If parsing fails, birthdayDate keeps
     * the current moment, and that is both shown and sent.
     */
    private void saveBirthday(String date) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date birthdayDate = new Date();
        try {
            birthdayDate = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The label changes before the request is made, while userInfo and the session change only
        // when the server returns code 0.
        birthdayView.setText(dateFormat.format(birthdayDate));

        final Long birthday = birthdayDate.getTime();

        RequestParams params = new RequestParams();
        params.put("birthday", birthday);
        ApiClient.post("https://api.app-server.example/Api/Android/User/setting", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 0) {
                        userInfo.setBirthday(birthday);
                        AppSession.saveLoginUser(userInfo);
                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(UserInfoSetActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * A popup is built only when none exists; an existing one is dismissed, not rebuilt.
     */
    private void toggleDatePicker() {
        if (datePopup != null) {
            datePopup.dismiss();
        } else {
            showDatePicker();
        }
    }

    /** 点击修改头像的事件 */
    public void onChangePhotoClick(View v) {
        // The dialog and its listener are created once and reused on later clicks.
        if (photoDialog == null) {
            photoDialog = PhotoPickDialog.create(this, new PhotoPickDialog.PhotoPickListener() {
                @Override
                public void onCancel(PhotoPickDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onPreview(PhotoPickDialog dialog) {   // 预览头像
                    String avatarUrl = userInfo.getAvatar();
                    // With no avatar, preview does nothing and the dialog stays open.
                    if (!"".equals(avatarUrl)) {
                        dialog.dismiss();
                        ArrayList<String> photoUrls = new ArrayList<String>();
                        photoUrls.add(avatarUrl);
                        ImagePreviewDialog.create(UserInfoSetActivity.this, photoUrls, 0).show();
                    }
                }

                @Override
                public void onDelete(PhotoPickDialog dialog) {
                }

                @Override
                public void onCamera(PhotoPickDialog dialog) {
                    dialog.dismiss();
                    String status = Environment.getExternalStorageState();
                    // The camera starts only when external storage is mounted; otherwise the
                    // dialog simply closes with no message.
                    if (status.equals(Environment.MEDIA_MOUNTED)) {
                        try {
                            // The name comes from the current epoch milliseconds, e.g.
                            // "1700000000000.png", and is stored in the static field so the
                            // REQUEST_CAPTURE_IMAGE branch can find the file.
                            capturedImageName = String.valueOf((new Date()).getTime()) + ".png";
                            File file = UserInfoSetActivity.SCREENSHOT_DIR;
                            if (!file.exists()) {    // 如果没有创建，则创建保存路径
                                file.mkdirs();
                            }
                            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri uri = Uri.fromFile(new File(file, capturedImageName));
                            camera.putExtra("orientation", 0);
                            camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            startActivityForResult(camera, REQUEST_CAPTURE_IMAGE);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.getInstance(UserInfoSetActivity.this).showText(R.string.no_camera);
                        }
                    }
                }

                @Override
                public void onGallery(PhotoPickDialog dialog) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // The chosen image comes back under REQUEST_PICK_IMAGE, with its Uri in data.
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                }
            });
        }
        // Item index 2 is hidden again before every show.
        photoDialog.setItemVisibility(2, View.GONE);
        photoDialog.show();
    }

}
