/*
 * Wires HiAppActivity into the view-binding and threading runtime in a fixed order. onCreate first
 * makes this instance's notifier current, injects the intent extras and registers as a listener,
 * then runs the superclass onCreate and restores the previous notifier. Only after that does
 * setContentView fire the notifier, which binds the views and calls init. As a result, init always
 * sees both the extras and the views. Wrapped UI methods are posted to the main looper, and
 * wrapped background methods are handed to the shared executor, so neither kind has run by the
 * time the call returns.
 */
package com.baidu.hi.webapp.core.webview.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;
import com.baidu.hi.beep.event.EmailRefreshEvent;
import com.baidu.hi.bean.event.RefreshCookieEvent;
import com.baidu.hi.eapp.event.BackHiAppEvent;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.eapp.event.CloseAllHiAppEvent;
import com.baidu.hi.eapp.event.CloseHiAppEvent;
import com.baidu.hi.eapp.event.CorpJoinEvent;
import com.baidu.hi.eapp.event.PicJsUploadEvent;
import com.baidu.hi.eapp.event.PicJsUploadResultEvent;
import com.baidu.hi.eapp.event.PicJsUploadStatusChangeEvent;
import com.baidu.hi.group.otto.AppFileDoneEvent;
import com.baidu.hi.group.otto.AppMsgPushEvent;
import com.baidu.hi.group.otto.AppRouteResponseEvent;
import com.baidu.hi.proxy.event.WebErrorEvent;
import com.baidu.hi.proxy.event.WebFocusRefreshEvent;
import com.baidu.hi.proxy.event.WebRefreshEvent;
import com.baidu.hi.webapp.core.DialogItemFastJson;
import com.baidu.hi.webapp.core.webview.presenters.HiAppPageMsgEvent;
import com.squareup.otto.Subscribe;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.List;

/**
 * The subclass the annotation processor makes of HiAppActivity: reads the @Extra fields from the
 * intent, sets the layout, binds the @ViewById fields and then calls init (@AfterViews), runs the
 * @UiThread methods on the main thread and the @Background ones on the background executor, and
 * overrides each @Subscribe handler with the annotation copied, since the bus reads only the
 * registered class's own declared methods.
 */
@SuppressLint("Registered")
public final class HiAppActivity_ extends HiAppActivity implements HasViews, OnViewChangedListener {

    /**
     * These strings are the exact keys that injectExtras_ looks up. Renaming one without changing
     * the code that builds the intent leaves the matching field unset, with no error.
     */
    public static final String SHOW_MENU_EXTRA = "show_menu";
    public static final String IS_ROOT_ACTIVITY_EXTRA = "is_root";
    public static final String ROOT_PATH_EXTRA = "root_path";
    public static final String IS_INDEX_PAGE_EXTRA = "is_index";
    public static final String IS_NOT_SUPPORT_SWIPE_BACK_EXTRA = "no_swipeback";
    public static final String IS_TITLE_HIDE_EXTRA = "is_title_hide";
    public static final String HI_APP_TITLE_EXTRA = "title";
    public static final String HI_APP_URL_EXTRA = "hi_app_url";
    public static final String HI_APP_DATA_EXTRA = "hi_app_data";
    public static final String HTTP_HEAD_EXTRA = "hi_http_head";
    public static final String HI_APP_TYPE_EXTRA = "type";
    public static final String SEND_TO_APP_FILE_DATA_EXTRA = "send_to_app_file_data";
    public static final String PUBLIC_ACCOUNT_ID_EXTRA = "common_webview_intent_public_account";
    public static final String HI_APP_KEY_EXTRA = "hiAppKey";
    public static final String CREATE_TOPIC_PARAMS_EXTRA = "createTopicParams";
    public static final String GROUP_ID_EXTRA = "hiGroupId";
    public static final String IS_WITHOUT_LOGIN_EXTRA = "is_without_login";

