/*
 * Shows a company's staff invitation screen: it loads cached invitation data from the local
 * company record, asks the server for fresh data, and offers sharing the invitation by Hi, SMS,
 * email, QR code or a copied link. A loading dialog opens in initView and is closed by the logo
 * being shown, a download failure or a 30-second timeout. Loaded data lands in the shared
 * inviterInfo field: first from the DB in loadData, then overwritten by a 200 reply in
 * onGetInviteInfo. The cached md5 is sent to the server; a 304 reply reuses the logo file saved
 * under the company id's md5, and a 200 reply downloads it again. Logo bitmaps are cropped to a
 * circle and posted through mHandler so the ImageView is updated on the handler's thread.
 */
package com.baidu.hi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.common.logging.Log;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.db.CorpDBUtil;
import com.baidu.hi.eapp.entity.CorpInfoEntity;
import com.baidu.hi.eapp.event.GetManageAuthorityEvent;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.http.FileDownloadCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UrlPrefixer;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the DataLoader listener for the DB read and as the EmployeeLogic callback for the server
 * reply, so both halves of the load come back into this activity.
 */
public class StaffInvitation extends BaseActivity implements EmployeeLogic.InviteInfoCallback, DataLoadListener{
    private static final String TAG = "StaffInvitation";
    private NaviBar naviBar;

    private Button inviteButton;

    /*当面面对面方式,即二维码方式*/
    private TextView inviteByQrCode;

    private TextView copyInvitationLink;

    private ImageView corpLogo;
    /**
     * Created with the no-argument Handler constructor during construction, so it is bound to the
     * looper of the thread that builds the activity; the weak reference lets a finished activity
     * be collected while messages are still queued.
     */
    final Handler mHandler = new WeakHandler(this);

    /**
     * Null until valid data arrives; every button handler checks it and shows the timeout toast
     * while it is still null.
     */
    InviteInfo inviterInfo;

    /**
     * Request type passed to DataLoader; loadData and loadFinish only act on this value and ignore
     * any other.
     */
    private static final int LOAD_INVITE_INFO_FROM_DB = 100;

    private static final int SHOW_LOCAL_LOGO = 201;
    private static final int NETWORK_ERROR = 202;
    /**
     * Non-null only while the loading dialog is up; endLoading sets it back to null, so later
     * calls to endLoading do nothing.
     */
    AlertDialog progressDialog;

    /**
     * 用于区分二维码生成类型
     */
    public static final int QRCODE_TYPE_INVITION = 643;

    /**
     * Dispatches the messages posted through mHandler; it is also handed to the share flow in
     * inviteWithHi, and a what of 200 shows the share-done toast.
     */
    void handleMessage(Message msg){
        switch (msg.what){
            case 200:
                CommonUtils.showToast(getString(R.string.share_img_done));
                break;
            case SHOW_LOCAL_LOGO: //展示本地图片
                corpLogo.setImageBitmap((Bitmap)msg.obj);
                // Showing a logo counts as a finished load, so the dialog closes without the
                // timeout toast.
                endLoading(false);
                break;
            case NETWORK_ERROR:
                endLoading(true);
                break;
            default:
                break;
        }
    }

    private static class WeakHandler extends Handler {
        private final WeakReference<StaffInvitation> activityRef;

        WeakHandler(StaffInvitation activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // The activity may already be collected when a queued message runs; in that case the
            // message is dropped.
            StaffInvitation activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(message);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed for onGetManageAuthorityEvent to receive events; onDestroy
        // unregisters it so the bus no longer holds the activity.
        HiApplication.getInstance().registerBus(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_staff_invatition;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.title_staff_invitation);
        corpLogo = (ImageView) findViewById(R.id.corp_image);
        TextView corpName = (TextView) findViewById(R.id.text_corp_name);
        inviteButton = (Button) findViewById(R.id.btn_invite);
        inviteByQrCode = (TextView) findViewById(R.id.btn_invite_face_to_face);
        copyInvitationLink = (TextView) findViewById(R.id.btn_copy_invite_link);

        if (EmployeeLogic.getInstance().getRootDepartment() != null) {
            corpName.setText(EmployeeLogic.getInstance().getRootDepartment().getDepartmentName());
        }
        // The dialog stays up until endLoading runs, from a shown logo, a download failure or the
        // 30-second timeout.
        startLoading();
    }

