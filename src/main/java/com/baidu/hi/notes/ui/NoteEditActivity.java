/*
 * Hosts a note editor page in a web view and drives it from native toolbar controls. The page is
 * the bundled editor page, or a URL supplied by ViewerParams. Native controls send JSON commands
 * through CallJsFunctionEvent.callFunction, mostly to "noteShowEditorPanel". Otto bus events bring
 * back note content, the editor's formatting state, file-transfer progress and picked pictures,
 * and these are rewritten as JSON for named page functions. The editorSettings field mirrors the
 * page's formatting state so the toolbar can be refreshed, and the actions map links each toolbar
 * view id to its command. Once the edit panel has appeared, closing takes two steps: finish asks
 * the page to save, and QuitNoteViewerOttoEvent later performs the real finish.
 */
package com.baidu.hi.notes.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.beep.entity.BeepEntity;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.email.models.CalendarEventInfo;
import com.baidu.hi.entity.FileTaskInfo;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.group.app.push.AppNotifyPayload;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.jsbridge.JsBridge;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.logic.AppOpenLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.message.mergedmessage.otto.MergedMsgDetailOtto;
import com.baidu.hi.notes.bean.EditorSettings;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;
import com.baidu.hi.notes.logic.NoteFileProxy;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.notes.otto.EditorSettingsOtto;
import com.baidu.hi.notes.otto.GetDataFromServerFailEvent;
import com.baidu.hi.notes.otto.NotesDetailOtto;
import com.baidu.hi.notes.otto.NotesEditPanelOtto;
import com.baidu.hi.notes.otto.PicsSelectedOttoEvent;
import com.baidu.hi.notes.otto.QuitNoteViewerOttoEvent;
import com.baidu.hi.notes.otto.UpdateFileOpStatusOttoEvent;
import com.baidu.hi.notes.otto.VideoThumbnailOtto;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.webapp.core.DialogItemFastJson;
import com.baidu.hi.webapp.core.MenuItemFastJson;
import com.baidu.hi.webapp.core.TitleItemFastJson;
import com.baidu.hi.webapp.core.webview.HiWebView;
import com.baidu.hi.webapp.core.webview.JsModuleRegistry;
import com.baidu.hi.webapp.core.webview.WebViewContainer;
import com.baidu.hi.webapp.core.webview.WebViewInitializer;
import com.baidu.hi.webapp.core.webview.presenters.TaskJsonEntityFastJson;
import com.baidu.hi.webapp.core.webview.presenters.WebPresenter;
import com.baidu.hi.webapp.core.webview.presenters.WebViewPresenter2;
import com.baidu.hi.webapp.utils.PromptResultWrapper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.widget.CustomNoteFontView;
import com.baidu.hi.widget.NaviBar;
import com.baidu.mail.utils.LogUtils;
import com.baidu.webkit.sdk.WebResourceResponse;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 笔记详情(包括分享的笔记显示)
 *
 */
public class NoteEditActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, WebPresenter, CustomNoteFontView.ColorSelectListener {

    private static final String TAG = "NoteEditActivity";

    private NaviBar naviBar;

    /**
     * Intent extra key for the serialized NoteDetailsEntity read in initParam. When it is present,
     * the header shows who the note came from and when it was last updated.
     */
    public static final String DETAIL_DATA = "detail_data";

    /**
     * Intent extra key for a Parcelable viewer description. initParam casts the extra to
     * ViewerParams, so any object stored under this key must be a ViewerParams subclass.
     */
    public static final String VIEWER_PARAMS = "viewerParams";

    private ImageView recall;

    private ImageView photo;

    /**
     * Toggles the font-size panel. It is driven from onTouch rather than by clicks, and its
     * checked state is set by code, because onTouch consumes the touch before the checkbox can
     * toggle itself.
     */
    CheckBox fontSettings;

    /**
     * Counterpart of fontSettings for the color palette. onTouch keeps the two toggles mutually
     * exclusive, and both are unchecked by the keyboard button and by touching the cover.
     */
    CheckBox fontColorSelecctor;

    private ImageView keyboard;

    private View notesOperation;

    /**
     * Container shown together with noteCover when either panel toggle is pressed.
     * fontSizeOperation and fontColorOperation inside it are swapped so that only one of them is
     * visible.
     */
    LinearLayout notesOperationPanel;

    LinearLayout fontSizeOperation;

    private View noteFrom;

    private View noteAlreadyEdit;

    private TextView from;

    private TextView updateTime;

    /**
     * Null for a new note and for pages opened through viewerParams. initParam, initHead and
     * onEditPanel all branch on it.
     */
    private NoteDetailsEntity entity;

    private ImageView headIcon;

    private FrameLayout showWebView;

    /**
     * Color palette. Its onSelect callback sends setTextColor, and setEditorSettings marks the
     * page's current color in it.
     */
    CustomNoteFontView fontColorOperation;

    /**
     * Owns the web view. It is created in onCreate and destroyed in onDestroy.
     */
    private WebViewInitializer mController;

    /**
     * Folder on external storage that receives copies of picked and captured images, each named by
     * its MD5, before they are handed to the editor.
     */
    private String compressPath;

    /* 当前日期 */
    private final String today = DateUtils.getToday();

    /* 昨天 */
    private final String yesterday = DateUtils.getYesterday();

    /* 前天 */
    private final String dayBeforeYesterday = DateUtils.getDayBeforeYesterday();

    /* 标题单选组 */
    private RadioGroup bodyStyleRadioGroup;

    /* 字号单选组 */
    private RadioGroup fontSizeRadioGroup;

    /* 选择方式 */
    private CheckBox operationBold, operationTilt, operationLine, operationDelete,
        operationSymbol, operationNumber;

    /**
     * Plain views with no checked state. Their clicks only send commands and leave editorSettings
     * unchanged.
     */
    private View operationTodo, operationIndent, operationAddIndent;

    /* 标题方式 */
    private RadioButton bodyStyleH1, bodyStyleH2, bodyStyleParagraph;

    /* 字号 */
    private RadioButton operation16Pt, operation20Pt, operation24Pt;

    /**
     * Shown while note or merged-message content is awaited. It is hidden by either detail event
     * or by GetDataFromServerFailEvent.
     */
    private ProgressBar progressBar;

    /**
     * Absolute path of the camera output file. It is set just before the capture intent starts and
     * read back in onActivityResult for request code 2.
     */
    String imagePaths;

    /**
     * Overlay shown over the web view while a formatting panel is open. Touching it closes the
     * panel and toggles the keyboard.
     */
    View noteCover;

    /**
     * 头像加载使用的标签
     */
    private static final String GROUP_TAG = "GROUP";
    /**
     * Cache tags passed to ImageLoader2 with each head icon load, one per kind of chat source.
     */
    private static final String DOUBLE_TAG = "DOUBLE";
    private static final String TOPIC_TAG = "TOPIC";

    /**
     * Set from the intent in initParam. It selects the page URL in onCreate, and in onDestroy it
     * decides which logic object is cleaned up.
     */
    private ViewerParams viewerParams;

    /* js交互的桥梁 */
    private JsBridge jsBridge;

    /**
     * Becomes true on the first NotesEditPanelOtto. From then on, finish asks the page to save
     * instead of closing the screen.
     */
    public boolean focusQuite;

    /**
     * Lets finish send the save request at most once. It is cleared after that request and also by
     * the delete menu tag; after that, finish does nothing while focusQuite is set.
     */
    private boolean needTrigeredNoteSave = true;

    /**
     * Forwards UIEvent messages to the activity through a weak reference, so the handler
     * registered with UIEvent does not keep a destroyed activity reachable. Messages that arrive
     * after the activity has been collected are dropped.
     */
    private static class WeakActivityHandler extends Handler {

        private final WeakReference<NoteEditActivity> activityRef;

        WeakActivityHandler(NoteEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NoteEditActivity noteEditActivity = activityRef.get();
            if (noteEditActivity != null) {
                noteEditActivity.handleMessage(msg);
            }
        }
    }

