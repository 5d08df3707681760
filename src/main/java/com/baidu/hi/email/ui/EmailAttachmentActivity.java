/*
 * Shows one email attachment's name, size, type icon and download state, and lets the user
 * download it, cancel the download or open the file. onCreate takes the attachment queued in
 * EmailNotifyManager and reads account and server extras from the intent. It sets the starting
 * state from two checks: whether the file is complete on disk, and whether FetchTaskManager
 * returns a task for it. fileStatus is the shared state: setupViews redraws from it, both buttons
 * branch on it, and the fetch listener updates it on the UI thread. An auth error opens a re-login
 * dialog, and its result comes back through onActivityResult or an EmailRefreshEvent.
 */
package com.baidu.hi.email.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.beep.event.EmailRefreshEvent;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.email.R;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.email.store.EmailTask;
import com.baidu.hi.email.store.FetchAttachmentTask;
import com.baidu.hi.email.store.FetchTaskManager;
import com.baidu.hi.email.store.HiEmailAttachment;
import com.baidu.hi.email.store.StoreItem;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.view.FileOpenExcess;
import com.baidu.hi.http.HiSignUtil;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MimeTypeUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.widget.IconRoundImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 附件下载界面
 */
public class EmailAttachmentActivity extends BaseActivity {

    static final String TAG = EmailAttachmentActivity.class.getSimpleName();

    /**
     * Taken from EmailNotifyManager in onCreate, and the activity finishes at once when it is
     * null, so the rest of the code relies on it being set.
     */
    HiEmailAttachment attachment;

    /** 文件传输状态 */
    private static final int UNKNOWN = 0;
    private static final int PROCESSING = 1;
    /**
     * PENDING and NOT_EXISTED leave the views alone in setupViews, and both button handlers do
     * nothing for them.
     */
    private static final int PENDING = 2;
    private static final int FINISHED = 3;
    private static final int CANCELLED = 4;
    private static final int FAILED = 5;
    private static final int NOT_EXISTED = 6;

    /** 文件传输状态 */
    int fileStatus;

    /** title */
    private Button mBackBtn;

    private TextView mTitleTxt;

    /** 文件信息 */
    private IconRoundImageView fileTypeIconView;
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView fileStatusView;
    private ProgressBar fileProgressBar;
    private Button fileStatusCancel;
    /**
     * Package-private so AttachmentHandler can click it. What a click does depends on fileStatus
     * at that moment, not on the button's label.
     */
    Button fileButton;

    /** 邮件附近下载:Email账号、操作、服务器标识ID */
    private int mOperation;
    /**
     * mUser and mPassword start from the intent extras. After re-authentication they are replaced
     * by the current account's corporate email and password, and downloadFile passes them to
     * setCredentials.
     */
    private String mUser;
    private String mPassword;
    private String mServerId;

    /** 是否已下载取消 */
    boolean hasDownloadCancel;

    /** Set in onDestroy; task callbacks arriving later leave the views and dialogs alone. */
    boolean destroyed;

    /**
     * Only its signature is used: setProxyInfo signs this URL with HiSignUtil for every download
     * task.
     */
    private static final String EMAIL_URL = "https://mail.corp.example/EWS/exchange.asmx";