    private void startLoading() {
        progressDialog = new AlertDialog.Builder(this).create();
        // Back dismisses the dialog and shows the timeout toast through the cancel listener, but
        // touches outside it are ignored.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        View contentView = getLayoutInflater().inflate(R.layout.progress_loading_layout, null);
        TextView tv = (TextView) contentView.findViewById(R.id.loading_msg);
        tv.setText(R.string.loading);
        progressDialog.setView(contentView);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                CommonUtils.showToast(R.string.timeout);
            }
        });

        progressDialog.show();
        // The window is fetched after show() and may still be null, hence the check before making
        // its background transparent.
        Window window = progressDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Acts only when the dialog is showing, so a late timeout after the logo has appeared neither
     * closes anything nor shows a toast.
     */
    void endLoading(final boolean timeOut) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
            if (timeOut) {
                CommonUtils.showToast(R.string.timeout);
            }
        }
    }

    @Override
    protected void initParam(Context context) {
        // Starts the DB read; loadFinish then triggers the network request, so the server sees
        // whatever md5 the DB read found.
        DataLoader.getInstance().loadWithCallback(this, LOAD_INVITE_INFO_FROM_DB, this);
        // The timeout runs alongside the load; whichever finishes first closes the dialog.
        startTimeout();
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        /*按钮邀请*/
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before any invitation data arrives only show the timeout toast.
                if (inviterInfo == null) {
                    CommonUtils.showToast(getString(R.string.timeout));
                } else {
                    DialogLogic.getInstance().showListDialog(StaffInvitation.this,
                            getResources().getString(R.string.staff_invitation_type),
                            getResources().getStringArray(R.array.corp_manage_invite_type),
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Rechecked in the item listener because the list dialog can
                                    // stay open while inviterInfo changes.
                                    if (inviterInfo != null) {
                                        switch (i) {
                                            case 0://分享给Hi好友
                                                inviteWithHi();
                                                break;
                                            case 1:// 短信邀请
                                                // SMS and email both carry inviteLink; email also
                                                // uses the card title as its subject text.
                                                SystemIntentUtil.sendSms(StaffInvitation.this, null, inviterInfo.inviteLink);
                                                break;
                                            case 2://邮件邀请,邮件中将邀请链接带上
                                                SystemIntentUtil.sendMailWithContent(StaffInvitation.this, inviterInfo.title, inviterInfo.inviteLink);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            });
                }
            }
        });
        /*当面邀请,也就是以二维码方式邀请*/
        inviteByQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inviterInfo == null) {
                    CommonUtils.showToast(getString(R.string.timeout));
                    return;
                } else {
                    Intent intent=new Intent(StaffInvitation.this, QrCodeGen.class);
                    intent.putExtra("type",QRCODE_TYPE_INVITION);
                    intent.putExtra("imid",AccountUtil.getInstance().getNowUser().imid);
                    // The QR code carries the card's url field, not inviteLink, which the other
                    // methods send.
                    intent.putExtra("content",inviterInfo.url);/*二维码中携带的邀请链接地址*/
                    startActivity(intent);
                }
            }
        });
        /*复制链接邀请*/
        copyInvitationLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inviterInfo == null) {
                    CommonUtils.showToast(getString(R.string.timeout));
                    return;
                }
                // The copy happens before the confirmation dialog opens; both dialog callbacks
                // only return true.
                StringUtil.copyToClipboard(StaffInvitation.this, inviterInfo.inviteLink);
                DialogLogic.getInstance().showContextDialog(StaffInvitation.this,
                        getString(R.string.qr_diaplay_copy_success),
                        getString(R.string.staff_copy_link_success),
                        getString(R.string.staff_got_it),
                        new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                return true;
                            }
                        });
            }
        });
    }

    @Override
    public void loadData(int type) {
        switch (type){
            case LOAD_INVITE_INFO_FROM_DB:
                // A corp id of 0 skips the DB read, leaving inviterInfo null, so the server
                // request goes out with an empty md5.
                long corpId = AccountUtil.getInstance().getCorpId();
                if (corpId != 0L) {
                    CorpInfoEntity corp = (CorpInfoEntity) CorpDBUtil.getInstance().get(corpId);

                    // Blank stored text is skipped; a stored value that fails parseInviteInfo also
                    // leaves inviterInfo null.
                    if (corp != null && StringUtil.hasNonBlankText(corp.getStaffInviteInfo())) {
                        Log.d(TAG, "local invite info: " + corp.getStaffInviteInfo());
                        inviterInfo = InviteInfo.parseInviteInfo(corp.getStaffInviteInfo());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void loadFinish(int type) {
        switch (type){
            case LOAD_INVITE_INFO_FROM_DB:
                // The cached md5 lets the server answer 304 when nothing changed; with no cached
                // data an empty md5 is sent instead.
                String md5 = (inviterInfo != null && StringUtil.hasNonBlankText(inviterInfo.md5))
                        ? inviterInfo.md5 :"";
                JSONObject object = new JSONObject();
                try {
                    object.put("md5", md5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EmployeeLogic.getInstance().fetchInviteInfo(object, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetInviteInfo(int code, @Nullable String inviteInfo) {
        switch (code) {
            // A 200 reply replaces inviterInfo only if it parses; a reply that fails to parse
            // leaves the loading dialog to the timeout.
            case 200:
                if (StringUtil.hasNonBlankText(inviteInfo)) {
                    inviterInfo = InviteInfo.parseInviteInfo(inviteInfo);
                    if (inviterInfo != null) {
                        getCorpLogo(inviterInfo.image);
                    }
                }
                break;
            case 304: //md5相同,使用本地保存的图片
                // Builds the same file path that getCorpLogo writes to, so a 304 reuses the last
                // downloaded logo for this company.
                String path = UrlPrefixer.prependPrefix5(StringUtil.md5("" + AccountUtil.getInstance().getCorpId()) + ".png");
                showCorpLogo(path);
                break;
            default:
                break;
        }
    }

    private void showCorpLogo(String path) {
        // A null bitmap means the cached file is missing or unreadable, so the default logo is
        // shown and a fresh download starts.
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(path, 1);
        if (bitmap != null) {
            int h = bitmap.getWidth();
            int w = bitmap.getHeight();
            // The radius is half the smaller side; for a 200 by 120 bitmap the comparison picks
            // 120, so the radius is 60.
            bitmap = ImageUtils.cropToCircle(bitmap, (w > h ? h / 2 : w / 2));
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_LOCAL_LOGO, bitmap));
        } else {
            showDefaultLogo();
            getCorpLogo(inviterInfo.image);
        }
    }

    /**
     * Called from the download callback; the crop runs on the caller's thread and only the
     * ImageView update is posted through mHandler.
     */
    void showCorpLogo(Bitmap bitmap) {
        if (bitmap != null) {
            int h = bitmap.getWidth();
            int w = bitmap.getHeight();
            bitmap = ImageUtils.cropToCircle(bitmap, (w > h ? h / 2 : w / 2));
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_LOCAL_LOGO, bitmap));
        } else {
            showDefaultLogo();
        }
    }

    void showDefaultLogo() {
        // The bundled default logo is cropped the same way, with half its width as the radius.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_corp_logo);
        mHandler.sendMessage(mHandler.obtainMessage(SHOW_LOCAL_LOGO, ImageUtils.cropToCircle(bitmap, bitmap.getWidth() / 2)));
    }

    /*
     * 网络加载企业logo
     */
    @WorkerThread
    private void getCorpLogo(String url) {
        LogUtil.d(TAG, "getCorpLogo :: url = " + url);
        // The logo is saved as md5 of the corp id plus ".png" in the prefix5 directory, one file
        // per company, overwritten on each download.
        final String path = UrlPrefixer.prependPrefix5("");
        final String name = StringUtil.md5("" + AccountUtil.getInstance().getCorpId()) + ".png";
        HttpClientManager.getInstance().download(url, path, name, null, new FileDownloadCallback() {
            @Override
            public void onMessage(String fileName) {

            }

            @Override
            public void onProgress(long number, long count) {

            }

            @Override
            public void onFailure(int code, HttpHeader[] headers, String response) {
                // A failed download closes the loading dialog with the timeout toast; no logo is
                // posted.
                mHandler.sendMessage(mHandler.obtainMessage(NETWORK_ERROR));
                LogUtil.d(TAG, "Fail to download logo image :: resp is " + code + response);
            }

            @Override
            public void onSuccess(int code, HttpHeader[] headers, String response) {
                // Success is confirmed by checking the file on disk, not by the response body; a
                // missing or undecodable file falls back to the default logo.
                File f = new File(path + name);
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path + name);
                    if (bitmap != null) {
                        showCorpLogo(bitmap);
                    } else {
                        showDefaultLogo();
                    }
                } else {
                    showDefaultLogo();
                }
            }

            @Override
            public void onProxy(Proxy proxy) {

            }
        });
    }

    /**
     * Holds one parsed invitation; every field is final and is set only through parseInviteInfo.
     */
    private static class InviteInfo {
        final String title;
        final String describe;
        final String image;

        final String url;

        final String inviteLink;
        final String md5;
        InviteInfo(String link, String des, String title, String url, String image, String md5) {
            this.inviteLink = link;
            this.title = title;
            this.describe = des;
            this.image = image;
            this.url = url;
            this.md5 = md5;
        }

        @Nullable
        static InviteInfo parseInviteInfo(@Nullable String jsonString) {
            if (!StringUtil.hasNonBlankText(jsonString)) {
                return null;
            }
            JSONObject o;
            try {
                o = new JSONObject(jsonString);
                String linkUrl = o.optString("inviteLink");
                String md5 = o.optString("md5");
                JSONObject invite = o.optJSONObject("inviteCard");
                if (invite == null) {
                    return null;
                } else {
                    //title,describe,image && url
                    String title = invite.optString("title");
                    String des = invite.optString("describe");
                    String image = invite.optString("image");
                    String url = invite.optString("url");
                    Log.d(TAG, "image = " + image + " || url = " + url + " || md5 = " + md5);
                    if (StringUtil.hasNonBlankText(linkUrl) && StringUtil.hasNonBlankText(title) && StringUtil.hasNonBlankText(des)
                            && StringUtil.hasNonBlankText(image) && StringUtil.hasNonBlankText(url)
                            && StringUtil.hasNonBlankText(md5)) {
                        return new InviteInfo(linkUrl, des, title, url, image,md5);
                    } else {
                        return null;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.d(TAG, "Json解析失败");
                return null;
            }
        }
    }

    @Subscribe
    public void onGetManageAuthorityEvent(GetManageAuthorityEvent event) {
        // A null event or one that keeps authority is ignored; only losing authority shows the
        // dialog.
        if (event == null || event.hasAuthority()) {
            return;
        }
        DialogLogic.getInstance().showContextDialog(this,
                null,
                getString(R.string.staff_lose_manage_authority),
                getString(R.string.staff_got_it),
                new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        // The left button closes the screen, since the user can no longer manage
                        // invitations.
                        finish();
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        return true;
                    }
                });
    }

    /**
     * 通过Hi分享邀请卡片
     */
    void inviteWithHi() {
        ShareMessage message = new ShareMessage();
        message.setSource("android");
        // Data from parseInviteInfo is never null in these fields, so the fallbacks only cover
        // other InviteInfo values.
        message.setTitle(inviterInfo.title != null?inviterInfo.title: HiApplication.context.getResources().getString(R.string.share_link));
        message.setDigest(inviterInfo.describe!= null? inviterInfo.describe :" ");
        message.setThumbUrl(inviterInfo.image!= null? inviterInfo.image :"null");
        message.setContentUrl(inviterInfo.url != null? inviterInfo.url :"null");
        message.setContentType(ContentType.WEB);
        // mHandler is passed in so the share flow can post its result back to handleMessage.
        ShareLogic.getInstance().selectShareTargets(this, message, mHandler, null, false);
    }

    private void startTimeout() {
        // 30 * 1000L is 30000 ms; the task runs on a pool thread, so the dialog check is posted
        // back to the UI thread.
        ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because the logo may have closed the
                        // dialog while the delay ran.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            endLoading(true);
                        }
                    }
                });
            }
        }, 30 * 1000L);
    }
}
