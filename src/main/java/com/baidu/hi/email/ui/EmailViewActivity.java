/*
 * Shows one mail message or one calendar appointment, chosen by the "operation" extra, and lets
 * the user open its recipients, attachments and links, or answer an invitation. getParameters
 * reads the intent extras into fields, and initParam shows the header from those fields.
 * fetchMailMessage then queues a fetch task on FetchTaskManager with this activity as listener.
 * The onResult and onError callbacks post their UI work to a main-looper handler, rendering the
 * body, queuing inline attachment downloads and listing the other attachments. An auth error opens
 * a password dialog, and the request code 100 result, or an EmailRefreshEvent from the event bus
 * carrying it, triggers a new fetch.
 */
package com.baidu.hi.email.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.activities.CommonWebView;
import com.baidu.hi.beep.event.EmailRefreshEvent;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.email.R;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.email.store.CachedAttachment;
import com.baidu.hi.email.store.EmailMessage;
import com.baidu.hi.email.store.EmailTask;
import com.baidu.hi.email.store.EmailTask.EmailTaskListener;
import com.baidu.hi.email.store.FetchAppointmentTask;
import com.baidu.hi.email.store.FetchAttachmentTask;
import com.baidu.hi.email.store.FetchEmailTask;
import com.baidu.hi.email.store.FetchTaskManager;
import com.baidu.hi.email.store.HiEmailAttachment;
import com.baidu.hi.email.store.MarkMessageTask;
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
import com.baidu.mail.browse.MessageScrollView;
import com.baidu.mail.browse.MessageWebView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This activity can display a single message.
 */

