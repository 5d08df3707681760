/*
 * Entry activity that routes a QR code coming from an external link or from a local scan.
 * getLayoutId reads the intent before any view exists and decides whether to hand the link to
 * QrCodeLogic, log in first, expand a short link, or show a confirm dialog. For an external link,
 * the decoded url query parameter goes to handleScanUrl, and its result picks the layout or ends
 * the activity; after a successful login, onActivityResult runs the same url again. For a local
 * dialog, the type and content extras fill the title, text and buttons, and the right button opens
 * the link or, once the call-phone permission is granted, dials the number. finish() is
 * overridden, so a dialog closed while isDialog is still set resets BeepOrigin and broadcasts a
 * cancel action.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.eapp.logic.ShortUrlLogic;
import com.baidu.hi.logic.QrCodeLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.utils.permission.PermissionRequester;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * 二维码外部跳转入口
 * @ClassName: QrCodeEntrance
 */
public class QrCodeEntrance extends DialogActivity implements PermissionCallback {

    private static final String TAG = "QrCodeEntrance";

    /**
     * Matched in onActivityResult to rerun the stored url after Login returns.
     */
    private static final int LOGIN_REQUEST_CODE = 4567;

    private Button mLeftBtn;
    private Button mRightBtn;

    /**
     * Set from the isShownDialog extra. While it is true, finish() sends the cancel broadcast, so
     * the path that dispatches a type 1 code clears it first.
     */
    private boolean isDialog;
    /**
     * Read by initView and the right button: 1 shows an open-link dialog, 2 shows a call dialog.
     * It is -1 when the extra is missing.
     */
    int decodeType;
    /**
     * The raw content extra. It is URL-decoded only when passed to handleScanUrl; the dialog and
     * openUrl get it undecoded.
     */
    String displayResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    /**
     * The url query parameter as received, before decoding. It is kept so that onActivityResult
     * can run it again after login.
     */
    private String urlStr;