    /**
     * Computed once when the class loads; every download task connects to this host on HTTPS_PORT.
     */
    private static final String PROXY_HOST = EmailTask.proxyHost("proxy.corp.example");
    private static final int HTTPS_PORT = 443;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.setCustomizeNaviBar(R.id.attachment_title_layout);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hi_attachment_download);
        // Lets onEmailRefreshEvent receive bus events; onDestroy unregisters it.
        HiApplication.getInstance().registerBus(this);
        initView();
        // The attachment comes from EmailNotifyManager rather than the intent; the intent only
        // carries account and message extras.
        attachment = EmailNotifyManager.getInstance().getPendingAttachment();
        if (null == attachment) {
            LogUtil.e(TAG, "NotifyMail::initParam attachment invalid!");
            finish();
        } else {
            initParam();
            initListener();
            // Auto-start runs the same switch as a user tap. A finished file opens, and a file
            // with a running task does nothing. Any other state goes to downloadConfirm, but only
            // when FileUtil.canTransferSize accepts the size.
            if (FileUtil.canTransferSize(attachment.getSize()) && null != fileButton) {
                LogUtil.i("EmailAttachmentActivity:FileOpt", "auto download or upload " + attachment);
                fileButton.callOnClick();
            }
        }
    }

    /** 初始化界面 */
    private void initView() {
        mTitleTxt = (TextView) findViewById(R.id.title_text);
        mBackBtn = (Button) findViewById(R.id.back_btn);
        fileTypeIconView = (IconRoundImageView) findViewById(R.id.file_icon);
        fileNameView = (TextView) findViewById(R.id.file_name);
        fileSizeView = (TextView) findViewById(R.id.file_size);
        fileStatusView = (TextView) findViewById(R.id.file_status);
        fileProgressBar = (ProgressBar) findViewById(R.id.file_progress);
        fileStatusCancel = (Button) findViewById(R.id.file_status_cancel);
        fileButton = (Button) findViewById(R.id.file_button);
    }

    /** 初始化传参 */
    private void initParam() {
        // 获取参数
        getParameters(getIntent().getExtras());
        // 标题栏
        if (null != mTitleTxt) {
            mTitleTxt.setText(R.string.attachment_detail);
            mTitleTxt.setVisibility(View.VISIBLE);
        }

        // 文件信息
        if (null != attachment) {
            if (null != fileTypeIconView) {
                // 通过mime获取文件类型
                String mime = attachment.getMimeType();
                // ext starts empty so that a missing or unknown mime type falls through to the
                // lookup by file name.
                String ext = "";
                if (!TextUtils.isEmpty(mime)) {
                    ext = MimeTypeUtil.getExtensionFromMimeType(mime);
                }
                // 如果无法获取，再通过文件名获取文件类型
                if (TextUtils.isEmpty(ext)) {
                    String name = attachment.getFileName();
                    if (!TextUtils.isEmpty(name)) {
                        ext = OpenFileUtil.getFileExtension(name);
                    }
                }
                // With no extension from either source, the icon keeps its layout default.
                if (!TextUtils.isEmpty(ext)) {
                    int iconResId = FileUtil.getFileIconResIdByPath(ext);
                    fileTypeIconView.setImageResource(iconResId);
                    fileTypeIconView.setFileName(ext, true);
                }
            }
            if (null != fileNameView) {
                fileNameView.setText(attachment.getFileName());
            }
            if (null != fileSizeView) {
                fileSizeView.setText(FileUtil.formatFileSizeOneDecimal(attachment.getSize()));
            }
            // 取得附件当前状态
            int percent = -1;
            // UNKNOWN is the default and draws the download button. percent stays -1 unless a
            // running task supplies its progress.
            fileStatus = UNKNOWN;
            File attFile = new File(attachment.getFilePath());
            // Three checks must all pass: the file exists, its length equals the attachment size,
            // and the attachment state equals that size too. For example, a 2048-byte attachment
            // with a 1024-byte file on disk stays UNKNOWN.
            if (attFile.exists() && attFile.length() == attachment.getSize() && attachment.getSize() == attachment.getState()) {
                fileStatus = FINISHED;
            }
            // attachCallback is always given this activity's listener. A non-null task counts as a
            // running download, overrides FINISHED with PROCESSING, and its progress is drawn.
            EmailTask task = FetchTaskManager.getInstance().attachCallback(attachment, fetchTask);
            if (null != task) {
                fileStatus = PROCESSING;
                percent = task.getProgress();
            }
            LogUtil.d(TAG, "NotifyMail::isDataItemInProcessing " + percent);
            setupViews(fileStatus, percent);
        }
    }

    /** EMail代码proxy设置 */
    private void setProxyInfo(EmailTask task) {
        // Set proxy info
        task.setUseProxy(true);
        UserAccount authData = AccountUtil.getInstance().getNowUser();
        // Each task carries the current user's BDUSS, a signature of EMAIL_URL and the proxy
        // address.
        String bduss = authData.getBduss();
        task.setBduss(bduss);
        task.setHisign(HiSignUtil.getHiSign(EMAIL_URL));
        task.setProxy(PROXY_HOST, HTTPS_PORT);
    }

    /**
     *邮件附件下载参数获取 User : 用户名 Password : 密码 folderId : 邮件夹ID from : 邮件看发件人 subject : 邮件主题
     * dateReceived : 收件时间 messageId : 邮件ID
     * */
    private void getParameters(Bundle extras) {
        // Without extras, mOperation stays 0 and the strings stay null, and a later download uses
        // them as they are.
        if (extras != null) {
            // 操作
            mOperation = extras.getInt("operation");
            // 电子邮箱
            mUser = extras.getString("User");
            // 密码
            mPassword = extras.getString("Passwrod");
            // 邮件夹ID
            String mFolderId = extras.getString("folderId");
            // 邮件&寄件人
            String mSender = extras.getString("from");
            // 邮件主题
            String mSubject = extras.getString("subject");
            // 收件时间
            String mReceivedTime = extras.getString("dateReceived");
            // 邮件ID
            String mMessageId = extras.getString("messageId");
            // 服务器标识ID
            mServerId = extras.getString("serverId");
            // Folder, sender, subject, time and message ID are only logged; none of them is kept
            // in a field.
            LogUtil.d(TAG, "NotifyMail::From detail Info " + "---> mFolderId: " + mFolderId + " mSender: " + mSender
                    + " mSubject: " + mSubject + " mReceivedTime: " + mReceivedTime + " mMessageId: " + mMessageId);
        } else {
            LogUtil.e(TAG, "NotifyMail::From detail Info invalid!");
        }
    }

    /** 根据下载状态初始化界面 */
    void setupViews(int status, int percent) {
        LogUtil.d(TAG, "NotifyMail::setupViews status: " + status + " percent: " + percent);
        // percent is read only for PROCESSING. Every other branch ignores it, and callers pass -1
        // there.
        switch (status) {
            case PROCESSING:
                fileStatusView.setVisibility(View.VISIBLE);
                // The bytes done are estimated from percent, e.g. a 2,000,000-byte attachment at
                // 45 gives 2,000,000 * 45 / 100 = 900,000 before formatting.
                String done = FileUtil.formatFileSizeOneDecimal(attachment.getSize() * percent / 100);
                String size = FileUtil.formatFileSizeOneDecimal(attachment.getSize());
                fileStatusView.setText(getString(R.string.fshare_status_download_processing, done, size));
                fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                fileProgressBar.setProgress(percent);
                fileProgressBar.setSecondaryProgress(0);
                fileProgressBar.setVisibility(View.VISIBLE);
                fileStatusCancel.setVisibility(View.VISIBLE);
                fileButton.setVisibility(View.INVISIBLE);
                break;
            case FINISHED:
                fileStatusView.setVisibility(View.INVISIBLE);
                fileProgressBar.setVisibility(View.INVISIBLE);
                fileStatusCancel.setVisibility(View.INVISIBLE);
                fileButton.setVisibility(View.VISIBLE);
                fileButton.setText(R.string.fshare_button_open);
                break;
            // These states keep whatever is drawn now. stopDownload draws the cancelled look
            // itself.
            case CANCELLED:
            case PENDING:
            case NOT_EXISTED:
                break;
            case FAILED:
                fileStatusView.setVisibility(View.INVISIBLE);
                fileProgressBar.setVisibility(View.INVISIBLE);
                fileStatusCancel.setVisibility(View.INVISIBLE);
                fileButton.setVisibility(View.VISIBLE);
                fileButton.setText(R.string.fshare_button_retry);
                break;
            // UNKNOWN and any unlisted value show the initial download button.
            default:
                fileStatusView.setVisibility(View.INVISIBLE);
                fileProgressBar.setVisibility(View.INVISIBLE);
                fileStatusCancel.setVisibility(View.INVISIBLE);
                fileButton.setVisibility(View.VISIBLE);
                fileButton.setText(R.string.fshare_button_default);
                break;
        }
    }

    /** 初始化监听器 */
    private void initListener() {
        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogUtil.d(TAG, "NotifyMail::Click back");
                finish();
            }
        });

        fileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // FINISHED opens the file. UNKNOWN, FAILED and CANCELLED go through
                // downloadConfirm, and states with a download in progress are ignored.
                LogUtil.d(TAG, "NotifyMail::Click file btn." + fileStatus);
                switch (fileStatus) {
                    case PROCESSING:
                    case PENDING:
                    case NOT_EXISTED:
                        break;
                    case FINISHED:
                        openFile(attachment);
                        break;
                    default:
                        // 文件下载提醒
                        downloadConfirm();
                        break;
                }
            }
        });

        fileStatusCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogUtil.d(TAG, "NotifyMail::Click cancel btn." + fileStatus);
                // Cancel acts only while a download is running or pending. Whether the state
                // changes is left to stopDownload.
                switch (fileStatus) {
                    case PROCESSING:
                    case PENDING:
                        stopDownload();
                        break;
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
        // Runnables already posted by the fetch listener check this flag and return without
        // touching views or showing dialogs.
        destroyed = true;
        OpenFileUtil.clearPendingOpen();
    }

    @Subscribe
    public void onEmailRefreshEvent(EmailRefreshEvent emailRefreshEvent) {

        // A bus refresh event is treated as an OK result with no data intent for its request code,
        // so it takes the same path as a returning auth screen.
        onActivityResult(emailRefreshEvent.getRequestCode(), Activity.RESULT_OK, null);
    }

    /**
     * Set when the user confirms the re-login dialog; while it is true, gotoAuthed shows no second
     * dialog.
     */
    boolean hasPorcessingAuthed;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 13 is the request code that gotoAuthed passes to EmailNotifyManager.
        if (requestCode == 13) {
            LogUtil.d(TAG, "NotifyMail::Callback by verify pwd to open mail detail: " + resultCode);
            // The download is retried only on OK while the email core is not ready, and then with
            // the current account's credentials. If there is no current user, nothing happens.
            if (resultCode == Activity.RESULT_OK && !EmailNotifyManager.getInstance().isEmailCoreReady()) {
                UserAccount user = AccountUtil.getInstance().getNowUser();
                if (user != null) {
                    mUser = user.getCorpEmail();
                    mPassword = user.getCorpEmailPwd();
                    downloadConfirm();
                }
            }
            // Cleared for any result code, so a later auth error can show the login dialog again.
            hasPorcessingAuthed = false;
        }
    }

    /**
     * Updates the views on download progress, result and error.
     */
    private final EmailTask.EmailTaskListener fetchTask =
            new EmailTask.EmailTaskListener() {
                // Every error sets FAILED and shows the retry button. Code 1 shows a network-error
                // toast, code 2 opens the re-login dialog, and any other code shows a generic
                // download-failure toast.
                @Override
                public void onError(final int errorCode, final String errorInfo) {
                    LogUtil.e(TAG, "NotifyMail::FetchTaskListener::onError " + errorCode + " errorInfo: " + errorInfo);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed) {
                                return;
                            }
                            fileStatus = FAILED;
                            setupViews(fileStatus, -1);
                            switch (errorCode) {
                                case 1:
                                    Toast.makeText(EmailAttachmentActivity.this, R.string.alert_network_error,
                                            Toast.LENGTH_LONG).show();
                                    break;
                                case 2:
                                    gotoAuthed();
                                    break;
                                default:
                                    Toast.makeText(EmailAttachmentActivity.this, R.string.file_download_error,
                                            Toast.LENGTH_LONG).show();
                                    break;

                            }

                        }
                    });
                }

                // Progress is dropped after a cancel. hasDownloadCancel stays true until
                // downloadFile starts a new task, so late updates cannot redraw the bar over the
                // retry button.
                @Override
                public void onProgress(final int percent) {
                    LogUtil.d(TAG, "NotifyMail::FetchTaskListener::onProgress " + percent);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!hasDownloadCancel && !destroyed) {
                                fileStatus = PROCESSING;
                                setupViews(fileStatus, percent);

                            }
                        }
                    });
                }

                // The item is only logged. FINISHED is set without checking the file; openFile
                // checks that the file exists when the user taps.
                @Override
                public void onResult(StoreItem item) {
                    LogUtil.d(TAG, "NotifyMail::FetchTaskListener::onResult:" + item);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed) {
                                return;
                            }
                            fileStatus = FINISHED;
                            setupViews(fileStatus, -1);
                        }
                    });
                }
            };

    /**
     * Returns true when the file exists and is handed to a viewer. A missing file resets the state
     * to UNKNOWN so the button offers a download again, shows a toast and returns false.
     */
    public boolean openFile(HiEmailAttachment att) {
        boolean result = false;
        String name = att.getFileName();
        String mime = att.getMimeType();
        String filePath = att.getFilePath();
        LogUtil.d(TAG, "NotifyMail::openFile --- > name: " + name + " mime: " + mime + " filePath: " + filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            fileStatus = UNKNOWN;
            setupViews(fileStatus, -1);
            Toast.makeText(this, R.string.fshare_result_open_fail, Toast.LENGTH_LONG).show();
        } else {
            // Here the extension comes from the stored path, not from the mime type used for the
            // icon.
            String fileExt = OpenFileUtil.getFileExtension(filePath);
            if (!TextUtils.isEmpty(fileExt) && OpenFileUtil.isPreviewable(fileExt)) {
                OpenFileUtil.openOfficeFile(EmailAttachmentActivity.this, filePath, name, fileExt, null, null);
            } else {
                FShareFile fShareFile = new FShareFile();
                fShareFile.filePath = filePath;
                fShareFile.fileName = name;
                fShareFile.fileReadableLength = FileUtil.formatFileSizeOneDecimal(att.getSize());

                // FileOpenExcess receives the file through a static setter, not intent extras, so
                // the setter runs before the activity starts.
                Intent intent = new Intent(EmailAttachmentActivity.this, FileOpenExcess.class);
                FileOpenExcess.setFShareFile(fShareFile);
                startActivity(intent);
            }
            result = true;
        }
        return result;
    }

    /**
     * download confirm
     */
    void downloadConfirm() {
        // With no available network this returns without any message or state change.
        boolean netConn = isNetworkConnected(EmailAttachmentActivity.this);
        if( netConn ) {
            NetType netType = getNetworkType(EmailAttachmentActivity.this);
            // Off Wi-Fi, the user must confirm any download over 500 * 1024 = 512,000 bytes, with
            // zero or negative size, or with no attachment. For example, a 300,000-byte file on 4G
            // downloads at once, while a 600,000-byte one asks first. Only Continue downloads.
            if( NetType.TYPE_WIFI != netType && ( attachment == null || attachment.getSize() <= 0 || attachment.getSize() > 500 * 1024  )) {
                DialogLogic.getInstance().showFourFieldDialog(
                        EmailAttachmentActivity.this,
                        getString(R.string.fshare_title_toast),
                        getString(R.string.fshare_networktoast_content),
                        getString(R.string.fshare_button_cancel),
                        getString(R.string.fshare_button_continue),
                        new DialogLogic.DialogCallback() {

                            @Override
                            public boolean rightLogic() {
                                downloadFile();
                                return true;
                            }

                            @Override
                            public boolean leftLogic() {
                                return true;
                            }
                        });
            } else {
                // 直接下载
                downloadFile();
            }
        }
    }

    /**
     * start to download
     */
    void downloadFile() {
        LogUtil.d(TAG, "NotifyMail::downloadFile");
        // Clearing the flag lets progress callbacks redraw again. The view shows 0% before the
        // task is queued.
        hasDownloadCancel = false;
        fileStatus = PROCESSING;
        setupViews(fileStatus, 0);
        // The local name hides the field: this.fetchTask is the listener, and a new task is built
        // for each attempt. mOperation == 1 is passed as its boolean flag.
        FetchAttachmentTask fetchTask = new FetchAttachmentTask(mServerId, attachment, this.fetchTask, mOperation == 1);
        fetchTask.setCredentials(mUser, mPassword);
        // Credentials and proxy settings are applied before addTask hands the task over.
        setProxyInfo(fetchTask);
        FetchTaskManager.getInstance().addTask(
                fetchTask);
    }

    /**
     * stop downloading process.
     */
    void stopDownload() {
        // On success the retry look is drawn here directly, because setupViews does nothing for
        // CANCELLED. On failure, neither the state nor the views change.
        boolean success = FetchTaskManager.getInstance().cancelTask(attachment);
        LogUtil.d(TAG, "NotifyMail::stopDownload: " + success);
        if (success) {
            hasDownloadCancel = true;
            fileStatus = CANCELLED;
            fileStatusView.setVisibility(View.INVISIBLE);
            fileProgressBar.setVisibility(View.INVISIBLE);
            fileStatusCancel.setVisibility(View.INVISIBLE);
            fileButton.setVisibility(View.VISIBLE);
            fileButton.setText(R.string.fshare_button_retry);
        }
    }

    /**
     * downloadConfirm compares only against TYPE_WIFI, so every mobile and unknown type gets the
     * size check.
     */
    public enum NetType {
        TYPE_WIFI,
        TYPE_4G,
        TYPE_3G,
        TYPE_2G,
        TYPE_UNKNOW
    }

    /**
     * check network connection
     */
    private static boolean isNetworkConnected(Context context) {
        // Reports the active network's isAvailable. A null context, a missing service or no active
        // network all count as disconnected.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager != null) {
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null) {
                    return mNetworkInfo.isAvailable();
                }
            }
        }
        return false;
    }

    /**
     * Wi-Fi maps to TYPE_WIFI and LTE to 4G. UMTS, HSDPA and EVDO 0/A/B map to 3G, and GPRS, EDGE
     * and CDMA to 2G. Other mobile subtypes, other transports or no active network give
     * TYPE_UNKNOW. Unlike isNetworkConnected, the context is not null-checked.
     */
    private static NetType getNetworkType(Context context) {
        NetType netType = NetType.TYPE_UNKNOW;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return NetType.TYPE_UNKNOW;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            int nType = activeNetworkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                int nSubType = activeNetworkInfo.getSubtype();
                if (nSubType == TelephonyManager.NETWORK_TYPE_LTE) {
                    return NetType.TYPE_4G;
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                    return NetType.TYPE_3G;
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                        || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                        || nSubType == TelephonyManager.NETWORK_TYPE_CDMA) {
                    return NetType.TYPE_2G;
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                return NetType.TYPE_WIFI;
            }
        }

        return netType;
    }



    void gotoAuthed() {
        // Shows a login-timeout dialog unless one was already confirmed. Confirming sets the flag
        // and starts auth with request code 13, and onActivityResult clears the flag. Cancelling
        // leaves the flag false, so the next auth error shows the dialog again.
        if (hasPorcessingAuthed) {
            LogUtil.d(TAG, "NotifyMail::Miss gotoAuthed by dulp.");
            return;
        }

        DialogLogic.getInstance().showFourFieldDialog(
                EmailAttachmentActivity.this,
                getString(R.string.title_dialog_title),
                getString(R.string.dialog_msg_login_timeout),
                getString(R.string.cancel),
                getString(R.string.ok), new DialogLogic.DialogCallback() {

                    @Override
                    public boolean rightLogic() {
                        hasPorcessingAuthed = true;
                        EmailNotifyManager.getInstance().gotoAuthed(EmailAttachmentActivity.this, 13);
                        return hasPorcessingAuthed;
                    }

                    @Override
                    public boolean leftLogic() {
                        return true;
                    }
                });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.hi_attachment_download;
    }

    @Override
    protected void initView(Context context) {

    }

    @Override
    protected Handler initHandler() {
        // Gives the base class the AttachmentHandler, which reacts only to message what 0.
        return handler;
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    protected void checkFling(int MotionEventFling) {
        if (MotionEventFling == 4) {
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    /**
     * The handler holds the activity through a WeakReference, so a queued message does not keep a
     * destroyed activity reachable.
     */
    private final AttachmentHandler handler = new AttachmentHandler(this);

    /** 登录成功后自动重新触发文件按钮 */
    private static class AttachmentHandler extends Handler {

        private final WeakReference<EmailAttachmentActivity> activityRef;

        AttachmentHandler(final EmailAttachmentActivity activity) {
            this.activityRef = new WeakReference<EmailAttachmentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // On what 0, canTransferWithFlag gets whether the last download failed plus the size.
            // If it allows, a simulated click follows the same fileStatus switch as a tap.
            switch (msg.what) {
                case 0:
                    EmailAttachmentActivity activity = activityRef.get();
                    if (null == activity) {
                        return;
                    }
                    HiEmailAttachment attachment = activity.attachment;
                    Button fileBtn = activity.fileButton;
                    int fileStatus = activity.fileStatus;

                    if (null == attachment || null == fileBtn) return;
                    LogUtil.i("EmailAttachmentActivity:FileOpt", "login success");
                    if (FileUtil.canTransferWithFlag((fileStatus == FAILED), attachment.getSize())) {
                        LogUtil.i("EmailAttachmentActivity:FileOpt", "auto download or upload since login success " + attachment);
                        fileBtn.callOnClick();
                    }
                    break;
            }
        }
    }

}
