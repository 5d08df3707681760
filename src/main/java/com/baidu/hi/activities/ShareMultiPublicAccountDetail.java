/*
 * Shows a public account's icon, name, description and verification text inside the share dialog.
 * initParam reads a PublicAccount from the "account" extra and first looks for a followed local
 * copy. If there is none, it fetches the account by id through EappLogic. Each fetch callback
 * picks the account to show and posts refreshView to mHandler, so the views change on the main
 * thread. onCreate sets the layout itself, and all touch events go through dispatchTouchProcess.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.RoundImageView;

import java.lang.ref.WeakReference;

/**
 * 消息转发对话框 - 公众号详情
 */
public class ShareMultiPublicAccountDetail extends DialogActivity {
    private static final String TAG = "ShareMultiPublicAccountDetail";
    private static final int UPDATE_DETAIL_UI = 1;
    /**
     * 返回按钮
     */
    private LinearLayout back;
    /**
     * 公众号头像view
     */
    private RoundImageView paHead;
    /**
     * 公众号名称view
     */
    private TextView paName;
    /**
     * 公众号功能描述view
     */
    private TextView paFunctionDescribe;
    /**
     * 公众号认证信息含layout
     */
    private LinearLayout layVerify;
    /**
     * 公众号认证信息
     */
    private TextView paAuthenticationDescribe;

    /**
     * Built during activity construction, so it is bound to the main looper; the fetch callbacks
     * post their view updates here.
     */
    final Handler mHandler = new WeakHandler(this);

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity in memory. Messages that arrive after the activity has been collected are dropped.
     */
    private static class WeakHandler extends Handler {

        private final WeakReference<ShareMultiPublicAccountDetail> activityRef;

        WeakHandler(ShareMultiPublicAccountDetail activity) {
            this.activityRef = new WeakReference<ShareMultiPublicAccountDetail>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ShareMultiPublicAccountDetail activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * 公众号信息
     */
    PublicAccount infoPublic;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView; called afterwards, Android throws
        // an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is set here, before super.onCreate, and getLayoutId below returns 0 instead
        // of this layout.
        setContentView(R.layout.share_multi_dialog_public_account_detail);
        super.onCreate(savedInstanceState);

        setSwipeBackEnable(false);
    }

    @Override
    protected int getLayoutId() {
        // No layout id here; onCreate sets the content view.
        return 0;
    }

    @Override
    protected void initView(final Context context) {

        back = (LinearLayout) findViewById(R.id.back);

        paHead = (RoundImageView) findViewById(R.id.public_account_icon);
        paName = (TextView) findViewById(R.id.public_account_name);
        paFunctionDescribe = (TextView) findViewById(R.id.public_account_function_describe);
        paAuthenticationDescribe = (TextView) findViewById(R.id.public_account_authentication_describe);
        layVerify = (LinearLayout) findViewById(R.id.lay_verify);
    }

    @Override
    protected void initParam(final Context context) {
        Bundle bundle = getIntent().getExtras();
        PublicAccount account = null;
        if (bundle != null) {
            account = (PublicAccount) bundle.getSerializable("account");
        }

        // Logs the account's imid, or 0 when the extra held no account.
        LogUtil.d(TAG, "---account.id->" + (account != null ? account.getImid() : 0L));

        if (account != null) {
            /**
             * 获取要显示的公众号信息
             */
            infoPublic = PublicAccountLogic.getInstance().getFollowedPublicAccount(account.getId());
            // The local copy is used only if it exists and is marked followed; otherwise the
            // account is fetched, for example when it is stored but not followed.
            if (infoPublic != null && infoPublic.isFollowed()) {
                refreshView();
            } else {
                LogUtil.d(TAG, "---infoPublic->null");
                // An effectively final copy, so the anonymous callback below can capture the
                // account.
                final PublicAccount finalAccount = account;
                EappLogic.getInstance().fetchPublicAccountById(account.getId(),
                        new EappLogic.PublicAccountCallback() {
                            @Override
                            public void onsuccess(final PublicAccount publicAccount) {
                                // With no result, the intent's account is shown marked unfollowed;
                                // the assignment happens inside the posted runnable, on the
                                // handler's thread.
                                if (publicAccount == null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            infoPublic = finalAccount;
                                            infoPublic.setFollowed(false);
                                            refreshView();
                                        }
                                    });
                                } else {
                                    // A fetched account is marked unfollowed and saved through
                                    // PublicAccountLogic. It is assigned on the callback's thread
                                    // before the refresh is posted.
                                    publicAccount.setFollowed(false);
                                    PublicAccountLogic.getInstance().saveAccount(publicAccount);
                                    ShareMultiPublicAccountDetail.this.infoPublic = publicAccount;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshView();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFail() {
                                // On failure the intent's account is shown with its followed flag
                                // left as received.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        infoPublic = finalAccount;
                                        refreshView();
                                    }
                                });
                            }
                        });
            }
        }
    }

    /**
     * Every message falls through to the default case, so no message changes the screen.
     */
    void handleMessage(final Message msg) {
        switch (msg.what) {
            default:
                break;
        }
    }


    /**
     * Does nothing while infoPublic is null. The literal text "null" counts as a missing value for
     * the icon source, the description and the verification text. Example: getStatusText() returns
     * "null", so the default public icon is shown.
     */
    void refreshView() {
        if (infoPublic != null) {
            if (infoPublic.getStatusText() != null && !infoPublic.getStatusText().equals("null")) {
                ImageLoaderManager.getInstance().displayHeadiconPublic(infoPublic.getStatusText(),
                        paHead);
            } else {
                paHead.setImageResource(R.drawable.default_headicon_public);
            }

            paName.setText(infoPublic.getName());
            // A null or "null" description leaves the view's existing text unchanged; the second
            // check also skips an empty one.
            if (infoPublic.getDescription() != null && !"null".equals(infoPublic.getDescription())) {
                paFunctionDescribe.setText(infoPublic.getDescription());
            }

            if (!TextUtils.isEmpty(infoPublic.getDescription())
                    && !"null".equals(infoPublic.getDescription())) {
                paFunctionDescribe.setText(infoPublic.getDescription());
            }

            // 8 is View.GONE and 0 is View.VISIBLE. A null value hides both the text and its
            // layout, "null" hides only the layout, and any other value shows both with the text.
            if (infoPublic.getVerifyInfo() == null) {
                paAuthenticationDescribe.setVisibility(8);
                layVerify.setVisibility(8);

            } else if (infoPublic.getVerifyInfo().equals("null")) {
                layVerify.setVisibility(8);
            } else {
                layVerify.setVisibility(0);
                paAuthenticationDescribe.setVisibility(0);
                paAuthenticationDescribe.setText(infoPublic.getVerifyInfo());
            }
        }
    }

    @Override
    protected Handler initHandler() {
        // Hands over the same WeakHandler that the fetch callbacks post to.
        return mHandler;
    }

    @Override
    protected void initListener(final Context context) {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch event goes to dispatchTouchProcess, and its result is returned without
        // calling super.dispatchTouchEvent here.
        return dispatchTouchProcess(ev);
    }

}