    /**
     * Alternative page source for the web view. When one is passed in the intent, getUrlParams
     * supplies the whole URL loaded in onCreate in place of the bundled editor page.
     */
    public static abstract class ViewerParams {

      public abstract String getUrlParams();

      /**
       * Returns an empty string for the China locale and "&hi_client_lang=en" for any other
       * locale. The default editor URL therefore ends in "?" or in "?&hi_client_lang=en".
       */
      protected static String getLangParam() {
        return Locale.CHINA.equals(HiApplication.getAppLocale()) ? "" : "&hi_client_lang=en";
      }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bus is registered right after the base onCreate so note, file and settings events
        // are received from the start. The static WebViewInitializer.initialize call comes before
        // the instance that builds the web view is created.
        HiApplication.getInstance().registerBus(this);
        // Bridge built from every module in JsModuleRegistry. onPageFinished uses it to inject its
        // script, and onJsPrompt uses it to handle page calls.
        jsBridge = JsBridge.loadModule(JsModuleRegistry.getInstance().getModules());
        WebViewInitializer.initialize(this);
        mController = new WebViewInitializer(this);
        mController.createWebView();
        mController.initWebSettings();
        mController.setActivity(this);
        mController.setWebEventListener(new WebViewPresenter2(this));
        // The web view container fills the show_web_view frame. It is attached only if that frame
        // was found.
        WebViewContainer webViewContainer = mController.getWebViewContainer();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        if (showWebView != null) {
            showWebView.addView(webViewContainer,
                layoutParams);
        }

        // 使得文本框可以被操作
        mController.getWebViewContainer().getWebView().requestFocusFromTouch();
        mController.getWebViewContainer().getWebView().requestFocus();
        mController.getWebViewContainer().requestFocus();
        mController.getWebViewContainer().requestFocusFromTouch();
        // Without viewerParams, the bundled editor page is loaded from the app assets with the
        // language parameter appended.
        String url = viewerParams == null
            ? ("file:///android_asset/noteEditor.min.html?" + ViewerParams.getLangParam())
            : viewerParams.getUrlParams();
        mController.loadUrl(url);

        // Destination folder for the image copies made by afterChosePic and afterOpenCamera.
        compressPath = Environment.getExternalStorageDirectory().getPath() + "/BaiduHi/notes";
        if  (!new File(compressPath).mkdirs()) {
            LogUtil.e(TAG, "onCreate creating notes dir fail");
        }

        // Registers mUiHandler so UIEvent messages reach handleMessage. It is unregistered again
        // in onDestroy.
        UIEvent.getInstance().registerHandler(mUiHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mController) {
            mController.onDestroy();
        }
        // Merged-message viewers are removed from MergedMessageLogic. Every other case, including
        // the plain editor, clears the current note in NotesLogic.
        if (viewerParams instanceof MergedMessageLogic.MergedMsgViewerParams) {
            MergedMessageLogic.getInstance().removeViewerParams((MergedMessageLogic.MergedMsgViewerParams) viewerParams);
        } else {
            NotesLogic.getInstance().setCurrentNote(null);
        }
        UIEvent.getInstance().unregisterHandler(mUiHandler);
        HiApplication.getInstance().unregisterBus(this);
    }

