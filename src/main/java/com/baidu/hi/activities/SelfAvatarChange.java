/*
 * Screen that captures a new avatar, from the camera or the gallery depending on the
 * "SelfAvatarChange" extra, then crops, compresses and uploads it. initParam clears the preview
 * and calls getPhoto, which hides the menu, picks a new file name and starts the capture. Each
 * result returns through onActivityResult: a gallery image goes straight to cropping, and a camera
 * photo is compressed to a large thumb first. After cropping, the image is compressed to a small
 * thumb, previewed and uploaded. UI changes from compressor callbacks are queued on
 * avatarChangeHandler, and the upload dialog and AvatarUploadCallback close the screen when the
 * upload ends or is cancelled.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.listener.MessageListener;
import com.baidu.hi.logic.FriendInfoLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UIEvent;

import java.io.File;

/**
 * 更换头像
 */
public class SelfAvatarChange extends BaseActivity {
    public static final String TAG = "SelfAvatarChange";

    private static final int ENABLE_AVATAR = 1;
    private static final int ENABLE_MENU = 2;
    private static final int UPLOAD_AVATAR = 3;
    private TextView mCancelBtn;
    private TextView mReshootBtn;
    private TextView mConfirmBtn;
    private ImageView mAvatar;
    private View mMenu;
    private AlertDialog mAlertDialog = null;
    private int intentType;
    /**
     * Base name of the working image inside Constant.CHAT_IMAGE_DIR. It is set by getPhoto and
     * replaced in handleActivityResult by the name stored in the internal file.
     */
    String fileName;