    @Override
    protected int getLayoutId() {
        // All routing happens here, because this runs before the views are built. It returns -1
        // right after finish() when the data uri or its url parameter is missing or empty.
        String urlScheme = getIntent().getScheme();
        isDialog = getIntent().getBooleanExtra("isShownDialog",false);
        // Scheme type 0 marks an external link. Other schemes reach the dialog branch only when
        // isShownDialog was set, and otherwise finish.
        if(QrCodeLogic.getInstance().getUrlSchemeType(urlScheme)==0){
            //二维码外部链接
            BeepLogic.beepDialogEnabled = true;
            Uri uri = this.getIntent().getData();
            if (uri == null) {
                finish();
                return -1;
            }
            // This local shadows the field. The field is assigned inside the try, so a later login
            // run sees the same raw value.
            String urlStr = uri.getQueryParameter("url");
            if(urlStr==null || urlStr.length()==0){
                finish();
                return -1;
            }
            try {
                this.urlStr = urlStr;
                // Only a result of 2 or 3 returns the empty layout. Result 0, which waits for the
                // login's result, and the finishing results 1 and -1, like any other value, fall
                // through to qr_code_entrance.
                int qrLinkType = QrCodeLogic.getInstance().handleScanUrl(this, URLDecoder.decode(urlStr, "utf-8"));
                if(qrLinkType== 2){
                    return R.layout.qr_code_entrance_empty;
                }else if(qrLinkType== 1){
                    finish();
                }else if(qrLinkType== 0){
                    Intent i = new Intent();
                    i.setClass(this, Login.class);
                    startActivityForResult(i, LOGIN_REQUEST_CODE);
                }else if(qrLinkType== -1){
                    finish();
                }else if(qrLinkType== 3){
                    if(!NetworkUtil.isNetworkStateConnected()){
                        CommonUtils.showToast(R.string.network_error);
                        finish();
                        return R.layout.qr_code_entrance_empty;
                    }
                    // Expansion is asynchronous: the activity finishes at once, and the callback
                    // later sends the decoded long url to handleScanUrl with this activity as
                    // context, or shows the result's message.
                    ShortUrlLogic.expandUrl(urlStr, new ShortUrlLogic.LongUrlCallback() {

                        @Override
                        public void onLongUrl(final ShortUrlLogic.Result result, final String longUrl) {
                            if (result == ShortUrlLogic.Result.SUCCESS) {
                                try {
                                    QrCodeLogic.getInstance().handleScanUrl(QrCodeEntrance.this, URLDecoder.decode(longUrl,
                                            "utf-8"));
                                } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                                    LogUtil.e(TAG, "short to long " + ex.getMessage());
                                    CommonUtils.showToast(R.string.error_default);
                                }
                            } else {
                                CommonUtils.showToast(result.getMessage());
                            }
                        }
                    });
                    finish();
                    return R.layout.qr_code_entrance_empty;
                }

            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                finish();
            }
        }else if(isDialog){
            //本地跳转
            BeepLogic.beepDialogEnabled = false;
            decodeType = getIntent().getIntExtra("type", -1);
            displayResult = getIntent().getStringExtra("content");
            LogUtil.d(TAG, "QR_DEV::action: "+decodeType+"|"+displayResult);
            // Only type 1 with content is dispatched at once. Any result other than -1 clears
            // isDialog before finish(), so no cancel broadcast is sent for it.
            if(decodeType==1 && displayResult!=null){
                try {
                    int updateResult = QrCodeLogic.getInstance().handleScanUrl(QrCodeEntrance.this, URLDecoder.decode(displayResult, "utf-8"));
                    if(updateResult!=-1){
                        isDialog = false;
                        finish();
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            finish();
        }
        // Reached by every path that did not return early, including paths that have already
        // called finish().
        return R.layout.qr_code_entrance;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // super.finish() runs first. The broadcast and the zero-length transition still follow in
        // the same call.
        super.finish();
        // Still true for local dialogs closed through a button or a permission callback, and after
        // a type 1 dispatch that returned -1 or failed to decode.
        if (isDialog) {
            BeepOrigin.getInstance().reset();
            Intent intent = new Intent("com.baidu.hi.qr.event.QR_SCAN_RESULT_CANCEL");
            sendBroadcast(intent);
        }
        // Turns off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code and every result ends in finish(). Only an OK result from Login
        // reruns the stored url first.
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // 登录完成后再次调用函数处理外部url
                try {
                    // 登录后的实现功能
                    BeepLogic.beepDialogEnabled = false;
                    // urlStr is set only on the external-link path, which is the only path that
                    // starts Login with this request code.
                    QrCodeLogic.getInstance().handleScanUrl(this, URLDecoder.decode(urlStr, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        finish();
    }

    /**
     * 初始化view
     *
     * @param mContext
     */
    @Override
    protected void initView(Context mContext) {
        TextView titel = (TextView) findViewById(R.id.dialog_title);
        TextView content = (TextView) findViewById(R.id.qr_content);
        mLeftBtn = (Button) findViewById(R.id.dialog_left_bt);
        mRightBtn = (Button) findViewById(R.id.dialog_right_bt);
        // Other types leave the texts of the layout unchanged.
        if (decodeType==1) {
            titel.setText(R.string.capture_is_access);
            content.setText(displayResult);
            mLeftBtn.setText(R.string.capture_access_cancel);
            mRightBtn.setText(R.string.capture_access);
        } else if (decodeType==2) {
            titel.setText(R.string.capture_is_call);
            content.setText(displayResult);
            mLeftBtn.setText(R.string.capture_access_cancel);
            mRightBtn.setText(R.string.capture_call);
        }
    }

    /**
     * 初始化参数
     *
     * @param mContext
     */
    @Override
    protected void initParam(Context mContext) {

    }

    /**
     * handler
     *
     */
    @Override
    protected Handler initHandler() {
        return null;
    }

    /**
     * init listener
     *
     * @param mContext
     */
    @Override
    protected void initListener(Context mContext) {

        mLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels the dialog. finish() sends the cancel broadcast when isDialog is still
                // set.
                finish();
            }
        });

        mRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (decodeType==1) {
                    // openUrl receives the raw content, not the decoded string that getLayoutId
                    // passes to handleScanUrl.
                    CommonUtils.openUrl(QrCodeEntrance.this, displayResult, null);
                    finish();
                } else if (decodeType==2) {
                    // Nothing is dialed here. The call happens in onPermissionGranted, which runs
                    // on the main thread.
                    PermissionRequester.RequestBuilder.with(QrCodeEntrance.this)
                            .callPhone().withCallback(QrCodeEntrance.this)
                            .setCallbackOnMain(true)
                            .check();
                }
            }
        });
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> permissions, Object[] extraInstance) {
        // Dials only when every call-phone permission is in the granted list; otherwise the
        // activity stays open.
        if (PermissionGroups.containsAll(permissions, PermissionGroups.callPhonePermissions)) {
            //直接拨打电话
            SystemIntentUtil.callNumber(QrCodeEntrance.this, displayResult);
            finish();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> permissions, Object[] extraInstance, boolean[] mustRequestTogether) {
        // Any denial closes the activity.
        finish();
    }

    @Override
    protected void checkFling(int keyCode) {

    }

}
