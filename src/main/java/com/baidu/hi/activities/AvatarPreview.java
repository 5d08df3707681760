/*
 * Shows a zoomable full-size avatar of either the user or a friend, chosen by the "type" extra
 * read in initView. initAvatarImage loads the head hash through ImageLoader2 and records it in
 * headName, which every save action then uses. For the user, the navigation bar opens a dialog to
 * change the avatar or save it. For a friend, the bar is hidden, a single tap closes the screen
 * and the more button offers saving. The handler reloads the image when its two message codes
 * arrive.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.ImageViewTouch;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.UrlPrefixer;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.widget.NaviBar;

public class AvatarPreview extends BaseActivity {
    private static final String TAG = "AvatarPreview";
    /**
     * Chosen in initView from the "type" extra; decides whose avatar initAvatarImage loads.
     */
    private boolean isFriend;
    /**
     * Friend id from the "imid" extra; stays 0 in "me" mode.
     */
    private long imid = 0;
    /**
     * Last dialog shown; onDestroy dismisses it unless a list choice already set it to null.
     */
    Dialog mDialog;
    /**
     * Hash of the shown avatar; save actions prepend a prefix to it to build the image location.
     * It stays "" if no avatar was loaded.
     */
    String headName = "";

    // 将数据更新到对应的控件上
    @SuppressLint("HandlerLeak") private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // Applies SelfData.md5Head to the current user only when it is set, then clears it
                // so a repeated message does nothing, sends event 12327 and reloads the image.
                case 32:
                    LogUtil.d(TAG, "UIEventCode.PERSONAL_UPDATE_SUCCESS");
                    if (SelfData.md5Head != null) {
                        AccountUtil.getInstance().getNowUser().head = SelfData.md5Head;
                        SelfData.md5Head = null;
                        UIEvent.getInstance().send(12327);
                        initAvatarImage();
                    }
                    break;
                // Reloads the image for this code without touching account data.
                case 36885:
                    LogUtil.d(TAG, "UIEventCode.UPDATE_USER_INFO");
                    initAvatarImage();
                    break;
                default:
                    break;
            }
        }
    };

    private NaviBar naviBar;
    private ImageViewTouch imageLargeAvatar;
    private Button moreOption;// 更多操作按钮

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-back is turned off for this screen.
        setSwipeBackEnable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the zoom limits each time the screen returns to the foreground.
        imageLargeAvatar.setScaleRange(1.0f, 100.0f);
    }

    /**
     * 获取图片
     */
    void initAvatarImage() {
        // A friend missing from ContactManager leaves both the image and headName unchanged.
        if (isFriend) {
            naviBar.setVisibility(View.GONE);
            // 获取好友
            Friend friend = ContactManager.getInstance().getFriend(imid);
            if (friend != null) {
                headName = friend.headMd5;
                ImageLoader2.getInstance().loadImage(friend.headMd5,
                        R.drawable.default_headicon_online, imageLargeAvatar, imid, false, TAG);
                // 显示更多操作选项
                moreOption.setVisibility(View.VISIBLE);
                imageLargeAvatar.setScaleRange(1.0f, 100.0f);
            }
        } else {
            // 获取自己头像
            UserAccount userAccount = AccountUtil.getInstance().getNowUser();
            // The user's own hash comes from the current account and is tagged
            // "MORE_VIEW_USER_HEADER" for the loader.
            headName = userAccount.head;
            LogUtil.d(TAG, "headName:" + headName);
            ImageLoader2.getInstance().loadImage(userAccount.head,
                    R.drawable.default_headicon_online, imageLargeAvatar, userAccount.imid, false, "MORE_VIEW_USER_HEADER");
            // 隐藏更多操作选项
            moreOption.setVisibility(View.GONE);
            imageLargeAvatar.setScaleRange(1.0f, 100.0f);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_avatar_preview;
    }

    /**
     * 初始化窗口导航布局
     * @param context 上下文对象
     */
    @Override
    protected void initView(final Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar);
        imageLargeAvatar = (ImageViewTouch) findViewById(R.id.image_large_avatar);
        moreOption = (Button) findViewById(R.id.bottom_option_btn);
        // Only "me" and "friend" set the mode; any other value keeps the defaults, which is the
        // "me" mode without hiding the more button.
        switch (getIntent().getStringExtra("type")) {
            case "me":
                isFriend = false;
                // 隐藏更多操作选项
                moreOption.setVisibility(View.GONE);
                break;
            case "friend":
                isFriend = true;
                imid = getIntent().getLongExtra("imid", 0);
                naviBar.setVisibility(View.GONE);
                // 显示更多操作选项
                moreOption.setVisibility(View.VISIBLE);
                // Single tap closes the screen only in friend mode.
                imageLargeAvatar.setSingleTapListener(new ImageViewTouch.OnSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        goBack();
                    }
                });
                break;
            default:
                break;
        }

        // Runs after the mode and imid are set, since initAvatarImage reads both.
        initAvatarImage();
    }

    /**
     * 初始化参数
     * @param context 上下文对象
     */
    @Override
    protected void initParam(final Context context) {
    }

    /**
     * 初始化消息处理
     * @return 消息处理对象
     */
    @Override
    protected Handler initHandler() {
        // Passes the avatar-refresh handler to the base class.
        return handler;
    }

    /**
     * 初始化窗口组件监听事件
     * @param context 上下文对象
     */
    @Override
    protected void initListener(final Context context) {
        // The forward button opens the change-avatar dialog.
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                initAvatarChangeWindowNewStyle();
            }
        });
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                goBack();
            }
        });

        // Returns false, so the long click is not marked as consumed.
        imageLargeAvatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                mDialog = DialogLogic.getInstance().showListDialog(AvatarPreview.this,
                        getString(R.string.userinfo_head_photo),
                        new String[]{getResources().
                                getString(R.string.userinfo_head_photo_save_photo)},
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(final AdapterView<?> parent,
                                                    final View view, final int position, final long id) {
                                // Cleared once an item is chosen, so onDestroy skips dismissing
                                // this dialog.
                                mDialog = null;
                                switch (position) {
                                    case 0:
                                        LogUtil.d(TAG, "headName:" + headName);
                                        ImageUtils.saveImageToAlbum(UrlPrefixer
                                                .prependPrefix5(headName));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                return false;
            }
        });
        // Offers the same single save option as the long press.
        moreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                mDialog = DialogLogic.getInstance().showListDialog(AvatarPreview.this,
                        getString(R.string.userinfo_head_photo),
                        new String[]{getResources().
                                getString(R.string.userinfo_head_photo_save_photo)},
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(final AdapterView<?> parent,
                                                    final View view, final int position, final long id) {
                                mDialog = null;
                                switch (position) {
                                    case 0:
                                        LogUtil.d(TAG, "headName:" + headName);
                                        ImageUtils.saveImageToAlbum(UrlPrefixer
                                                .prependPrefix5(headName));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            }
        });
    }

    /**
     * 初始化更换头像的对话框,新版的
     */
    void initAvatarChangeWindowNewStyle() {
        //新版的对话框
        String[] items = AvatarPreview.this.getResources().getStringArray(
                R.array.userinfo_head_photo_edit_array);
        mDialog = DialogLogic.getInstance().showListDialog(
                AvatarPreview.this,
                getString(R.string.userinfo_head_photo),
                items, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(final AdapterView<?> parent,
                                            final View view, final int position, final long id) {
                        // Positions follow R.array.userinfo_head_photo_edit_array: 0 and 1 open
                        // SelfAvatarChange with extra 1 or 2, and 2 saves the current avatar.
                        switch (position) {
                            case 0:
                                Intent intentCamera = new Intent(AvatarPreview.this,
                                        SelfAvatarChange.class);
                                intentCamera.putExtra("SelfAvatarChange",
                                        1);
                                startActivity(intentCamera);
                                break;
                            case 1:
                                Intent intentAlbum = new Intent(AvatarPreview.this,
                                        SelfAvatarChange.class);
                                intentAlbum.putExtra("SelfAvatarChange",
                                        2);
                                startActivity(intentAlbum);
                                break;
                            case 2:
                                LogUtil.d(TAG, "headName:" + headName);
                                ImageUtils.saveImageToAlbum(UrlPrefixer
                                        .prependPrefix5(headName));
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Only the first back press, with no repeats, closes the screen through goBack; all other
        // keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected void onDestroy() {
        // Dismissing the open dialog keeps it from outliving its activity window.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    void goBack() {
        finish();
        // No enter animation and a fade-out exit.
        overridePendingTransition(0, R.anim.fade_out);
    }
}