    @SuppressLint("HandlerLeak")
    final Handler avatarChangeHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case ENABLE_AVATAR:
                    enableAvatarImage(msg.arg1 == 1, (String) msg.obj);
                    break;
                case ENABLE_MENU:
                    enableMenu(msg.arg1 == 1);
                    break;
                case UPLOAD_AVATAR:
                    uploadAvatar((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.self_avatar_change;
    }

    @Override
    protected void initView(final Context context) {
        mAvatar = (ImageView) findViewById(R.id.change_avatar_image);
        mMenu = findViewById(R.id.change_avatar_menu);
        mCancelBtn = (TextView) findViewById(R.id.change_avatar_cancel);
        mReshootBtn = (TextView) findViewById(R.id.change_avatar_camera);
        mConfirmBtn = (TextView) findViewById(R.id.change_avatar_confirm);
    }

    @Override
    protected void initListener(final Context context) {
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The result of the delete is ignored, so a missing file still closes the screen.
                final File file = new File(Constant.CHAT_IMAGE_DIR + fileName);
                if (file.delete()) {
                }
                finish();
            }
        });

        mReshootBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The old capture file is removed before a new name is chosen and the capture
                // starts again.
                final File file = new File(Constant.CHAT_IMAGE_DIR + fileName);
                if (file.delete()) {
                }
                getPhoto();
            }
        });

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Sends the current file to cropping; nothing happens before a file name exists.
                if (fileName != null) {
                    ImageUtils.startPhotoCropFromFile(Constant.CHAT_IMAGE_DIR + fileName, fileName, SelfAvatarChange.this);
                }
            }
        });
    }

    @Override
    protected void initParam(final Context context) {
        // A missing extra defaults to 1 (camera). Any value other than 1 or 2 finishes the screen.
        intentType = getIntent().getIntExtra("SelfAvatarChange", 1);
        switch (intentType) {
            case 1:
                mReshootBtn.setText(R.string.button_reshoot);
                break;
            case 2:
                mReshootBtn.setText(R.string.button_reselect);
                break;
            default:
                finish();
                break;
        }

        // A pending ENABLE_AVATAR is dropped first, so an older message cannot show a stale image
        // after this clear.
        avatarChangeHandler.removeMessages(ENABLE_AVATAR);
        avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(ENABLE_AVATAR, 0, 0, null));
        getPhoto();
    }

    @Override
    protected void checkFling(final int mFlingDirection) {

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    void enableMenu(final boolean enable) {
        mCancelBtn.setClickable(enable);
        mReshootBtn.setClickable(enable);
        mConfirmBtn.setClickable(enable);

        if (enable) {
            mMenu.setVisibility(View.VISIBLE);
        } else {
            mMenu.setVisibility(View.GONE);
        }
    }

    void enableAvatarImage(final boolean enable, final String path) {
        if (enable) {
            ImageLoader2.getInstance().loadImage(path, R.drawable.default_headicon_online, mAvatar,
                    AccountUtil.getInstance().getImid(), true, "SelfAvatarChange");
        } else {
            mAvatar.setImageDrawable(null);
        }
    }

    void getPhoto() {
        // The menu is hidden while a capture is in progress.
        avatarChangeHandler.removeMessages(ENABLE_MENU);
        avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(ENABLE_MENU, 0, 0));

        // A new name is generated for every capture. The camera writes to this name, while the
        // gallery pick is not given it.
        fileName = ImageUtils.getFileName();
        switch (intentType) {
            case 1:
                ImageUtils.takePhoto(this, fileName);
                break;
            case 2:
                ImageUtils.pickImageFromGallery(this);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel at any step (camera, gallery or crop) closes the screen. Other results also
        // need mounted external storage.
        if (resultCode != RESULT_CANCELED) {
            if (!MobileUtil.isExternalStorageMounted()) {
                CommonUtils.showToast(R.string.chat_SD_none);
                return;
            }
            handleActivityResult(requestCode, resultCode, data);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        cancelUploadingAlert();
        super.onDestroy();
    }

    private void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The name read from internal storage takes the place of the one set in getPhoto before
        // any branch below uses it.
        fileName = FileUtil.readInternalFile("imageFileName.txt", HiApplication.context);

        LogUtil.i(TAG, "requestCode:" + requestCode + ":resultCode:" + resultCode
                + ":data:" + data + ":fileName:" + fileName);

        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            // 从相册中取
            case 3:
                if (data != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        startPhotoZoom2(uri);
                    }
                }
                break;
            // 调用相机拍照
            case 1:
                // The crop starts only when compression reports 1. Any other result leaves the
                // screen waiting with the menu hidden.
                ImageCompressor.generateLargeThumb(true, fileName, new ImageCompressor.CompressCallback() {
                    @Override
                    public void onResult(final int isSuccess, final ImageCompressedResult imageInfo) {
                        switch (isSuccess) {
                            case 1:
                                startPhotoZoom();
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            // 取得裁剪后的图片
            case 4:
                // On success, three messages are queued in order: show the preview of fileName,
                // hide the menu, then upload. The preview is therefore drawn before the upload
                // dialog appears.
                ImageCompressor.generateSmallThumb(true, fileName, new ImageCompressor.CompressCallback() {
                    @Override
                    public void onResult(final int isSuccess, final ImageCompressedResult imageInfo) {
                        switch (isSuccess) {
                            case 1:
                                avatarChangeHandler.removeMessages(ENABLE_AVATAR);
                                avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(ENABLE_AVATAR, 1, 0, fileName));

                                avatarChangeHandler.removeMessages(ENABLE_MENU);
                                avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(ENABLE_MENU, 0, 0));
                                avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(UPLOAD_AVATAR, 0, 0, fileName));
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    void uploadAvatar(final String fileName) {
        // Without a network the screen closes and nothing is uploaded. Otherwise the dialog is
        // shown before the name check below, so a null name leaves the dialog open until the user
        // cancels it.
        if (!NetworkUtil.isConnected()) {// 无网络
            CommonUtils.showToast(R.string.chat_net_null);
            LogUtil.d(TAG, "updateUserInfo " + "无网络");
            finish();
            return;
        } else {
            showUploadingAlert();
        }

        LogUtil.d(TAG, "fileName:" + fileName);
        if (fileName != null) {
            final ChatInformation chatInfo = new ChatInformation();
            // Starts at 2, and onMessage closes the screen once the status it reports is 1.
            chatInfo.sentStatus = 2;
            ImageTransferManager.getInstance().uploadAvatar(Constant.CHAT_IMAGE_DIR + fileName, chatInfo, new AvatarUploadCallback());
        }
    }

    private void showUploadingAlert() {
        // Any earlier dialog is dismissed first, so at most one upload dialog is tracked in
        // mAlertDialog.
        cancelUploadingAlert();

        mAlertDialog = ProgressDialog.show(this, null, getString(R.string.uploading));
        // Back can cancel the dialog but a touch outside cannot. Cancelling closes the screen and
        // shows the upload-failed toast.
        mAlertDialog.setCancelable(true);
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                finish();
                CommonUtils.showToast(R.string.user_head_upload_failed);
            }
        });
    }

    void cancelUploadingAlert() {
        // The field is cleared only when the dialog was showing, so a hidden dialog keeps its
        // reference.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    void startPhotoZoom() {
        if (fileName != null)
            ImageUtils.startPhotoCropFromFile(Constant.CHAT_IMAGE_DIR + fileName, fileName, this);
    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri the uri
     */
    private void startPhotoZoom2(final Uri uri) {
        if (fileName != null) {
            if (uri != null) {
                ImageUtils.startPhotoCrop(uri, fileName, this);
            }
        }
    }

    /**
     * On success (1) the same md5 and type are stored in two formats: md5 "ab12" with type "jpg"
     * gives SelfData.md5Head "ab12.jpg" and user head "ab12;;jpg". The head is then sent through
     * updateUserInfo with code 4. On failure, UI event 33 is sent instead. Both outcomes dismiss
     * the dialog and finish.
     */
    public class AvatarUploadCallback implements MessageListener {

        public void onUploadFinish(final int uploadSuccess, final String md5, final String path, final String type) {
            if (uploadSuccess == 1) {
                UserAccount u = new UserAccount();
                SelfData.md5Head = md5 + "." + type;
                u.head = md5 + ";;" + type;
                FriendInfoLogic.getInstance().updateUserInfo(AccountUtil.getInstance().getImid(), u, 4);
            } else {
                UIEvent.getInstance().send(33);
            }
            cancelUploadingAlert();
            finish();
        }

        @Override
        public void onMessage(final ChatInformation chatInfo) {
            // A chat status of 1 also ends the screen, whether or not onUploadFinish has run.
            if (chatInfo.sentStatus == 1) {
                cancelUploadingAlert();
                finish();
            }

            LogUtil.i(TAG, "Image::msgSend::" + chatInfo.toString());
        }

        @Override
        public void onError(final int error, final String errorStr) {

        }
    }

}