public class EmailViewActivity extends BaseActivity implements View.OnClickListener, EmailTaskListener,
        AttachmentItemView.AttachmentSelector {

    static final String TAG = EmailViewActivity.class.getSimpleName();

    private Button mBackBtn = null;
    private TextView mTitleTxt = null;
    private MessageScrollView mScrollView = null;
    private TextView mSenderTxt = null;
    Button mMemberDetailTxt = null;
    private TextView mSubjectTxt = null;

    TextView mReceivedTimeTxt = null;

    LinearLayout mAttachmentContainer = null;

    LinearLayout mMailContentContainer = null;

    private View mAcceptMenu = null;
    private View mScheduleMenu = null;
    private View mRefuseMenu = null;

    /**
     * Screen states for showMailLoading: a spinner, or one of three error notices. Only
     * SHOWN_NETWORK_ERROR makes a tap on the notice retry the fetch.
     */
    private static final int SHOWN_LOADING = 0;
    private static final int SHOWN_NETWORK_ERROR = 1;
    private static final int SHOWN_PWD_ERROR = 2;
    private static final int SHOWN_GET_MAIL_FAIL = 3;

    /**
     * Request code passed to EmailNotifyManager.gotoAuthed. onActivityResult and
     * onEmailRefreshEvent use it to recognise a finished re-authentication.
     */
    private static final int ACTIVITY_RESULT_CODE_EMAIL_DETAIL = 100;

    /**
     * Credentials sent with every task. They start from the intent extras and are replaced by the
     * current user's corporate mail login after a successful re-authentication.
     */
    private String mUser;
    private String mPassword;

    /**
     * Last message delivered to onResult. It stays null until the first fetch succeeds, and
     * showDetails and sendInviteAction read it.
     */
    EmailMessage mMessage = null;
    /**
     * Holds only non-inline attachments. Each onResult clears and refills it before the attachment
     * list is rebuilt.
     */
    final ArrayList<HiEmailAttachment> mAttachments = new ArrayList<HiEmailAttachment>();

    /**
     * Mode value for mail. Any other value of mOperation, including 0 when the extra is missing,
     * is treated as calendar mode.
     */
    private static final int ACTIVITY_MODE_EMAIL = 1;
    private int mOperation;

    private String mFolderId;
    private String mMessageId;
    private String mCalendarId;

    private String mSender;
    private String mSubject;
    private String mReceivedTime;
    /**
     * Used only in calendar mode, where it is passed to FetchAppointmentTask.
     */
    private long mLastUpdateTime;

    private ViewStub mMailLoadingStub = null;
    private View mMailLoadingView = null;

    /**
     * Input pattern for mail timestamps, with milliseconds and a literal Z. It is parsed as UTC by
     * formatDateTime(String).
     */
    private static final String PUSH_MSG_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String DISPLAY_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DISPLAY_DATETIME_SECOND_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Bound to the main looper, so task callbacks can post view updates from whatever thread they
     * arrive on.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    MessageWebView mWebView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setCustomizeNaviBar(R.id.mail_title_layout);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bus registration must be matched by the unregisterBus call in onDestroy.
        // fetchMailMessage reads mOperation, the ids and the credentials that initParam fills, so
        // it has to run after those are set.
        super.onCreate(savedInstanceState);
        HiApplication.getInstance().registerBus(this);
        fetchMailMessage();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secure_conversation_view;
    }

    @Override
    protected void initView(Context context) {
    	mBackBtn = (Button) findViewById(R.id.back_btn);
        mTitleTxt = (TextView) findViewById(R.id.title_text);
        mScrollView = (MessageScrollView) findViewById(R.id.scroll_view);

        mSenderTxt = (TextView) findViewById(R.id.tvSenderName);
        mMemberDetailTxt = (Button) findViewById(R.id.tvDetail);

        mSubjectTxt = (TextView) findViewById(R.id.tvSubject);

        mReceivedTimeTxt = (TextView) findViewById(R.id.tvDateTime);

        mAttachmentContainer = (LinearLayout) findViewById(R.id.attachments_containner);
        mMailContentContainer = (LinearLayout) findViewById(R.id.mail_content_containner);

        mWebView = (MessageWebView) findViewById(R.id.webview);

        mAcceptMenu = findViewById(R.id.accept_submenu);
        mScheduleMenu = findViewById(R.id.schedule_submenu);
        mRefuseMenu = findViewById(R.id.refuse_submenu);
    }

    @SuppressLint("NewApi")
	@Override
    protected void initParam(Context context) {
    	  // getParameters ignores a null bundle, so in that case the fields keep their defaults
    	  // while the screen is finishing.
    	  Bundle bundle = getIntent().getExtras();
          if (null == bundle) {
              finish();
          }
          getParameters(bundle);
          if (null != mTitleTxt) {
              mTitleTxt.setText(isEmail() ? R.string.email_detail : R.string.calendar_detail);
              mTitleTxt.setVisibility(View.VISIBLE);
          }
          if (null != mMemberDetailTxt) {
              mMemberDetailTxt.setVisibility(View.GONE);
          }

          if (null != mWebView) {
              // Scrolling belongs to the enclosing MessageScrollView, which takes the WebView as
              // its inner scrollable view. The WebView itself gets no overscroll, focus or
              // scrollbar.
              mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
              mWebView.setFocusable(false);
              mWebView.setVerticalScrollBarEnabled(false);
              
              WebSettings settings = mWebView.getSettings();
              // Scripts in mail bodies do not run. Pinch zoom works, but the on-screen zoom
              // buttons stay hidden.
              settings.setJavaScriptEnabled(false);
              settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
              settings.setSupportZoom(true);
              settings.setBuiltInZoomControls(true);
              settings.setDisplayZoomControls(false);
          }

          if (null != mScrollView) {
              mScrollView.setInnerScrollableView(mWebView);
          }

          if (null != mSenderTxt) {
              mSenderTxt.setText(mSender);
          }
          if (null != mSubjectTxt) {
              mSubjectTxt.setText(mSubject);
          }
          if (null != mReceivedTimeTxt) {
              // Only mail mode needs reformatting here, because calendar mode already turned its
              // epoch seconds into display text in getParameters. Catching Exception keeps the raw
              // string shown if parsing fails with something other than ParseException, such as a
              // null input.
              String receivedTime = mReceivedTime;
              try {
                  if (isEmail()) {
                      receivedTime = formatDateTime(receivedTime);
                  }
              } catch (Exception e) {
                  e.printStackTrace();
              }

              mReceivedTimeTxt.setText(receivedTime);
          }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
    	 if (null != mBackBtn) {
             mBackBtn.setOnClickListener(this);
         }
         if (null != mMemberDetailTxt) {
             mMemberDetailTxt.setOnClickListener(this);
         }
         
         // openLink's result tells the WebView whether the link was taken over by CommonWebView
         // (true) or should load in place (false).
         mWebView.setWebViewClient(new WebViewClient() {

             @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 return openLink(url);
             }
         });
         // The accept, schedule and refuse menus submit action codes 2, 8 and 4 through
         // sendInviteAction. Their listeners only log, so the screen does not change after an
         // answer.
         mAcceptMenu.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 sendInviteAction(2, new EmailTaskListener() {

                     @Override
                     public void onResult(StoreItem result) {
                         LogUtil.d(TAG, "NotifyMail::sendAcceptAction onResult: ");
                     }

                     @Override
                     public void onProgress(int percent) {
                         LogUtil.d(TAG, "NotifyMail::sendAcceptAction onProgress: " + percent);
                     }

                     @Override
                     public void onError(int size, String str) {
                         LogUtil.d(TAG, "NotifyMail::sendAcceptAction onError: " + size + " " + str);
                     }

                 });
             }
         });

         mScheduleMenu.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 sendInviteAction(8, new EmailTaskListener() {

                     @Override
                     public void onResult(StoreItem result) {
                         LogUtil.d(TAG, "NotifyMail::sendScheduleAction onResult: ");
                     }

                     @Override
                     public void onProgress(int percent) {
                         LogUtil.d(TAG, "NotifyMail::sendScheduleAction onProgress: " + percent);
                     }

                     @Override
                     public void onError(int size, String str) {
                         LogUtil.d(TAG, "NotifyMail::sendScheduleAction onError: " + size + " " + str);
                     }

                 });
             }
         });

         mRefuseMenu.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 sendInviteAction(4, new EmailTaskListener() {

                     @Override
                     public void onResult(StoreItem result) {
                         LogUtil.d(TAG, "NotifyMail::sendRefuseAction onResult: ");
                     }

                     @Override
                     public void onProgress(int percent) {
                         LogUtil.d(TAG, "NotifyMail::sendRefuseAction onProgress: " + percent);
                     }

                     @Override
                     public void onError(int size, String str) {
                         LogUtil.d(TAG, "NotifyMail::sendRefuseAction onError: " + size + " " + str);
                     }

                 });

             }
         });
    }

    @Override
    protected void checkFling(int type) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops bus events from reaching this activity after it is destroyed.
        // Clearing the pending open drops any file-open request left by the attachment viewers.
        HiApplication.getInstance().unregisterBus(this);
        dismissMailLoading();
        mWebView.onViewDestroy();
        OpenFileUtil.clearPendingOpen();
    }

    /**
     * response click event
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
        	finish();
        } else if (v.getId() == R.id.tvDetail && null != mMessage) {
            showDetails();
        }
    }

    @Subscribe
    public void onEmailRefreshEvent(final EmailRefreshEvent event) {
        // Turns a bus event into the same path as a returning activity result, with RESULT_OK and
        // no data. An event carrying request code 100 therefore starts a new fetch, just as a
        // successful password check does.
        onActivityResult(event.getRequestCode(), Activity.RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (ACTIVITY_RESULT_CODE_EMAIL_DETAIL == requestCode) {
            LogUtil.d(TAG, "NotifyMail::Callback by verify pwd to open mail detail: " + resultCode);
            if (Activity.RESULT_OK == resultCode) {
                // A new fetch is queued only while the email core reports not ready. The
                // credentials then come from the current user's corporate mail account instead of
                // the intent extras.
                if (!EmailNotifyManager.getInstance().isEmailCoreReady()) {
                    UserAccount me = AccountUtil.getInstance().getNowUser();
                    if (null != me) {
                        mUser = me.getCorpEmail();
                        mPassword = me.getCorpEmailPwd();

                        EmailTask fetchTask = null;
                        if (isEmail()) {
                            fetchTask = new FetchEmailTask(mFolderId, mMessageId, this);
                        } else {
                            fetchTask = new FetchAppointmentTask(mCalendarId, mLastUpdateTime, this);
                        }

                        fetchTask.setCredentials(mUser, mPassword);
                        setProxyInfo(fetchTask);

                        FetchTaskManager.getInstance().addTask(fetchTask);
                    }
                }
            }
            // The flag is reset for any result code, so a later auth error can open the dialog
            // again even after a cancelled verification.
            hasPorcessingAuthed = false;
        }
    }
    
    boolean openLink(String uri){
    	 // Every link goes to CommonWebView with the URL and mode 0. It returns true only when
    	 // that activity resolves and was started, and false lets the WebView load the link
    	 // itself.
    	 boolean usable = false;
         PackageManager packageManager = getPackageManager();
         Intent linkIntent = new Intent();
         linkIntent.putExtra("common_webview_intent_url", uri);
         linkIntent.putExtra("common_webview_intent_mode", 0);
         linkIntent.setClass(this, CommonWebView.class);
         if (linkIntent.resolveActivity(packageManager) != null) {
             startActivity(linkIntent);
             usable = true;
         }
         return usable;
    }
    

    /**
     * Converts epoch milliseconds into seconds-precision text in the device's default time zone,
     * for example after getParameters multiplies a calendar time in seconds by 1000.
     */
    String formatDateTime(long dateTime) {
        SimpleDateFormat formatter = new SimpleDateFormat(DISPLAY_DATETIME_FORMAT, Locale.getDefault());
        Date date = new Date(dateTime);
        return formatter.format(date);
    }

    /**
     * Uses the minute-precision pattern, without seconds, for the meeting start and end times in
     * formatBodyPrefix.
     */
    private String formatDateTimeSecond(long dateTime) {
        SimpleDateFormat formatter = new SimpleDateFormat(DISPLAY_DATETIME_SECOND_FORMAT, Locale.getDefault());
        Date date = new Date(dateTime);
        return formatter.format(date);
    }

    /**
     * The trailing 'Z' is matched as a literal, so the input formatter is set to UTC explicitly
     * and the push time is read as UTC. On a parse failure this returns null, and the caller then sets null
     * as the time text.
     */
    private String formatDateTime(String pushTime) {
        SimpleDateFormat inputFormatter = new SimpleDateFormat(PUSH_MSG_DATETIME_FORMAT, Locale.getDefault());
        inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormatter = new SimpleDateFormat(DISPLAY_DATETIME_FORMAT, Locale.getDefault());
        String formatDate = null;
        try {
            Date inputDate = inputFormatter.parse(pushTime);
            long time = inputDate.getTime();
            Date date = new Date(time);
            // The output formatter has no time zone set, so the UTC instant is shown in device
            // local time and the milliseconds are dropped.
            formatDate = outputFormatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatDate;
    }

    private void getParameters(Bundle bundle) {

        if (null != bundle) {
            // Bundle.getInt returns 0 for a missing key, which isEmail treats as calendar mode.
            mOperation = bundle.getInt("operation");

            mUser = bundle.getString("User");
            mPassword = bundle.getString("Passwrod");

            if (isEmail()) {
                // Mail mode addresses the message by folder and message id, while calendar mode
                // needs only the calendar id. The other ids stay null.
                mFolderId = bundle.getString("folderId");
                mMessageId = bundle.getString("messageId");
            } else {
                mCalendarId = bundle.getString("calendarId");
            }
            mSender = bundle.getString("from");
            mSubject = bundle.getString("subject");
            if (isEmail()) {
                // In mail mode the received time stays a push-format string, which initParam
                // reformats. Calendar mode gets epoch seconds, scaled to milliseconds here, so 5
                // seconds becomes 5000 ms before formatting.
                mReceivedTime = bundle.getString("dateReceived");
            } else {
                mReceivedTime = formatDateTime(bundle.getLong("dateReceived") * 1000);
                mLastUpdateTime = bundle.getLong("lastUpdateTime");
            }
            if (isEmail()) {
                LogUtil.d(TAG, "NotifyMail::Init detail Info ---> mFolderId: " + mFolderId + " mSender: "
                        + mSender + " mSubject: " + mSubject + " mReceivedTime: " + mReceivedTime + " mMessageId: "
                        + mMessageId);
            } else {
                LogUtil.d(TAG, "NotifyMail::Init detail Info ---> mCalendarId: " + mCalendarId + " mSender: "
                        + mSender + " mSubject: " + mSubject + " mReceivedTime: " + mReceivedTime);
            }
        }
    }

    boolean isEmail() {
        return ACTIVITY_MODE_EMAIL == mOperation;
    }

    /**
     * Builds the HTML opened before the appointment body: an "alsp" div with three labelled lines,
     * filled from the start time, the end time and getCachedFile(). Callers cast the message to
     * CachedAttachment, so appointment results are expected to be of that type.
     */
    String formatBodyPrefix(CachedAttachment data) {
        return String
                .format(Locale.getDefault(),
                        "<div class=\"alsp\">开始时间: %s <br />结束时间: %s <br />会议位置: %s<br /><br />",
                        formatDateTimeSecond(data.getStartTime()), formatDateTimeSecond(data.getEndTime()),
                        data.getCachedFile());
    }

    /**
     * Logs only. No annotation ties it to the listener interface.
     */
    public void onResult(String flag, String requestId) {
        LogUtil.d(TAG, "NotifyMail::StoreManager callback ---> onResult: " + flag + " " + requestId);
    }

    @Override
    public void onError(final int errorCode, final String propertys) {
        LogUtil.e(TAG, "NotifyMail::Fetch message callback ---> onError: " + errorCode + " " + propertys);

        // Code 1 shows the retryable network notice, and code 2 shows the password notice and
        // opens the re-auth dialog. Every other code shows the generic failure notice with no
        // retry.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (errorCode) {
                    case 1:
                        showMailLoading(SHOWN_NETWORK_ERROR);
                        break;
                    case 2:
                        showMailLoading(SHOWN_PWD_ERROR);
                        gotoAuthed();
                        break;
                    default:
                        showMailLoading(SHOWN_GET_MAIL_FAIL);
                        break;
                }
            }
        });
    }

    @Override
    public void onResult(final StoreItem result) {
        final EmailMessage message = (EmailMessage) result;

        // Stored before any posted UI work, so the runnables and later clicks see the new message.
        mMessage = (EmailMessage) result;
        LogUtil.d(TAG, "NotifyMail::Fetch message callback ---> onResult: "
                + (null != mMessage ? mMessage.isMeetingRequest() : ""));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted so that all view changes happen on the main thread. The time text is
                // replaced with the message's own timestamp, overriding the value taken from the
                // intent.
                dismissMailLoading();
                if (null != mMemberDetailTxt) {
                    mMemberDetailTxt.setVisibility(View.VISIBLE);
                }
                if (null != mReceivedTimeTxt) {
                    mReceivedTimeTxt.setText(formatDateTime(mMessage.getTimeStamp()));
                }

                if (null != mMailContentContainer) {
                    mMailContentContainer.setVisibility(View.VISIBLE);
                }
                LogUtil.d(TAG,
                        "NotifyMail::StoreManager::getDataDir "
                                + (message.isBodyLoaded() ? message.getHtmlFilePath() : message.getContentUrl()));
                // A body already saved to disk is loaded from its file path. Otherwise HTML is
                // built from the content with the content URL as base, and calendar mode adds the
                // meeting prefix.
                if (message.isBodyLoaded()) {
                    mWebView.loadUrl("file://" + message.getHtmlFilePath());
                } else {
                    mWebView.loadDataWithBaseURL(message.getContentUrl(), message.getContent()
                        .buildDisplayHtml(
                          isEmail() ? "" : formatBodyPrefix((CachedAttachment) message)),
                        "text/html", "utf-8", null);
                }
            }
        });

        mAttachments.clear();
        if (null != mMessage) {
            for (HiEmailAttachment attachment : mMessage.getAttachmentList()) {
                // An inline attachment is fetched when its state differs from its size, since a
                // state equal to the size counts as fully cached. Inline attachments already
                // complete are skipped, and only non-inline ones are listed.
                if (attachment.isInline() && attachment.getSize() != attachment.getState()) {
                    attachment.setInternalStorage(isEmail());
                    FetchAttachmentTask task = new FetchAttachmentTask(mMessage.getServerId(), attachment,
                            new EmailTaskListener() {

                                @Override
                                public void onResult(StoreItem result) {
                                    LogUtil.d(TAG, "NotifyMail::FetchAttachmentTask::onResult ");
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // When an inline part finishes downloading, the body
                                            // HTML is built again and reloaded, so each completed
                                            // part causes one more render.
                                            if (null != mWebView) {
                                                mWebView.loadDataWithBaseURL(message.getContentUrl(), message.getContent()
                                                    .buildDisplayHtml(
                                                      isEmail() ? "" : formatBodyPrefix((CachedAttachment) message)),
                                                    "text/html", "utf-8", null);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(int percent) {
                                    LogUtil.d(TAG, "NotifyMail::FetchAttachmentTask::percent " + percent);
                                }

                                @Override
                                public void onError(final int errorCode, String message) {
                                    LogUtil.e(TAG, "NotifyMail::FetchAttachmentTask::onError " + errorCode + " "
                                            + message);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only code 2 reacts, by opening the same re-auth
                                            // dialog. gotoAuthed's flag keeps several failing
                                            // attachment tasks from starting more than one
                                            // verification.
                                            switch (errorCode){
                                            case 2:
                                            	gotoAuthed();
                                            	break;
                                            default:
                                                break;
                                            }
                                        }
                                    });
                                }

                            }, isEmail());
                    task.setCredentials(mUser, mPassword);
                    setProxyInfo(task);
                    FetchTaskManager.getInstance().addTask(task);
                } else if (!attachment.isInline()) {
                    mAttachments.add(attachment);
                }
            }
        }

        LogUtil.d(TAG, "NotifyMail::Attachments size: " + mAttachments.size());

        final int attachmentCount = mAttachments.size();
        // The posted runnable gets a snapshot because a later onResult may clear mAttachments
        // before the runnable runs. For example, three non-inline attachments give a count of 3
        // and three item views.
        final ArrayList<HiEmailAttachment> attachments = new ArrayList<HiEmailAttachment>(mAttachments);
        if (attachmentCount > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAttachmentContainer.setVisibility(View.VISIBLE);

                    TextView attachmentCountTxt = (TextView) findViewById(R.id.attachment_count);
                    attachmentCountTxt.setText(getString(R.string.attachments_count, attachmentCount));

                    // Walks backwards so removing a child does not shift the indices still to be
                    // visited. Only AttachmentItemView children are removed, so the count text and
                    // any other fixed children stay.
                    for (int i = mAttachmentContainer.getChildCount() - 1; i >= 0; i--) {
                        if (mAttachmentContainer.getChildAt(i) instanceof AttachmentItemView) {
                            mAttachmentContainer.removeViewAt(i);
                        }
                    }

                    for (HiEmailAttachment attachment : attachments) {
                        if (null != attachment) {
                            AttachmentItemView view = new AttachmentItemView(EmailViewActivity.this,
                                    EmailViewActivity.this);

                            // The suffix comes from the MIME type first, then from the file name
                            // extension. When both are empty the item keeps its default icon and
                            // type text.
                            String mime = attachment.getMimeType();
                            String suffix = "";
                            if (!TextUtils.isEmpty(mime)) {
                                suffix = MimeTypeUtil.getExtensionFromMimeType(mime);
                            }

                            if (TextUtils.isEmpty(suffix)) {
                                String fileName = attachment.getFileName();
                                if (!TextUtils.isEmpty(fileName)) {
                                    suffix = OpenFileUtil.getFileExtension(fileName);
                                }
                            }

                            if (!TextUtils.isEmpty(suffix)) {
                                view.setAttachmentImg(FileUtil.getFileIconResIdByPath(suffix));
                                view.setAttachmentText(suffix);
                            }
                            view.setAttachmentName(attachment.getFileName());
                            view.setAttachmentSize(FileUtil.formatFileSizeOneDecimal(attachment.getSize()));
                            view.setAttachment(attachment);
                            mAttachmentContainer.addView(view);
                        }
                    }

                }
            });
        }
    }

    @Override
    public void attachmentSelector(HiEmailAttachment attachment) {
        LogUtil.d(TAG, "NotifyMail::AttachmentSelector: " + attachment);
        String path = attachment.getFilePath();
        String extendName = OpenFileUtil.getFileExtension(path);
        // Counts as cached only when the file exists and its state equals its size. A cached file
        // with a previewable extension opens in the office viewer, any other cached file goes to
        // FileOpenExcess, and an uncached one opens the attachment screen.
        boolean bChache = (true == new File(path).exists() && attachment.getSize() == attachment.getState());
        if (bChache && !TextUtils.isEmpty(extendName) && OpenFileUtil.isPreviewable(extendName)) {
            OpenFileUtil.openOfficeFile(this, path, attachment.getFileName(), extendName, null, null);
        } else if (bChache) {
            FShareFile fShareFile = new FShareFile();
            fShareFile.filePath = path;
            fShareFile.fileName = attachment.getFileName();
            fShareFile.fileReadableLength = FileUtil.formatFileSizeOneDecimal(attachment.getSize());

            Intent intent = new Intent(this, FileOpenExcess.class);
            // The file is handed over through FileOpenExcess's static setter, not the intent, so
            // it must be set before startActivity.
            FileOpenExcess.setFShareFile(fShareFile);
            startActivity(intent);
        } else {
            showAttachment(attachment);
        }
    }

    @Override
    public void onProgress(int percent) {
        LogUtil.d(TAG, "NotifyMail::Fetch message callback ---> percent: " + percent);
    }

    /**
     * Every task is routed through the proxy on port 443. It carries the current user's bduss
     * value and a HiSign computed for the EWS endpoint URL.
     */
    private void setProxyInfo(EmailTask task) {
        task.setUseProxy(true);
        task.setBduss(AccountUtil.getInstance().getNowUser().getBduss());
        task.setHisign(HiSignUtil.getHiSign("https://mail.corp.example/EWS/exchange.asmx"));
        task.setProxy(EmailTask.proxyHost("proxy.corp.example"), 443);
    }

    /**
     * Set when the user confirms the re-auth dialog and cleared in onActivityResult for request
     * code 100. While it is true, gotoAuthed returns without showing another dialog.
     */
    boolean hasPorcessingAuthed = false;

    /**
     * Also the retry action behind a tap on the network error notice. It shows the spinner again
     * and queues a fresh task with the current credentials.
     */
    void fetchMailMessage() {
        showMailLoading(SHOWN_LOADING);

        EmailTask task = null;
        if (isEmail()) {
            task = new FetchEmailTask(mFolderId, mMessageId, this);
        } else {
            task = new FetchAppointmentTask(mCalendarId, mLastUpdateTime, this);
        }
        task.setCredentials(mUser, mPassword);
        setProxyInfo(task);

        FetchTaskManager.getInstance().addTask(task);
    }

    void gotoAuthed() {
        if (hasPorcessingAuthed) {
            LogUtil.d(TAG, "NotifyMail::Miss gotoAuthed by dulp.");
            return;
        }

        // The left button does nothing but return true. The right button sets the flag before
        // starting verification, so auth errors that arrive meanwhile are ignored until the result
        // comes back.
        DialogLogic.getInstance().showFourFieldDialog(this, getString(R.string.title_dialog_title),
                getString(R.string.dialog_msg_login_timeout), getString(R.string.cancel), getString(R.string.ok),
                new DialogLogic.DialogCallback() {

                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        hasPorcessingAuthed = true;
                        EmailNotifyManager.getInstance().gotoAuthed(EmailViewActivity.this,
                                ACTIVITY_RESULT_CODE_EMAIL_DETAIL);
                        return true;
                    }
                });
    }

    private void showDetails() {

        Bundle bundle = new Bundle();
        // Each address array is added only when its matching recipient field is non-null, so the
        // detail screen may receive any subset of the keys, including the key "replay_to".
        if (mMessage.getToRecipients() != null) {
            bundle.putStringArray("to", mMessage.getToAddresses());
        }
        if (mMessage.getSender() != null) {
            bundle.putStringArray("from", mMessage.getSenderAddresses());
        }
        if (mMessage.getCcRecipients() != null) {
            bundle.putStringArray("cc", mMessage.getCcAddresses());
        }
        if (mMessage.getBccRecipients() != null) {
            bundle.putStringArray("bcc", mMessage.getBccAddresses());
        }
        if (mMessage.getReplyTo() != null) {
            bundle.putStringArray("replay_to", mMessage.getReplyToAddresses());
        }
        Intent intent = new Intent();
        intent.setClass(this, EmailMemberDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    private void showAttachment(HiEmailAttachment attachment) {
        LogUtil.d(TAG, "NotifyMail::showAttachment: " + attachment);

        Intent intent = new Intent();
        intent.setClass(this, EmailAttachmentActivity.class);
        // The attachment object goes through EmailNotifyManager's pending slot, not the intent.
        // The launching intent's extras are reused with folderId and serverId added, so nothing is
        // added when the activity started without extras.
        EmailNotifyManager.getInstance().setPendingAttachment(attachment);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            bundle.putString("folderId", mMessage.getFolderServerId());
            bundle.putString("serverId", mMessage.getServerId());
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }

    void sendInviteAction(int action, EmailTaskListener l) {
        // Acts on the message last delivered to onResult, with the same credentials and proxy
        // settings as the fetch tasks.
        MarkMessageTask task = new MarkMessageTask(mMessage, action, l);
        task.setCredentials(mUser, mPassword);

        setProxyInfo(task);
        FetchTaskManager.getInstance().addTask(task);
    }

    void showMailLoading(final int state) {
        LogUtil.d(TAG, "NotifyMail::showMailLoading: " + state);
        // The ViewStub can be inflated only once, so the stub reference is kept after the first
        // inflation. Later calls, after dismissMailLoading cleared the view, find the inflated
        // layout by its id instead.
        if (null == mMailLoadingStub) {
            mMailLoadingStub = (ViewStub) findViewById(R.id.mail_loading_stub);
            if (null != mMailLoadingStub) {
                mMailLoadingView = mMailLoadingStub.inflate();
            }
        }

        if (null == mMailLoadingView) {
            mMailLoadingView = findViewById(R.id.mail_loading_layout);
        }
        if (null != mMailLoadingView) {

            mMailLoadingView.setVisibility(View.VISIBLE);
            ProgressBar loading = (ProgressBar) mMailLoadingView.findViewById(R.id.loading);
            LinearLayout notify = (LinearLayout) mMailLoadingView.findViewById(R.id.mail_notification);
            ImageView icon = (ImageView) mMailLoadingView.findViewById(R.id.error_icon);
            TextView text = (TextView) mMailLoadingView.findViewById(R.id.error_text);

            switch (state) {
                case SHOWN_LOADING:
                    if (null != loading) {
                        loading.setVisibility(View.VISIBLE);
                    }
                    if (null != notify) {
                        notify.setVisibility(View.GONE);
                    }
                    break;
                case SHOWN_NETWORK_ERROR:
                    if (null != loading) {
                        loading.setVisibility(View.GONE);
                    }
                    if (null != notify) {
                        notify.setVisibility(View.VISIBLE);
                    }
                    if (null != icon) {
                        icon.setImageResource(R.drawable.network_error);
                    }
                    if (null != text) {
                        text.setText(R.string.mail_server_network_error);
                    }
                    break;
                case SHOWN_PWD_ERROR:
                    if (null != loading) {
                        loading.setVisibility(View.GONE);
                    }
                    if (null != notify) {
                        notify.setVisibility(View.VISIBLE);
                    }
                    if (null != icon) {
                        icon.setImageResource(R.drawable.unknown_error);
                    }
                    if (null != text) {
                        text.setText(R.string.verify_email_pwd_dialog_content);
                    }
                    break;
                case SHOWN_GET_MAIL_FAIL:
                    if (null != loading) {
                        loading.setVisibility(View.GONE);
                    }
                    if (null != notify) {
                        notify.setVisibility(View.VISIBLE);
                    }
                    if (null != icon) {
                        icon.setImageResource(R.drawable.unknown_error);
                    }
                    if (null != text) {
                        text.setText(R.string.mail_server_unknown_error);
                    }
                    break;
                default:
                    break;
            }

            // Returning true consumes every touch on the overlay, so the content under it gets
            // none. Only ACTION_UP in the network error state starts a retry, and each call
            // replaces the listener so it sees the current state.
            mMailLoadingView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
				@Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // tapping the network error view retries the fetch
                            if (SHOWN_NETWORK_ERROR == state) {
                                fetchMailMessage();
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
    }

    void dismissMailLoading() {
        LogUtil.d(TAG, "NotifyMail::dismissMailLoading");
        // Hides the overlay and drops the reference, so the next showMailLoading looks the layout
        // up again by id.
        if (null != mMailLoadingView) {
            mMailLoadingView.setVisibility(View.GONE);
            mMailLoadingView = null;
        }
    }

   
}