    /**
     * Owned by this instance. It is made the static current notifier only while init_ and the
     * superclass onCreate run, so registrations made then are attached here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before, which is restored at the
        // end of this method so that other components built afterwards do not register with this
        // activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate so that the superclass already sees the
        // intent-driven fields when its own onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored. This line fires onViewChanged through the
        // override below, which binds the views and then runs init.
        setContentView(R.layout.activity_hi_app);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        // Works only because onCreate calls init_ while onViewChangedNotifier_ is the current
        // notifier, so this registration lands on this instance's notifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast. A field whose declared type does not match the view in the layout fails
        // with ClassCastException at the assignment in onViewChanged.
        return (T) findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies the listener. Setting content a second time
        // therefore rebinds all the view fields and runs init again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * A key that the intent doesn't hold leaves the field at its initial value.
     */
    private void injectExtras_() {
        // getExtras is null when the intent carries no extras. In that case no field is touched.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(SHOW_MENU_EXTRA)) {
                // Because every read is guarded by containsKey, a key missing from a later intent
                // passed to setIntent leaves the value from the earlier intent in place, not a
                // default.
                this.showMenu = extras_.getBoolean(SHOW_MENU_EXTRA);
            }
            if (extras_.containsKey(IS_ROOT_ACTIVITY_EXTRA)) {
                this.isRootActivity = extras_.getBoolean(IS_ROOT_ACTIVITY_EXTRA);
            }
            if (extras_.containsKey(ROOT_PATH_EXTRA)) {
                this.rootPath = extras_.getString(ROOT_PATH_EXTRA);
            }
            if (extras_.containsKey(IS_INDEX_PAGE_EXTRA)) {
                this.isIndexPage = extras_.getBoolean(IS_INDEX_PAGE_EXTRA);
            }
            if (extras_.containsKey(IS_NOT_SUPPORT_SWIPE_BACK_EXTRA)) {
                this.isNotSupportSwipeBack = extras_.getBoolean(IS_NOT_SUPPORT_SWIPE_BACK_EXTRA);
            }
            if (extras_.containsKey(IS_TITLE_HIDE_EXTRA)) {
                this.isTitleHide = extras_.getBoolean(IS_TITLE_HIDE_EXTRA);
            }
            if (extras_.containsKey(HI_APP_TITLE_EXTRA)) {
                this.hiAppTitle = extras_.getString(HI_APP_TITLE_EXTRA);
            }
            if (extras_.containsKey(HI_APP_URL_EXTRA)) {
                this.hiAppUrl = extras_.getString(HI_APP_URL_EXTRA);
            }
            if (extras_.containsKey(HI_APP_DATA_EXTRA)) {
                this.hiAppData = extras_.getString(HI_APP_DATA_EXTRA);
            }
            if (extras_.containsKey(HTTP_HEAD_EXTRA)) {
                this.httpHead = extras_.getString(HTTP_HEAD_EXTRA);
            }
            if (extras_.containsKey(HI_APP_TYPE_EXTRA)) {
                // Bundle returns the default (0) when a value was stored under another type. For
                // example, an extra put as a String "3" gives hiAppType 0.
                this.hiAppType = extras_.getInt(HI_APP_TYPE_EXTRA);
            }
            if (extras_.containsKey(SEND_TO_APP_FILE_DATA_EXTRA)) {
                this.sendToAppFileData = extras_.getString(SEND_TO_APP_FILE_DATA_EXTRA);
            }
            if (extras_.containsKey(PUBLIC_ACCOUNT_ID_EXTRA)) {
                // getLong does not widen an int. An account id put into the intent as an int
                // yields 0 here, and the same applies to GROUP_ID_EXTRA.
                this.publicAccountId = extras_.getLong(PUBLIC_ACCOUNT_ID_EXTRA);
            }
            if (extras_.containsKey(HI_APP_KEY_EXTRA)) {
                this.hiAppKey = extras_.getString(HI_APP_KEY_EXTRA);
            }
            if (extras_.containsKey(CREATE_TOPIC_PARAMS_EXTRA)) {
                this.createTopicParams = extras_.getString(CREATE_TOPIC_PARAMS_EXTRA);
            }
            if (extras_.containsKey(GROUP_ID_EXTRA)) {
                this.groupId = extras_.getLong(GROUP_ID_EXTRA);
            }
            if (extras_.containsKey(IS_WITHOUT_LOGIN_EXTRA)) {
                this.isWithoutLogin = extras_.getBoolean(IS_WITHOUT_LOGIN_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Refreshes the fields from the new intent only. Nothing here re-runs init or rebinds
        // views, so the new values take effect only where the superclass reads the fields again.
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // internalFindViewById returns null for an id that is not in the inflated layout, leaving
        // that field null when init runs.
        this.titleLayout = hasViews.internalFindViewById(R.id.titleLayout);
        this.backView = hasViews.internalFindViewById(R.id.backView);
        this.mCloseView = hasViews.internalFindViewById(R.id.closeView);
        this.titleView = hasViews.internalFindViewById(R.id.titleView);
        this.webView = hasViews.internalFindViewById(R.id.hiAppView);
        this.rootView = hasViews.internalFindViewById(R.id.root);
        this.menuView = hasViews.internalFindViewById(R.id.menuView);
        this.mLoadingTextView = hasViews.internalFindViewById(R.id.loading_text);
        this.mTitleTextView = hasViews.internalFindViewById(R.id.title_text);
        this.mLoadingProgressView = hasViews.internalFindViewById(R.id.progress_loading_frame);
        this.mForwardMenuButton = hasViews.internalFindViewById(R.id.forward_btn);
        this.mForwardMoreMenuButton = hasViews.internalFindViewById(R.id.forward_more_btn);
        // Runs last, once every view field has been assigned, so init can rely on all of them.
        init();
    }

    @Override
    public void presetNaviTitle(final String naviTitle) {
        // runTask posts to the main looper with no delay. Even when called on the main thread, the
        // superclass method runs later, after this call has returned.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super reaches HiAppActivity's method from inside the Runnable.
                // Calling presetNaviTitle without the qualifier would reach this override and post
                // itself again endlessly.
                HiAppActivity_.super.presetNaviTitle(naviTitle);
            }
        }, 0L);
    }

    @Override
    public void presetNaviTitleColor(final int naviTitleColor) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.presetNaviTitleColor(naviTitleColor);
            }
        }, 0L);
    }

    @Override
    public void presetNaviBgColor(final int naviBgColor) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.presetNaviBgColor(naviBgColor);
            }
        }, 0L);
    }

    @Override
    public void presetStatusBarColor(final int sbColor) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.presetStatusBarColor(sbColor);
            }
        }, 0L);
    }

    @Override
    public void presetStatusBarFontColor(final boolean sbFontColor) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.presetStatusBarFontColor(sbFontColor);
            }
        }, 0L);
    }

    @Override
    public void presetShareMenu(final boolean shareState) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.presetShareMenu(shareState);
            }
        }, 0L);
    }

    @Override
    public void presetBackbtnImage(final int backbtnImage) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.presetBackbtnImage(backbtnImage);
            }
        }, 0L);
    }

    @Override
    public void showListDialog(final String title, final boolean isCancelable, final String cancelTxt,
                               final List<DialogItemFastJson> items) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The list is captured by reference, not copied, so changes made to it before the
                // posted task runs are what the dialog shows.
                HiAppActivity_.super.showListDialog(title, isCancelable, cancelTxt, items);
            }
        }, 0L);
    }

    @Override
    public void showCheckBoxDialog(final String title, final boolean isCancelable,
                                   final List<DialogItemFastJson> items, final DialogItemFastJson rightItem,
                                   final DialogItemFastJson leftItem) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.showCheckBoxDialog(title, isCancelable, items, rightItem, leftItem);
            }
        }, 0L);
    }

    @Override
    public void setTextTitle(final String title) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.setTextTitle(title);
            }
        }, 0L);
    }

    @Override
    public void clickDialog(final String value, final String toast) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.clickDialog(value, toast);
            }
        }, 0L);
    }

    @Override
    public void clickChecklboxDialog(final String value, final String toast) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.clickChecklboxDialog(value, toast);
            }
        }, 0L);
    }

    @Override
    public void showToast(final String text, final int duration) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.showToast(text, duration);
            }
        }, 0L);
    }

    @Override
    public void getQrCode() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.getQrCode();
            }
        }, 0L);
    }

    @Override
    public void shake() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HiAppActivity_.super.shake();
            }
        }, 0L);
    }

    @Override
    public void parseUrl(final String url) {
        // The empty id and serial mean the task joins no serial queue. Two quick parseUrl calls
        // can therefore run at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    HiAppActivity_.super.parseUrl(url);
                } catch (Throwable e) {
                    // Any failure is handed to the default uncaught-exception handler, so it
                    // surfaces as a crash rather than disappearing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkUpdate() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Runs off the main thread, so anything in the superclass checkUpdate that
                    // touches views has to go back through a UI-thread method such as the ones
                    // above.
                    HiAppActivity_.super.checkUpdate();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Each handler here only forwards to super, so all behaviour lives in HiAppActivity. Any new
     * handler added there needs a matching annotated override here, or it is never called.
     */
    @Subscribe
    @Override
    public void onWebRefreshEvent(WebRefreshEvent event) {
        super.onWebRefreshEvent(event);
    }

    @Subscribe
    @Override
    public void onWebFocusRefresh(WebFocusRefreshEvent event) {
        super.onWebFocusRefresh(event);
    }

    @Subscribe
    @Override
    public void onWebErrorEvent(WebErrorEvent event) {
        super.onWebErrorEvent(event);
    }

    @Subscribe
    @Override
    public void onCorpJoinEvent(CorpJoinEvent event) {
        super.onCorpJoinEvent(event);
    }

    @Subscribe
    @Override
    public void onCloseHiAppEvent(CloseHiAppEvent event) {
        super.onCloseHiAppEvent(event);
    }

    @Subscribe
    @Override
    public void onCloseAllHiAppEvent(CloseAllHiAppEvent event) {
        super.onCloseAllHiAppEvent(event);
    }

    @Subscribe
    @Override
    public void onBackHiAppEvent(BackHiAppEvent event) {
        super.onBackHiAppEvent(event);
    }

    @Subscribe
    @Override
    public void onHiAppPageMsgEvent(HiAppPageMsgEvent event) {
        super.onHiAppPageMsgEvent(event);
    }

    @Subscribe
    @Override
    public void onEmailRefreshEvent(EmailRefreshEvent event) {
        super.onEmailRefreshEvent(event);
    }

    @Subscribe
    @Override
    public void onPicJsUploadResultEvent(PicJsUploadResultEvent event) {
        super.onPicJsUploadResultEvent(event);
    }

    @Subscribe
    @Override
    public void onPicJsUploadEvent(PicJsUploadEvent event) {
        super.onPicJsUploadEvent(event);
    }

    @Subscribe
    @Override
    public void onPicJsUploadStatusChangeEvent(PicJsUploadStatusChangeEvent event) {
        super.onPicJsUploadStatusChangeEvent(event);
    }

    @Subscribe
    @Override
    public void onCallJsFunctionEvent(CallJsFunctionEvent event) {
        super.onCallJsFunctionEvent(event);
    }

    @Subscribe
    @Override
    public void onAppMsgPushEvent(AppMsgPushEvent event) {
        super.onAppMsgPushEvent(event);
    }

    @Subscribe
    @Override
    public void onAppFileDoneEvent(AppFileDoneEvent event) {
        super.onAppFileDoneEvent(event);
    }

    @Subscribe
    @Override
    public void onAppRouteResponseEvent(AppRouteResponseEvent event) {
        super.onAppRouteResponseEvent(event);
    }

    @Subscribe
    @Override
    public void onRefreshCookieEvent(RefreshCookieEvent event) {
        super.onRefreshCookieEvent(event);
    }
}