    @Override
    public void finish() {
        LogUtil.d(TAG, "finish focusQuite:" + focusQuite);
        // Before focusQuite is set, the activity closes normally. After that, the first call only
        // hides the keyboard and sends the save command to the page, and the screen stays open
        // until QuitNoteViewerOttoEvent calls super.finish.
        if (!focusQuite) {
            super.finish();
        } else if (needTrigeredNoteSave){
            // Cleared before sending, so repeated back presses send only one save request.
            needTrigeredNoteSave = false;
            KeyboardUtil.hideKeyboard(showWebView);
            CallJsFunctionEvent.callFunction(
                "noteShowEditorPanel",
                "{\"method\":\"save\"}");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notes_edit;
    }

    /**
     * 初始化视图
     *
     * @param context
     */
    @Override
    protected void initView(Context context) {
        // Binds the header, toolbar, panel and web view container views by id. The listener and
        // settings methods below use these fields directly.
        naviBar = (NaviBar) findViewById(R.id.navibar);
        recall = (ImageView) findViewById(R.id.notes_recall);
        photo = (ImageView) findViewById(R.id.notes_photo);
        fontSettings = (CheckBox) findViewById(R.id.notes_font_settings);
        fontColorSelecctor = (CheckBox) findViewById(R.id.notes_font_color_selector);
        keyboard = (ImageView) findViewById(R.id.notes_keyboard);
        notesOperation = findViewById(R.id.notes_operation);
        notesOperationPanel = (LinearLayout) findViewById(R.id.notes_operation_panel);
        fontColorOperation = (CustomNoteFontView) findViewById(R.id.notes_font_color_operation);
        fontSizeOperation = (LinearLayout) findViewById(R.id.notes_font_size_operation);
        noteFrom = findViewById(R.id.note_from);
        noteAlreadyEdit = findViewById(R.id.notes_already_edit);
        headIcon = (ImageView) findViewById(R.id.notes_chat_head_img);
        from = (TextView) findViewById(R.id.notes_from);
        updateTime = (TextView) findViewById(R.id.notes_update_time);
        showWebView = (FrameLayout) findViewById(R.id.show_web_view);
        fontColorOperation = (CustomNoteFontView) findViewById(R.id.notes_font_color_operation);
        noteCover = findViewById(R.id.show_web_view_cover);

        bodyStyleRadioGroup = (RadioGroup) findViewById(R.id.body_style_radiogroup);
        fontSizeRadioGroup = (RadioGroup) findViewById(R.id.font_size_radiogroup);

        operationBold = (CheckBox) findViewById(R.id.operation_bold);
        operationTilt = (CheckBox) findViewById(R.id.operation_italic);
        operationLine = (CheckBox) findViewById(R.id.operation_underline);
        operationDelete = (CheckBox) findViewById(R.id.operation_strike_through);
        bodyStyleH1 = (RadioButton) findViewById(R.id.body_style_h1);
        bodyStyleH2 = (RadioButton) findViewById(R.id.body_style_h2);
        bodyStyleParagraph = (RadioButton) findViewById(R.id.body_style_paragraph);
        operationSymbol = (CheckBox) findViewById(R.id.operation_symbol);
        operationNumber = (CheckBox) findViewById(R.id.operation_number);
        operation16Pt = (RadioButton) findViewById(R.id.note_font_16dp);
        operation20Pt = (RadioButton) findViewById(R.id.note_font_20dp);
        operation24Pt = (RadioButton) findViewById(R.id.note_font_24dp);
        operationTodo = findViewById(R.id.operation_todo);
        operationIndent = findViewById(R.id.operation_indent);
        operationAddIndent = findViewById(R.id.operation_add_indent);

        progressBar = (ProgressBar) findViewById(R.id.loading);
    }


    /**
     * 初始化业务数据
     *
     * @param mContext 上下文
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void initParam(Context mContext) {
        // Handles three cases. With no entity and no viewerParams it is a new note, so the source
        // row and the spinner are hidden. With no entity but viewerParams, the spinner shows until
        // content arrives, and the title is empty for a shared note or comes from the merged
        // message. With an entity, the source row, the edited badge and a relative update time are
        // shown.
        viewerParams = (ViewerParams) getIntent().getParcelableExtra(VIEWER_PARAMS);
        entity = (NoteDetailsEntity) getIntent().getSerializableExtra(DETAIL_DATA);
        if (entity == null) {
            if (viewerParams == null) {
                noteFrom.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                if (viewerParams instanceof NotesLogic.ShareNoteViewerParams) {
                    naviBar.setTitle("");
                    progressBar.setVisibility(View.VISIBLE);
                } else if (viewerParams instanceof MergedMessageLogic.MergedMsgViewerParams) {
                    naviBar.setTitle(((MergedMessageLogic.MergedMsgViewerParams) viewerParams).getTitle());
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    LogUtil.e(TAG,
                        "initParam invalid params:" + viewerParams);
                }
            }
        } else {
            // 标题
            naviBar.setTitle(getString(R.string.notes));
            noteFrom.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // 谁分享的
            String chatName = "";
            // Without a chat source the note belongs to the signed-in user, whose display name is
            // shown when a user is available.
            if (entity.getChatSource() == null) {
                if (AccountUtil.getInstance().getNowUser() != null) {
                    chatName = AccountUtil.getInstance().getNowUser().getDisplayName();
                }
            } else {
                chatName = entity.getChatSource().getChatName();
            }
            from.setText(chatName);
            // 是否编辑过
            if (entity.getUpdateTime() != entity.getCreateTime()) {
                noteAlreadyEdit.setVisibility(View.VISIBLE);
            } else {
                noteAlreadyEdit.setVisibility(View.GONE);
            }
            // The time is formatted as yyyy-MM-dd HH:mm. substring(10) keeps " HH:mm", leading
            // space included, after a today, yesterday or day-before label. substring(2) drops the
            // first two year digits, giving yy-MM-dd HH:mm. The startsWith checks match only if
            // DateUtils returns those days in the same leading yyyy-MM-dd form.
            String time = DateUtils.formatTimeMillis(entity.getUpdateTime(), "yyyy-MM-dd HH:mm");
            if (time.startsWith(today)) {// 今天
                updateTime.setText(getString(R.string.chat_item_date_today)
                    + time.substring(10));
            } else if (time.startsWith(yesterday)) {// 昨天
                updateTime.setText(getString(R.string.chat_item_date_yesterday)
                    + time.substring(10));
            } else if (time.startsWith(dayBeforeYesterday)) {
                updateTime.setText(getString(R.string.day_before_yestoday)
                        + time.substring(10));
            } else {
                updateTime.setText(time.substring(2));
            }
        }

        initHead();
    }

    /**
     * Picks the head icon by chat source. No source loads the signed-in user's head. Type 2 looks
     * the group up in the cache, falling back to a generic group name and an empty file name. Type
     * 7 uses the stored public account's status text as the image source. Type 6 loads only
     * fallback drawables. Any other type loads the friend's head.
     */
    private void initHead() {
        if (entity != null) {
            if (entity.getChatSource() == null) {
                // 是笔记
                // 用户自己的设置头像
                ImageLoader2.getInstance().loadImage(AccountUtil.getInstance().getNowUser().head,
                        R.drawable.default_headicon_online, headIcon,
                        AccountUtil.getInstance().getImid(), true, DOUBLE_TAG);
            } else {
                // 是消息会话
                switch (entity.getChatSource().getChatType()) {
                    // 群
                    case 2:
                        // 载入头像
                        Group group = GroupLogic.getInstance().getGroupFromCacheOrNull(entity.getChatSource().getChatId());

                        String name = group != null
                                ? group.getDisplayName()
                                : HiApplication.context.getString(R.string.group);

                        ImageLoader2.getInstance().loadImageWithUrl((group == null ? "" : group.getHeadFileName()),
                                name,
                                R.drawable.default_headicon_group, headIcon,
                                entity.getChatSource().getChatId(), true,
                                GROUP_TAG);
                        break;
                    case 7:
                        // 公众号头像
                        PublicAccount pubAcct = PublicAccountLogic.getInstance().getStoredPublicAccount(entity.getChatSource().getChatId());
                        // The literal text "null" is treated like a missing value and shows the
                        // default public icon.
                        if ((pubAcct == null)
                                || (pubAcct.getStatusText() != null && "null".equals(pubAcct.getStatusText()))
                                || TextUtils.isEmpty(pubAcct.getStatusText())) {
                            headIcon.setImageResource(R.drawable.default_headicon_public);
                        } else {
                            if (ImageLoaderManager.getInstance() != null) {
                                ImageLoaderManager.getInstance().displayHeadiconPublic(pubAcct.getStatusText(), headIcon);
                            }
                        }
                        break;
                    case 6:
                        // 话题头像
                        ImageLoader2.getInstance().loadImageWithFallback(null, R.drawable.default_headicon_group,
                                R.drawable.ic_default_headicon_topic, headIcon,
                                entity.getChatSource().getChatId(), false,
                                TOPIC_TAG);
                        break;
                    // 双人
                    default:
                        Friend friend = ContactManager.getInstance().getFriendById(entity.getChatSource().getChatId());
                        String headFileName = null;
                        // An empty headMd5 is passed as null.
                        if (friend != null && !TextUtils.isEmpty(friend.headMd5)) {
                            headFileName = friend.headMd5;
                        }
                        ImageLoader2.getInstance().loadImage(headFileName, R.drawable.default_headicon_online,
                                headIcon, entity.getChatSource().getChatId(), true,
                                DOUBLE_TAG);
                        break;
                }
            }
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initListener(Context mContext) {
        // initOnTouchListener fills the actions map first, so the map is complete before any
        // listener that reads it can fire.
        initOnTouchListener();
        fontColorOperation.setOnSelectListener(this);
        recall.setOnClickListener(this);
        photo.setOnClickListener(this);
        // The two panel toggles use touch listeners instead of click listeners. onTouch consumes
        // their events and sets their checked states itself.
        fontColorSelecctor.setOnTouchListener(this);
        fontSettings.setOnTouchListener(this);
        keyboard.setOnClickListener(this);
        operationBold.setOnClickListener(this);
        operationTilt.setOnClickListener(this);
        operationLine.setOnClickListener(this);
        operationDelete.setOnClickListener(this);
        // Fires for user taps and also when setEditorSettings checks a different button.
        // Refreshing the toolbar from page state can therefore send the matching heading command
        // back to the page. Because setEditorSettingsProperty stores the absolute style, repeating
        // it leaves editorSettings unchanged.
        bodyStyleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.body_style_paragraph:
                    case R.id.body_style_h1:
                    case R.id.body_style_h2:
                        setEditorSettingsProperty(group.getCheckedRadioButtonId());
                        CallJsFunctionEvent.callFunction(
                            "noteShowEditorPanel",
                            actions.get(checkedId));
                        break;
                    default:
                        break;
                }
            }
        });
        // Same pattern for font size. editorSettings receives the chosen size, and the page
        // receives setFontSize with 16, 20 or 24.
        fontSizeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.note_font_16dp:
                    case R.id.note_font_20dp:
                    case R.id.note_font_24dp:
                        setEditorSettingsProperty(group.getCheckedRadioButtonId());
                        CallJsFunctionEvent.callFunction(
                            "noteShowEditorPanel",
                            actions.get(checkedId));
                        break;
                    default:
                        break;
                }
            }
        });
        operationSymbol.setOnClickListener(this);
        operationNumber.setOnClickListener(this);
        operationTodo.setOnClickListener(this);
        operationIndent.setOnClickListener(this);
        operationAddIndent.setOnClickListener(this);
        // Back goes through finish, so once editing has started it triggers the save request
        // instead of closing.
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteEditActivity.this.finish();
            }
        });
        // The default forward action shows the select-menu popup. setButtonMenu replaces it with a
        // single-tag button.
        naviBar.setForwardListener(mSelectMenuClickListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    /**
     * 笔记详情的OTTO事件
     *
     * @param notesDetailOtto otto事件
     */
    @Subscribe
    public void onDetailSuccess(NotesDetailOtto notesDetailOtto) {
        // Parses the note JSON and sends two calls in order. The first sends the body with code
        // 200, a flag telling whether a chatSource key exists, and the content. The second sends
        // the title as note.name.
        LogUtil.d(TAG, "Note::onDetailSuccess" + notesDetailOtto.getEntity());
        progressBar.setVisibility(View.INVISIBLE);

        final JSONObject jsonObject = JSONObject.parseObject(notesDetailOtto.getEntity());
        JSONObject noteBody = new JSONObject();
        noteBody.put("code", 200);
        noteBody.put("chatSource", jsonObject.containsKey("chatSource"));
        noteBody.put("body", jsonObject.getString("content"));
        // Every backslash in the serialized JSON is doubled, so the escapes written by the JSON
        // encoder, such as \n, reach the page function as \\n.
        CallJsFunctionEvent.callFunction("noteOnReceiveNoteBody", noteBody.toJSONString()
            .replaceAll("\\\\", "\\\\\\\\"));

        JSONObject result = new JSONObject();
        JSONObject detail = new JSONObject();
        String title = jsonObject.getString("title");
        // Angle brackets in the title become &lt; and &gt;, so a title like a<b> arrives as
        // a&lt;b&gt;. Null or empty titles pass through unchanged.
        detail.put("name", TextUtils.isEmpty(title) ? title : title.replace("<", "&lt;").replace(">", "&gt;"));
        result.put("code", 200);
        result.put("note", detail);
        CallJsFunctionEvent.callFunction("noteOnReceiveNote", result.toJSONString());
    }

    @Subscribe
    public void onMergedMsgDetailOtto(MergedMsgDetailOtto mergedMsgDetailOtto) {
        LogUtil.d(TAG, "MergedMsgs::onMergedMsgDetailOtto" + mergedMsgDetailOtto);
        // Hides the spinner and sends title, abstract and content to the page function
        // onReceiveBody.
        progressBar.setVisibility(View.INVISIBLE);

        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 200);
        jsonObject.put("title", mergedMsgDetailOtto.getMergedMessageEntity().getTitle());
        // The abstract is escaped here and again after serialisation. One backslash becomes two
        // here, four once the JSON encoder escapes them, and eight after the final replaceAll. A
        // backslash in the content ends up as four.
        jsonObject.put("abstract",
            mergedMsgDetailOtto.getMergedMessageEntity().getAbstractInfo().replaceAll("\\\\", "\\\\\\\\"));
        jsonObject.put("content",
            mergedMsgDetailOtto.getMergedMessageEntity().getContent());
        CallJsFunctionEvent.callFunction("onReceiveBody", jsonObject.toJSONString()
            .replaceAll("\\\\", "\\\\\\\\"));
    }

    @Subscribe
    public void onEditPanel(NotesEditPanelOtto notesEditPanelOtto) {
        LogUtil.d(TAG, "Note::EditPanel");
        if (null != notesEditPanelOtto) {
            // Marks that editing has started, which switches finish to its save path.
            focusQuite = true;
            notesOperation.setVisibility(notesEditPanelOtto.isShow() ? View.VISIBLE : View.GONE);
            // The title is create_notes for a new note. For an existing note it is the edit string
            // while the panel is shown and the notes string when it is hidden.
            String title = getString(entity == null
                    ? R.string.create_notes
                    : notesEditPanelOtto.isShow() ? R.string.cface_manage_edit : R.string.notes);
            naviBar.setTitle(title);
        }
    }

    @Subscribe
    public void onQuitNoteViewerOttoEvent(QuitNoteViewerOttoEvent event) {
        LogUtil.d(TAG, "Note::onQuitNoteViewerOttoEvent");
        // Calls the base finish directly, bypassing this class's save-on-finish logic. This is how
        // the screen closes once focusQuite is set.
        super.finish();
    }

    @Subscribe
    public void onVideoThumbnailOtto(VideoThumbnailOtto videoThumbnailOtto) {
        LogUtil.d(TAG, "Note::onVideoThumbnailOtto");
        // Forwards the thumbnail result to loadVideoThumbnailListener. The event's local path is
        // sent under the key thumbnailPath.
        JSONObject videoThumbnailInfo = new JSONObject();
        videoThumbnailInfo.put("code", videoThumbnailOtto.getCode());
        videoThumbnailInfo.put("message", videoThumbnailOtto.getMessage());
        videoThumbnailInfo.put("thumbnailId", videoThumbnailOtto.getThumbnailId());
        videoThumbnailInfo.put("videoFileId", videoThumbnailOtto.getVideoFileId());
        videoThumbnailInfo.put("thumbnailPath", videoThumbnailOtto.getLocalPath());

        // As a regex, \\\\n matches a backslash followed by n, which is the escaped newline the
        // JSON encoder writes. A message of a, newline, b therefore arrives as a<br>b.
        CallJsFunctionEvent.callFunction("loadVideoThumbnailListener",
            videoThumbnailInfo.toJSONString().replaceAll("\\\\n", "<br>"));
    }

    @Subscribe
    public void onUpdateFileOpStatusOttoEvent(UpdateFileOpStatusOttoEvent event) {
        LogUtil.d(TAG, "Note::UpdateFileOpStatusOttoEvent\uff1a" + event.getFileOpStatus().getFileId()
            + " status:" + event.getFileOpStatus().getStatus());
        // Reports transfer state to fileStatusListener. operation and fileId are set on every
        // report that is sent.
        JSONObject fileSataus = new JSONObject();
        fileSataus.put("operation", event.getFileOpStatus().getOperation());
        fileSataus.put("fileId", event.getFileOpStatus().getFileId());
        final NoteFileProxy.FileTransferInfo fileOpStatus = event.getFileOpStatus();
        // Events whose operation is 1 are dropped without any call to the page.
        if (fileOpStatus.getOperation() != 1) {
            // Native statuses are renumbered for the page. 4 becomes 3 and adds code and message.
            // 3 becomes 4 and adds the local path when one is known. 5 stays 5. 2 becomes 1 and
            // adds progress and speed. Any other status sends only operation and fileId.
            switch (fileOpStatus.getStatus()) {
                case 4:
                    fileSataus.put("code", event.getFileOpStatus().getCode());
                    fileSataus.put("message", event.getFileOpStatus().getMessage());
                    fileSataus.put("status", 3);
                    break;
                case 3:
                    if (!TextUtils.isEmpty(event.getFileOpStatus().getLocalPath())) {
                        fileSataus.put("localPath", event.getFileOpStatus().getLocalPath());
                    }
                    fileSataus.put("status", 4);
                    break;
                case 5:
                    fileSataus.put("status", 5);
                    break;
                case 2:
                    fileSataus.put("progress", event.getFileOpStatus().getProgress());
                    fileSataus.put("speed", event.getFileOpStatus().getSpeed());
                    fileSataus.put("status", 1);
                    break;
                default:
                    break;
            }

            CallJsFunctionEvent.callFunction("fileStatusListener",
                fileSataus.toJSONString().replaceAll("\\\\n", "<br>"));
        }
    }

    @Subscribe
    public void onEditorSettingsOtto(EditorSettingsOtto editorSettingsOtto) {
        LogUtil.d(TAG, "Note::onEditorSettingsOtto:" + editorSettingsOtto.getEditorSettings());
        // Keeps the page's latest formatting state, so later taps toggle from it and panels
        // reopened through onTouch show it.
        editorSettings = editorSettingsOtto.getEditorSettings();
        setEditorSettings(editorSettings);
    }

    @Subscribe
    public void onPicsSelectedOttoEvent(PicsSelectedOttoEvent picsSelectedOttoEvent) {
        PicsSelectedOttoEvent.Picture picture = picsSelectedOttoEvent.getPicture();
        // Pictures from this event go straight to the editor with the supplied path and MD5. They
        // are not copied into compressPath the way camera and request-code-3 results are.
        jsCallback(picture.getPath(), picture.getMd5());
    }

    @Subscribe
    public void onGetDataFromServerFailEvent(GetDataFromServerFailEvent event) {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe
    public void onGetEmployeeEvent(GetEmployeeEvent getEmployeeEvent) {
        // Passes false so this reload never starts another employee query of its own.
        loadUserInfo(getEmployeeEvent.getUid(), false);
    }

    /* 编辑栏状态 */
    EditorSettings editorSettings = null;

    /**
     * 设置编辑器状态
     *
     * @param editorSettings
     */
    void setEditorSettings(final EditorSettings editorSettings) {
        // Mirrors the page state onto the toolbar. A null argument, as happens before the first
        // EditorSettingsOtto, leaves the controls as they are.
        if (editorSettings != null) {
            operationBold.setChecked(editorSettings.isBold());
            operationTilt.setChecked(editorSettings.isItalic());
            operationLine.setChecked(editorSettings.isUnderline());
            operationDelete.setChecked(editorSettings.isStrike());

            // An empty body style leaves the heading radios unchanged. Any style other than H1 or
            // H2, compared ignoring case, selects paragraph.
            if (!TextUtils.isEmpty(editorSettings.getBodyStyle())) {
                if (editorSettings.getBodyStyle().equalsIgnoreCase("H1")) {
                    bodyStyleH1.setChecked(true);
                } else if (editorSettings.getBodyStyle().equalsIgnoreCase("H2")) {
                    bodyStyleH2.setChecked(true);
                } else  {
                    bodyStyleParagraph.setChecked(true);
                }
            }
            operationSymbol.setChecked(editorSettings.isUl());
            operationNumber.setChecked(editorSettings.isOl());
            // Only 16, 20 and 24 have buttons. Any other size, such as 18, unchecks all three.
            switch (editorSettings.getFontSize()) {
                case 16:
                    operation16Pt.setChecked(true);
                    break;
                case 20:
                    operation20Pt.setChecked(true);
                    break;
                case 24:
                    operation24Pt.setChecked(true);
                    break;
                default:
                    operation16Pt.setChecked(false);
                    operation20Pt.setChecked(false);
                    operation24Pt.setChecked(false);
                    break;
            }
            fontColorOperation.setSelectedColor(editorSettings.getColor());
        }
    }

    private void initOnTouchListener() {
        // Besides registering the cover's touch listener, fills actions with the JSON command each
        // toolbar id sends to noteShowEditorPanel. Heading and font-size commands carry their
        // value in the parameter array.
        noteCover.setOnTouchListener(this);

        actions.put(R.id.operation_bold, "{\"method\":\"setBold\"}");
        actions.put(R.id.operation_italic, "{\"method\":\"setItalic\"}");
        actions.put(R.id.operation_underline, "{\"method\":\"setUnderline\"}");
        actions.put(R.id.operation_strike_through, "{\"method\":\"setStrikeThrough\"}");

        actions.put(R.id.body_style_paragraph, "{\"method\":\"setParagraph\"}");
        actions.put(R.id.body_style_h1, "{\"method\":\"setHeading\",\"parameter\":[\"h1\"]}");
        actions.put(R.id.body_style_h2, "{\"method\":\"setHeading\",\"parameter\":[\"h2\"]}");

        actions.put(R.id.operation_symbol, "{\"method\":\"setUnorderedList\"}");
        actions.put(R.id.operation_number, "{\"method\":\"setOrderedList\"}");
        /* 撤销 */
        actions.put(R.id.notes_recall, "{\"method\":\"undo\"}");
        actions.put(R.id.operation_todo, "{\"method\":\"setTaskList\"}");
        actions.put(R.id.operation_indent, "{\"method\":\"setOutdent\"}");
        actions.put(R.id.operation_add_indent, "{\"method\":\"setIndent\"}");

        // 字号
        actions.put(R.id.note_font_16dp, "{\"method\":\"setFontSize\",\"parameter\":[\"16\"]}");
        actions.put(R.id.note_font_20dp, "{\"method\":\"setFontSize\",\"parameter\":[\"20\"]}");
        actions.put(R.id.note_font_24dp, "{\"method\":\"setFontSize\",\"parameter\":[\"24\"]}");
    }

    /**
     * Maps a view id to its editor command. Ids with no entry, such as the keyboard and photo
     * buttons, send nothing through the generic path in onClick and onTouch.
     */
    final SparseArray<String> actions = new SparseArray<>();
    /**
     * 更新编辑器状态
     *
     * @param id
     */
    void setEditorSettingsProperty(int id) {
        // Updates the local copy to match the command about to be sent. It does nothing until the
        // page has reported settings at least once.
        LogUtils.d(TAG, "Note::setEditorSettingsProperty start:" + editorSettings);
        if (editorSettings == null) {
            return;
        }
        switch (id) {
            case R.id.operation_bold:
                // Checkbox formats flip the stored value, for example isBold false becomes true.
                // The copy stays in step with the page only while each tap sends exactly one
                // toggle.
                editorSettings.setBold(!editorSettings.isBold());
                break;
            case R.id.operation_italic:
                editorSettings.setItalic(!editorSettings.isItalic());
                break;
            case R.id.operation_underline:
                editorSettings.setUnderline(!editorSettings.isUnderline());
                break;
            case R.id.operation_strike_through:
                editorSettings.setStrike(!editorSettings.isStrike());
                break;

            // Heading and size buttons store absolute values, so repeating one leaves the state
            // the same.
            case R.id.body_style_paragraph:
                editorSettings.setBodyStyle("p");
                break;
            case R.id.body_style_h1:
                editorSettings.setBodyStyle("H1");
                break;
            case R.id.body_style_h2:
                editorSettings.setBodyStyle("H2");
                break;

            case R.id.operation_symbol:
                editorSettings.setUl(!editorSettings.isUl());
                break;
            case R.id.operation_number:
                editorSettings.setOl(!editorSettings.isOl());
                break;
            case R.id.note_font_16dp:
                editorSettings.setFontSize(16);
                break;
            case R.id.note_font_20dp:
                editorSettings.setFontSize(20);
                break;
            case R.id.note_font_24dp:
                editorSettings.setFontSize(24);
                break;
            // These ids send commands to the page but change no stored formatting state.
            case R.id.operation_todo:
            case R.id.operation_indent:
            case R.id.operation_add_indent:
            /* 撤销 */
            case R.id.notes_recall:
            default:
                break;
        }
        LogUtils.d(TAG, "Note::setEditorSettingsProperty end:" + editorSettings);
    }

    /**
     * 处理点击事件
     *
     * @param v 点击的view
     */
    @Override
    public void onClick(View v) {
        LogUtil.d(TAG, "onClick v.getId()=" + v.getId());
        switch (v.getId()) {
            // The keyboard button closes any open panel: it unchecks both toggles, toggles the
            // soft keyboard and hides the panel.
            case R.id.notes_keyboard:
                fontSettings.setChecked(false);
                fontColorSelecctor.setChecked(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                notesOperationPanel.setVisibility(View.GONE);
                break;

            case R.id.notes_photo:
                // Shows a list dialog built from the note_photo_choose array. Position 0 takes a
                // photo and position 1 opens the picture folders.
                String[] choseMode = getResources().getStringArray(R.array.note_photo_choose);

                DialogLogic.getInstance().showListDialog(this, null,
                    choseMode, new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                            LogUtil.d(TAG, "onItemClick position" + position);
                            switch (position) {
                                case 0:
                                    // 照一张照片
                                    if (ImageUtils.isCameraAvailable(NoteEditActivity.this)) {
                                        // Each capture gets a new file under a temp folder on
                                        // external storage, named by the current time in
                                        // milliseconds. A leftover file with that name is deleted;
                                        // otherwise the parent folder is created if needed.
                                        File path = new File(Environment.getExternalStorageDirectory(),
                                            "/BaiduHi/temp/" + System.currentTimeMillis() + ".jpg");

                                        if (path.exists()) {
                                          if (!path.delete()) {
                                            LogUtil.e(TAG, "delete file failed:" + path.getName());
                                          }
                                        } else if (!path.getParentFile().exists()
                                                && !path.getParentFile().mkdirs()) {
                                            LogUtil.e(TAG, "mkdirs failed:" + path.getParentFile().getName());
                                        }

                                        // Stored for onActivityResult, which reads the captured
                                        // photo from this path.
                                        imagePaths = path.getAbsolutePath();
                                        // The FileProvider authority is the package name plus
                                        // .fileprovider. It must match a provider declared for the
                                        // app, or getUriForFile throws.
                                        Uri tempUri = FileProvider.getUriForFile(
                                              getApplicationContext(),
                                              getPackageName() + ".fileprovider",
                                              path);
                                        Intent intent = new Intent();
                                        // Read permission on the Uri is granted along with the
                                        // intent, and the capture is written to tempUri.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                                        // 请求码2: 拍照
                                        NoteEditActivity.this.startActivityForResult(intent, 2);
                                    }
                                    break;
                                case 1:
                                    // 选择照片
                                    ImageUtils.openPhotoFolders(NoteEditActivity.this,
                                            10, 4,
                                            TAG);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                );
                break;
            default:
                // Any other view with an actions entry first updates the local formatting copy,
                // then sends its command.
                if (actions.get(v.getId()) != null) {
                    setEditorSettingsProperty(v.getId());
                    CallJsFunctionEvent.callFunction(
                        "noteShowEditorPanel",
                        actions.get(v.getId()));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled result returns at once, before the base class sees it.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        String imagePath = null;
        String Md5 = null;
        // For request code 3, the returned Uri is resolved to a file path, hashed, and copied by
        // afterChosePic. Any exception is printed and the picture is skipped.
        if (requestCode == 3) {// 选一张照片
            final Uri uri = data.getData();
            if (uri != null) {
                try {
                    String filePath = FileUtil.getFilePathFromUri(this, uri);
                    Md5 = FileUtil.getFileMd5Buffered(filePath);
                    imagePath = afterChosePic(filePath, Md5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 2) {// 拍照
            // For request code 2, the photo is read from imagePaths and hashed, then
            // afterOpenCamera copies it and deletes the capture file.
            try {
                Md5 = FileUtil.getFileMd5Buffered(imagePaths);
                imagePath = afterOpenCamera(imagePaths, Md5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.d(TAG, "--onActivityResult--" + imagePath);
        // Only a picture that produced a path is sent to the editor, together with the MD5 taken
        // from the source file.
        if (imagePath != null) {
            jsCallback(imagePath, Md5);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Describes the image as a NotesFilesEntity holding path, name, size, MD5, the
     * FileUtil.readFileEncoded result as bmd5, and a SHA-256 string of the BosFileUtil digest,
     * then sends insertImage. The parameter is an array that holds one array of files, [[{...}]].
     */
    private void jsCallback(String imagePath, String Md5) {
        /* 回调js */
        NotesFilesEntity notesFile = new NotesFilesEntity();
        notesFile.setLocalPath(imagePath);
        notesFile.setFileName(FileUtil.getFileNameWithExtension(imagePath));
        notesFile.setFileType(1);//图片
        File imageFile = new File(imagePath);
        notesFile.setSize(imageFile.length());
        notesFile.setMd5(Md5);
        notesFile.setBmd5(FileUtil.readFileEncoded(imageFile));
        notesFile.setSha256(StringUtil.sha256(BosFileUtil.digest(imageFile)));
        CallJsFunctionEvent.callFunction(
            "noteShowEditorPanel",
            "{\"method\":\"insertImage\",\"parameter\":[[" + JSON.toJSONString(notesFile) + "]]}");
    }

    private String afterChosePic(String imagePath, String imageMd5) {
        // Accepts only names ending in .png, .PNG, .jpg or .JPG, so .jpeg or .Png is rejected with
        // a toast and null. An accepted file is copied to compressPath under its MD5 plus its
        // extension. The copy is skipped when a file of the same length is already there, so
        // picking the same picture twice reuses one copy.
        if (imagePath != null && (imagePath.endsWith(".png") || imagePath.endsWith(".PNG")
                || imagePath.endsWith(".jpg") || imagePath.endsWith(".JPG"))) {
            String imagePathtemp = compressPath + File.separator + imageMd5
                + "." + FileUtil.getFileExtension(imagePath);
            File cdimage = new File(imagePathtemp);
            if (!(cdimage.exists() && (cdimage.length() == new File(imagePath).length()))) {
                FileUtil.copyFileToPath(imagePath, imagePathtemp);
            }
            imagePath = cdimage.getPath();
        } else {
            Toast.makeText(this, R.string.common_web_view_png_jpg,
                Toast.LENGTH_SHORT).show();
            imagePath = null;
        }
        return imagePath;
    }

    /**
     * Copies the capture into compressPath under its MD5 name, with the same length check as
     * afterChosePic, then deletes the temporary capture. Any exception yields null, so nothing is
     * inserted.
     */
    private String afterOpenCamera(String imagePaths, String imageMd5) {
        String imagePathtemp = null;
        try {
            File fi = new File(imagePaths);
            imagePathtemp = compressPath + File.separator + imageMd5
                + "." + FileUtil.getFileExtension(imagePaths);
            File cdimage = new File(imagePathtemp);
            if (!(cdimage.exists() && (cdimage.length() == fi.length()))) {
                FileUtil.copyFileToPath(fi.getPath(), imagePathtemp);
            }
            if (!fi.delete()) {
              LogUtil.e(TAG, "Note::afterOpenCamera delete failed:" + imagePaths);
            }
            imagePathtemp = cdimage.getPath();
        } catch (Exception e) {
            LogUtil.e(TAG, "Note::afterOpenCamera", e);
            imagePathtemp = null;
        }

        return imagePathtemp;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN acts, and the method returns true for every event, so these views never
        // run their own click or checked-toggle handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.notes_font_settings:
                    // Hides the keyboard, then after 200 ms on the main looper opens the panel
                    // with the size section showing and the color section hidden, and refreshes
                    // the toolbar from editorSettings.
                    KeyboardUtil.hideKeyboard(fontSettings);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            noteCover.setVisibility(View.VISIBLE);
                            notesOperationPanel.setVisibility(View.VISIBLE);
                            fontSizeOperation.setVisibility(View.VISIBLE);
                            fontColorOperation.setVisibility(View.GONE);
                            fontColorSelecctor.setChecked(false);
                            fontSettings.setChecked(true);
                            setEditorSettings(editorSettings);
                        }
                    }, 200);
                    break;
                case R.id.notes_font_color_selector:
                    // Same as above but shows the color palette. The toolbar is not refreshed from
                    // editorSettings here.
                    KeyboardUtil.hideKeyboard(fontSettings);
                    Handler handler1 = new Handler(Looper.getMainLooper());
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            noteCover.setVisibility(View.VISIBLE);
                            notesOperationPanel.setVisibility(View.VISIBLE);
                            fontSizeOperation.setVisibility(View.GONE);
                            fontColorOperation.setVisibility(View.VISIBLE);
                            fontSettings.setChecked(false);
                            fontColorSelecctor.setChecked(true);
                        }
                    }, 200);
                    break;
                case R.id.show_web_view_cover:
                    // Touching the cover closes the panel, toggles the soft keyboard, and unchecks
                    // both panel toggles.
                    noteCover.setVisibility(View.GONE);
                    notesOperationPanel.setVisibility(View.GONE);
                    InputMethodManager immover = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                    if (immover != null) {
                        immover.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    fontSettings.setChecked(false);
                    fontColorSelecctor.setChecked(false);
                    break;
                default:
                    if (actions.get(v.getId()) != null) {
                        setEditorSettingsProperty(v.getId());
                        CallJsFunctionEvent.callFunction(
                            "noteShowEditorPanel",
                            actions.get(v.getId()));
                    }
                    break;
            }
        }
        return true;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public String decrptText(final String request) {

        return null;
    }

    @Override
    public void quitApp() {
        // A quit request from the page goes through finish, so it follows the same save-first path
        // as the back button.
        finish();
    }

    /**
     * The WebPresenter callbacks from here on that have empty bodies, or that return null, false
     * or 0, make those page requests do nothing on this screen.
     */
    @Override
    public void createMeeting() {
    }

    @Override
    public void createMeetingByTopicIdAndConfId(long hiTopicId, long confId) {
    }

    @Override
    public void createMeetingByTopicIdConfIdAndBoxId(long hiTopicId, long confId, long boxId, String messageKey) {
    }

    @Override
    public void addMsgKey(final String messageKey) {

    }

    @Override
    public void removeMsgKey(final String messageKey) {

    }

    @Override
    public void msgSend(String msg, String nativeJsonBuf) {

    }

    @Override
    public void startShakeListener() {

    }

    @Override
    public void stopShakeListener() {

    }

    public String getEmailFolderList(String nativeJsonBuf) {
        return null;
    }

    @Override
    public boolean saveAccount(String tag, String nativeJsonBuf) {
        return false;
    }

    @Override
    public void onAuthedStateChanged() {

    }

    @Override
    public void walletMain() {

    }

    @Override
    public void walletBalance() {

    }

    @Override
    public void walletBrowse(String url) {

    }

    @Override
    public void walletPay(String jsonStr) {

    }

    @Override
    public void calendarDetail(CalendarEventInfo eventInfo) {

    }

    @Override
    public void luckyMoneyMyRecord() {
    }

    @Override
    public boolean naviBarBgColor(String nativeJsonBuf) {
        return false;
    }

    @Override
    public boolean takePic(long userId, boolean needT265, boolean isSelectPic,
        ImageUtils.GenericHolder<FileTaskInfo> takePicError) {
        return false;
    }

    @Override
    public boolean picPics(long userId, int maxSelectPicNum, boolean isPictureData, boolean needT265,
        ImageUtils.GenericHolder<FileTaskInfo> takePicError) {
        return false;
    }

    @Override
    public void getSessionId(org.json.JSONObject nativeJsonBuf) {

    }

    @Override
    public void showEmotion(String callBackId) {

    }

    @Override
    public void showInputBar(String defaultContent, ArrayList<String> customEmotionArray, boolean multiline, int maxLength,
        String bgColor, int cursorOffset, String jsonMenuContent, List<String> jsButtonSend, int inputBarHeight, boolean autoFocus, int showBoardTab,
        String callBackId) {

    }

    @Override
    public void hideInputBar(String callBackId) {

    }

    @Override
    public void setHeightListener(){

    }

    @Override
    public boolean gotoLogin(LoginLogic.LoginInputData loginInputData) {
        return false;
    }

    @Override
    public void selectCountryCode(String nativeJsonBuf) {

    }

    @Override
    public void detectFace(long userId, String callBackId) {

    }

    @Override
    public void verifyBeepCode(BeepEntity beepEntity) {

    }

    @Override
    public void notifySend(WebPresenter webPresenter, AppNotifyPayload appNotifyPayload) {

    }

    @Override
    public void notifyListener(String nativeJsonBuf) {

    }

    @Override
    public void refreshCookie(String callBackId) {

    }

    @Override
    public void setConnectionListener(WebViewPresenter2.IntSuccessCallback intSuccessCallback) {

    }

    @Override
    public void setAppMsgRouteListener(WebViewPresenter2.StringSuccessCallback stringSuccessCallback) {

    }

    /**
     * Callbacks registered by the page, keyed by name. A second registration under the same key
     * replaces the first.
     */
    private final HashMap<String, ResultCallback> jsFunctionMap = new HashMap<>();
    @Override
    public void registerJsFunction(String key, ResultCallback resultCallback) {
        jsFunctionMap.put(key, resultCallback);
    }

    @Subscribe
    public void onCallJsFunctionEvent(CallJsFunctionEvent event) {
        // Delivers the event's result to the callback registered under its key. Keys that nothing
        // registered are ignored.
        if (event != null) {
            ResultCallback callback = jsFunctionMap.get(event.getKey());
            if (callback != null) {
                callback.call(event.getResult());
            }
        }
    }

    @Override
    public void startMessageChooser(long senderId, int showFavorite, int filter) {
    }

    @Override
    public int initWebDb(String objectId, String nativeBuf) {
        return 0;
    }

    @Override
    public int execSql(String nativeBuf, String objectId) {
        return 0;
    }

    @Override
    public int multipleExec(String nativeBuf, String objectId) {
        return 0;
    }

    @Override
    public int getRelateMsgs() {
        return 0;
    }

    @Override
    public void reportAppUnread(long uid, int unreadCount, boolean isSilent) {

    }

    @Override
    public void routeAppMsg(boolean isResume, List<String> cmdList, String appId, String guid) {

    }

    @Override
    public void menuShare(int type, String templeteMsg, String nativeJsonBuf) {

    }

    @Override
    public void uploadFileToHiServer(String options, String callBackId) {

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(HiWebView view, String url) {
        return null;
    }

    @Override
    public void onPageStarted(HiWebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(HiWebView view, String url) {
        // Once the page has loaded, the bridge script is injected and the soft keyboard is
        // requested for the web view, so typing can start right away.
        if (jsBridge != null) {
            jsBridge.injectJs(view);
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    @Override
    public void onProgressChanged(HiWebView view, int newProgress) {

    }

    @Override
    public boolean onJsPrompt(HiWebView view, String url, String message, String defaultValue,
                              PromptResultWrapper result) {
        // Prompts are the bridge's channel from the page. Without a bridge, the prompt is reported
        // as not handled.
        return null != jsBridge && jsBridge.callJsPrompt(message, result);
    }

    @Override
    public void onReceivedTitle(HiWebView view, String url, String title) {

    }


    /**
     * @Brief 检查url和启用新的webview
     * @param url
     */
    @Override
    public void checkUrlAndStartNewWebview(final String url) {
        // Opens the url through AppOpenLogic rather than in this web view. Empty urls are ignored.
        if (!TextUtils.isEmpty(url) && null != mController) {
            AppOpenLogic.getInstance().openAppById(this, url,
                    null, 0);
        }
    }

    @Override
    public void startNewCommonWebview(String objectId) {

    }

    @Override
    public void setTextTitle(String title) {

    }

    @Override
    public void setClickTitle(String tag, int highlight) {

    }

    @Override
    public void setTabTitle(List<TitleItemFastJson> menus) {

    }

    @Override
    public void setSelectTitle(List<TitleItemFastJson> menus) {

    }

    @Override
    public void getQrCode() {
    }

    @Override
    public void getQrCodeCamera() {
    }

    @Override
    public void setButtonMenu(final String name, final String tag) {
        // Turns the navigation bar's forward button into a text button. Its click passes tag to
        // clickMenu and replaces the select-menu listener set in initListener.
        naviBar.setForwardVisibility(View.VISIBLE);
        naviBar.setForwardTitle(name);
        naviBar.setForwardImg(android.R.color.transparent);
        naviBar.setForwardListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickMenu(tag);
            }
        });
    }

    @Override
    public void setListMenu(String objectId, List<MenuItemFastJson> menus, View.OnClickListener listener) {

    }

    @Override
    public void setIconMenu(List<MenuItemFastJson> menus, View.OnClickListener listener) {

    }

    @Override
    public void setNoneMenu() {

    }

    @Override
    public void setDefaultMenu() {

    }

    @Override
    public View.OnClickListener getListMenuClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getIconMenuClickListener() {
        return null;
    }

    /**
     * Items shown by the forward button's popup, filled by setSelectMenu.
     */
    final List<MenuItemFastJson> mSelectMenuItems = new ArrayList<>();
    private final View.OnClickListener mSelectMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no items the click does nothing. Otherwise the names are listed in order, and
            // the chosen position's value goes to clickMenu.
            if (mSelectMenuItems.size() > 0) {
                String[] items = new String[mSelectMenuItems.size()];
                for (int i = 0; i < mSelectMenuItems.size(); i ++) {
                    items[i] = mSelectMenuItems.get(i).getName();
                }
                PopupManager.getInstance().showPopupMenu(R.id.navibar, v, NoteEditActivity.this, items, false,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                MenuItemFastJson menu = mSelectMenuItems.get(position);
                                if (null != menu) {
                                    LogUtil.d(TAG, "WebApp::mSelectMenuClickListener name: " + menu.getName() +
                                            " values: " + menu.getValue());
                                    clickMenu(menu.getValue());
                                }
                            }
                        }, null);
            }
        }
    };

    @Override
    public void setSelectMenu(List<MenuItemFastJson> menus) {
        // A null or empty list leaves the bar untouched. Otherwise the forward button shows an
        // icon instead of text and the stored items are replaced. The label of the inflated select
        // view comes from the first item flagged as default.
        if (menus != null && menus.size() > 0) {
            naviBar.setForwardVisibility(View.VISIBLE);
            naviBar.setForwardTitle(null);
            naviBar.setForwardImg(R.drawable.friend_data_title_right_btn_selector);
            mSelectMenuItems.clear();
            mSelectMenuItems.addAll(menus);
            View clickView = getLayoutInflater().inflate(R.layout.hi_app_title_select_menu, null);
            if (null != clickView) {
                TextView menuTextView = (TextView) clickView.findViewById(R.id.forward_menu_text);
                for (MenuItemFastJson menu : mSelectMenuItems) {
                    if (null != menu && menu.isDefault()) {
                        menuTextView.setText(menu.getName());
                        break;
                    }
                }
                clickView.setVisibility(View.VISIBLE);
                clickView.setOnClickListener(mSelectMenuClickListener);
            }
        }
    }

    void clickMenu(String tag) {
        // The delete tag turns off the save request in finish, so later finish calls send nothing
        // to the page. Every tag, delete included, goes to the page's LISTENER_MENU_BUTTON_CLICK
        // callback if one is registered.
        if ("delete".equals(tag)) {
            needTrigeredNoteSave = false;
        }
        ResultCallback callback = jsFunctionMap.get("LISTENER_MENU_BUTTON_CLICK");
        if (callback != null) {
            callback.call(tag);
        }
    }

    @Override
    public void showListDialog(String objectId, boolean jumpAvailable, String tag,
        List<DialogItemFastJson> items) {

    }

    @Override
    public void showCheckBoxDialog(String objectId, boolean jumpAvailable, List<DialogItemFastJson> items,
        DialogItemFastJson okButton, DialogItemFastJson cancelButton) {

    }

    @Override
    public void showYesnoDialog(String objectId, boolean jumpAvailable, String tag,
        DialogItemFastJson okButton, DialogItemFastJson cancelButton) {

    }

    public void setLocation(String nativeJsonBuf) {

    }

    @Override
    public void shake() {

    }

    public void loginPassport() {

    }

    @Override
    public void loginPassportNormal() {

    }


    @Override
    public void checkUpdate() {

    }

    @Override
    public void hideLoadingProgressDelay() {

    }

    @Override
    public void showLoadingProgress(String objectId) {

    }

    @Override
    public void addTask(TaskJsonEntityFastJson task) {

    }

    @Override
    public void updateTask(TaskJsonEntityFastJson task) {

    }

    @Override
    public void removeTask(String nativeJsonBuf) {

    }

    @Override
    public void jsSendWebShare(String jsonStr, String callBackId, String appId, String templeteMsg) {

    }

    @Override
    public void jsPrepareWebShare(String jsonStr, String callBackId, String appId, String templeteMsg) {

    }

    @Override
    public void setPublicAccountId(long publicAccountId) {

    }

    /**
     * Overload that allows the follow-up employee query.
     */
    private void loadUserInfo(long uid) {
        loadUserInfo(uid, true);
    }

    /**
     * Answers LISTENER_LOAD_USER_INFO for one user, and a user with no matching friend gets no
     * reply. With an empty title the reply is 200 with the name and no picture. When the title
     * names a file already in HEAD_IMAGE_DIR, the reply is also 200 without a picture path.
     * Otherwise the head image is fetched, and the reply carries the expected path with 200 on
     * success or 400 on failure.
     */
    private void loadUserInfo(long uid, final boolean bsp){

        LogUtil.d(TAG, "loadUserInfo:" + uid);
        final Friend friend = ContactManager.getInstance().getFriend(uid);
        if (friend == null) {
            LogUtil.d(TAG, "loadUserInfo no user match the id:" + uid);
        } else if (!TextUtils.isEmpty(friend.getTitle())) {
            // The friend's title is used as the head image file name inside HEAD_IMAGE_DIR.
            final String fullFileName = Constant.HEAD_IMAGE_DIR + friend.getTitle();
            File file = new File(fullFileName);
            if (file.exists()) {
                CallJsFunctionEvent.callFunction("LISTENER_LOAD_USER_INFO",
                    createResultJSONObj(200, uid, friend.getSubtitle(), null)
                    .toJSONString().replaceAll("\\\\", "\\\\\\\\"));
            } else {
                ImageRequest request = new ImageRequest(friend.getTitle(), true, 4, uid);
                ImageTransferManager.getInstance().getHeadImage(request,
                        new ImageCallback() {
                    @Override
                    public void onImageResponse(ImageResult imageResult) {
                        JSONObject result = imageResult != null && imageResult.isSucceeded()
                                ? createResultJSONObj(200, uid, friend.getSubtitle(), fullFileName)
                                : createResultJSONObj(400, uid, friend.getSubtitle(), fullFileName);
                        CallJsFunctionEvent.callFunction("LISTENER_LOAD_USER_INFO",
                            result.toJSONString().replaceAll("\\\\", "\\\\\\\\"));

                        //从entity拿不到时，再次尝试从服务器获取
                        if (bsp && CorpLogic.getInstance().isCurrentCorpAuthed()
                                && TextUtils.isEmpty(friend.getEmployeeInfo())) {
                            EmployeeLogic.getInstance().queryEmployee(uid);
                        }
                    }
                });
            }
        } else {
            CallJsFunctionEvent.callFunction("LISTENER_LOAD_USER_INFO",
                createResultJSONObj(200, uid, friend.getSubtitle(), null)
                .toJSONString().replaceAll("\\\\", "\\\\\\\\"));
        }
    }

    /**
     * @Brief 创建结果对象
     * @Param code
     * @Return JSONObject
     */
    JSONObject createResultJSONObj(final int code, final long userId,
        final String userName, final String fullFileName) {
        // A 200 result carries user_id as a string plus user_name and user_pic. Any other code
        // carries only user_id, as a number; for user 42 that is "42" versus 42. With fastjson's
        // default settings, a null name or picture is left out when serialised.
        JSONObject result = new JSONObject();
        result.put("code", code);
        if (code == 200) {
            result.put("user_id", String.valueOf(userId));
            result.put("user_name", userName);
            result.put("user_pic", fullFileName);
        } else {
            result.put("user_id", userId);
        }

        return result;
    }

    void handleMessage(Message message) {
        // Only message 36886 is handled. It reads friend_id from the data bundle and loads that
        // user with the employee query allowed. Message.getData never returns null, so a message
        // without friend_id loads uid 0.
        switch (message.what) {
            // 请求用户信息
            case 36886:
                Bundle bundle = message.getData();
                if (bundle != null) {
                    loadUserInfo(bundle.getLong("friend_id"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created when the activity object is constructed, so it uses the constructing thread's
     * looper. It is registered with UIEvent in onCreate.
     */
    private final Handler mUiHandler = new NoteEditActivity.WeakActivityHandler(this);

    @Override
    public void onSelect(String color) {
        LogUtil.d(TAG, "onSelect");
        // The color string is placed as-is inside the JSON parameter of setTextColor. For example,
        // #FF0000 gives {"method":"setTextColor","parameter":["#FF0000"]}.
        CallJsFunctionEvent.callFunction(
            "noteShowEditorPanel",
            "{\"method\":\"setTextColor\",\"parameter\":[\"" + color + "\"]}");
    }

}
