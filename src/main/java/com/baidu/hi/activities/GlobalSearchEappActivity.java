/*
 * Shows a full-screen search over enterprise apps. Text typed or dictated into the field goes
 * through searchLocal to searchEapp, which asks EappLogic for local matches and, back on the main
 * thread, fills a GlobalSearchAdapter in searchList or reveals a no-result hint. Tapping a result
 * launches the app or opens its detail screen, and the add button marks an app as common while bus
 * events drive a loading dialog. Entry and exit are animated, and the keyboard opens one animation
 * length after entry. Shared fields such as startGlobalSearch, queryKeyWords and
 * globalSearchAdapter carry state between the listeners, the search callbacks and the bus
 * subscribers.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.bean.event.GlobalSearchUiCountChangeEvent;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.chat.viewstub.IVoiceInputStubCallBack;
import com.baidu.hi.common.chat.viewstub.VoiceInputStubView;
import com.baidu.hi.eapp.db.EappCategoryDBUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.event.EappShowHidedEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.eapp.controller.LoadingController;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.logic.RoamSearchManager;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DelayedTask;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voiceinput.VoiceInputCallback;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * 全局查询：应用中心部分
 *
 */

public class GlobalSearchEappActivity extends BaseActivity implements VoiceInputCallback {

    private static final String TAG = "GlobalSearchEapp";

    /**
     * Voice input panel. It is initialised and shown when the voice icon is tapped, and the
     * VoiceInputCallback methods below receive its text.
     */
    final IVoiceInputStubCallBack inputStubCallBack = new VoiceInputStubView();

    /**
     * Delivers messages to the activity through a weak reference, so pending messages do not keep
     * a finished activity in memory. Messages that arrive after the activity has been collected
     * are dropped.
     */
    private static class WeakActivityHandler extends android.os.Handler {
        private final WeakReference<GlobalSearchEappActivity> activityRef;

        WeakActivityHandler(GlobalSearchEappActivity activity) {
            activityRef = new WeakReference<GlobalSearchEappActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GlobalSearchEappActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * True from onCreate until finish starts. Search callbacks that arrive after that leave the
     * views alone.
     */
    boolean startGlobalSearch = false;

    /**
     * Set true at the start of each searchLocal call. refreshSearchHint does nothing while it is
     * true.
     */
    boolean isGlobalSearching = false;
    private RelativeLayout searchFrame;
    View searchContainer;

    EditText search;
    private ImageView searchDeleteBt;
    private ImageView searchVoice;

    View menuContainer;
    /**
     * Hint layout shown when a non-empty query has no match, and hidden when results exist or the
     * field is empty.
     */
    LinearLayout searchEappHint;

    ListView searchList;
    Animation showMenuAm;
    Animation hideMenuAm;
    Animation fadeInMainAm;
    Animation fadeOutMainAm;
    /**
     * Records whether the enter animation has run, so the enter and exit animations each start at
     * most once per state change.
     */
    boolean isFadeIn = false;
    private static final int ANIMATION_IN_DURATION = 300;
    private static final int ANIMATION_OUT_DURATION = 300;
    private Button searchCancelBt;
    /**
     * Text in the field when voice input started. Voice text is appended to this rather than to
     * the current text, so interim results replace each other instead of stacking.
     */
    private String oldSearch = "";

    /**
     * Loading dialog that onEappShowHidedEvent shows and hides while an app is being added.
     */
    private final LoadingController eappEditFinishStub = new LoadingController();

    /**
     * Created on the first matching result and set to null when the field is emptied, so the next
     * result set builds a new adapter and attaches it to searchList.
     */
    GlobalSearchAdapter globalSearchAdapter;

    /**
     * Holds the pending search task. Each searchLocal call cancels the old task and replaces it,
     * and onDestroy cancels it.
     */
    private DelayedTask timer;

    /**
     * 本次搜索输入文本
     */
    String queryKeyWords;

    /**
     * 本次搜索Map
     */
    SparseArray<HashMap<String, String>> globalSerachMatcher;

    /**
     * Set by any text change. If it is still false in onDestroy, a search-cancel statistic is
     * reported.
     */
    boolean searchDone = false;

    boolean isAuthing;

    /**
     * Handler given to eappEditFinishStub to show and hide the loading dialog. It is separate from
     * the message handler created further down.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.global_search;
    }

    @Override
    public void onResultVoice(CharSequence voiceMessage) {
        // Builds the field text from the text captured at voice start plus the recognised text,
        // e.g. "abc" plus "de" gives "abcde", then moves the cursor to the end.
        final SpannableStringBuilder text = new SpannableStringBuilder(oldSearch).append(voiceMessage);
        search.setText(text);
        search.setSelection(search.length());
    }

    @Override
    public void onExist() {
        // Captures the current text as the new base for later voice results and puts the cursor at
        // its end.
        oldSearch = search.getText().toString();
        search.setSelection(oldSearch.length());
    }

    @Override
    public void onTempVoice(CharSequence voiceMessage) {
        // Each interim result also starts from oldSearch. With base "abc", a first interim "de"
        // shows "abcde" and a later interim "def" shows "abcdef", not "abcdedef".
        final SpannableStringBuilder text = new SpannableStringBuilder(oldSearch).append(voiceMessage);
        search.setText(text);
        search.setSelection(search.length());
    }

    @Override
    public boolean hasVoiceResult() {
        return false;
    }

    @Override
    public boolean onMsgSender(String msg) {
        return false;
    }

    @Override
    public void onVoiceStart() {
        // Records the text before dictation begins so voice results extend it.
        oldSearch = search.getText().toString();
    }

    @Override
    public void dismissBoardListener(boolean bHideAllLayout) {
        // Hides the soft keyboard when the voice board asks to be dismissed. The flag is not used.
        KeyboardUtil.hideKeyboard(search);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnable(false);

        // Registers for bus events, and onDestroy unregisters, so the @Subscribe methods here run
        // only while the activity is alive.
        HiApplication.getInstance().registerBus(this);

        StatEventReportUtil.reportGlobalSearch();
        // Lets search results update the views until finish clears this.
        startGlobalSearch = true;
        isAuthing = false;
    }

    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        UserAccount userAccount = AccountUtil.getInstance().getNowUser();
        // Clears isAuthing when an auth change arrives while the current user is a corporate
        // employee. In other cases the flag is left as it is.
        if (event != null && userAccount != null && userAccount.isCorpEmployee() && isAuthing) {
            isAuthing = false;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initView(final Context context) {

        // These lookups fill the fields that initListener and the animations use, so they must run
        // before either.
        searchFrame = (RelativeLayout) findViewById(R.id.layout_root);
        searchContainer = searchFrame
                .findViewById(R.id.search_container);
        searchList = (ListView) searchFrame.findViewById(R.id.search_list);

        searchEappHint = (LinearLayout) searchFrame.findViewById(R.id.search_eapp_hint);

        TextView bgSearchStaff = (TextView) searchFrame.findViewById(R.id.bg_search_staff);
        // Without a current corp, the background label shows the contact-search text instead of
        // its layout default.
        if (!CorpLogic.getInstance().hasCurrentCorp()) {
            bgSearchStaff.setText(R.string.search_contact_txt);
        }


        final LayoutInflater layoutInflater = getLayoutInflater();
        // The screen's own bar takes the place of the layout's bar, across the width.
        ViewGroup searchBox = (ViewGroup) searchFrame.findViewById(R.id.search_box_placeholder);
        searchBox.removeAllViews();
        // With attachToRoot false, inflate returns the menu view itself, so the field and buttons
        // are found on menuContainer once it is added by hand.
        menuContainer = layoutInflater.inflate(R.layout.global_search_menu,
                searchBox, false);
        searchBox.addView(menuContainer);
        search = (EditText) menuContainer.findViewById(R.id.search_edit);
        searchDeleteBt = (ImageView) menuContainer
                .findViewById(R.id.search_delete);
        searchCancelBt = (Button) menuContainer
                .findViewById(R.id.cancel_bt);
        searchVoice = (ImageView) menuContainer.findViewById(R.id.search_voice);
        // The voice icon starts visible. enableDeleteBt later swaps it with the delete button
        // depending on whether the field has text.
        searchVoice.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onGlobalSearchUiCountChangeEvent(GlobalSearchUiCountChangeEvent event){
        if (null != event){
            // When counts change, hides the no-result hint and redraws the list, but only if the
            // adapter already holds rows.
            cleanResultHint();
        }
    }


    private void cleanResultHint(){
        if (null != globalSearchAdapter && globalSearchAdapter.getCount() > 0) {
            searchEappHint.setVisibility(View.GONE);
            globalSearchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initParam(final Context context) {
        // The animations must be built before startSearchAnimation posts them.
        initSearchAnim();
        startSearchAnimation();
    }

    @Override
    protected Handler initHandler() {
        // Returns the weak handler field. It is created when the instance is constructed, so it
        // exists before any lifecycle step asks for it.
        return handler;
    }

    /**
     * Clears the contact search caches and reruns the search on the current text. handleMessage
     * calls it for message 12397.
     */
    private void doCleanSearch() {
        if (search != null) {
            ContactLogic.getInstance().clearSearchCaches();
            searchLocal(search.getText().toString());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // If a call is in progress, sets the voice panel to listening, as a tap on the field does.
        if (InCallPresenter.getInstance().getCurrentCall() != null
                && ConferenceCall.CallState.isInProgress(InCallPresenter.getInstance().getCurrentCall().getState())) {
            inputStubCallBack.setListening(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void initListener(final Context context) {
        // Back on the root frame starts the animated finish. Returning false lets the key reach
        // other handlers.
        searchFrame.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
        search.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                assert imm != null;
                // Whether the input method is active for the field decides the back behaviour.
                // With it active, back only clears focus; without it, the first back press (repeat
                // count 0) finishes.
                boolean isShown = imm.isActive(v);
                if (!isShown && keyCode == KeyEvent.KEYCODE_BACK && 0 == event.getRepeatCount()) {
                    finish();
                } else if (isShown && keyCode == KeyEvent.KEYCODE_BACK) {
                    search.clearFocus();

                } else if (isShown
                        && (keyCode == KeyEvent.KEYCODE_SEARCH
                        || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Enter or the search key runs the search at once on the current text and
                    // hides the keyboard.
                    final String queryText = search.getText().toString();
                    searchLocal(queryText);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
                // Returns false so the field still handles the key itself.
                return false;
            }
        });
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // 重置分页表
                RoamSearchManager.getInstance().resetGlobalPaging();

                // Marks that the user typed, which suppresses the cancel statistic in onDestroy.
                searchDone = true;
                // Swaps the delete button and the voice icon based on the new length.
                enableDeleteBt();
                final String queryText = s.toString();
                // Non-empty text shows the list and starts a search. Each keystroke replaces the
                // pending search task.
                if (queryText.length() > 0) {
                    if (null != searchList) {
                        searchList.setVisibility(View.VISIBLE);
                    }
                    searchLocal(queryText);
                }
                // Empty text hides the hint and the list and drops the adapter, so the next result
                // builds a fresh adapter in searchEapp instead of updating this one.
                if (queryText.length() == 0) {
                    if (null != searchEappHint) {
                        searchEappHint.setVisibility(View.GONE);
                    }
                    if (searchList != null) {
                        searchList.setVisibility(View.GONE);
                        globalSearchAdapter = null;
                    }
                }
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field sets the voice panel to listening.
                inputStubCallBack.setListening(true);
            }
        });

        searchDeleteBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Setting empty text fires afterTextChanged, which hides the list and drops the
                // adapter. Paging is reset once more after that.
                inputStubCallBack.setResultVisible(false);
                search.setText("");
                RoamSearchManager.getInstance().resetGlobalPaging();
            }
        });
        searchCancelBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        searchVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the voice-input tap, then initialises the voice panel with this activity
                // as both context and callback, shows it, and resets it before use.
                BusinessReport.reportVoiceInput(1, 0, 0);

                inputStubCallBack.init(GlobalSearchEappActivity.this, 0,
                        GlobalSearchEappActivity.this);
                inputStubCallBack.showByType(IVoiceInputStubCallBack.SHOW_TYPE.TYPE_KEYBOARD_RESULT_DISMISS);
                inputStubCallBack.showResultText(getString(R.string.button_search));
                inputStubCallBack.reset();
            }
        });
        searchList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view,
                                             final int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // Hides the keyboard as soon as the user starts dragging the list. Other
                        // scroll states do nothing.
                        closeKeyboard(search);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(final AbsListView view,
                                 final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {

            }
        });

        searchContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, MotionEvent event) {
                // Touching the results area with an empty or whitespace-only query closes the
                // screen and consumes the touch. With a query, the touch passes through.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    String editText = search.getText().toString().trim();
                    if (editText.isEmpty()) {
                        finish();
                        return true;
                    }
                }
                return false;
            }
        });

        searchList
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int position, long l) {
                        // Row clicks go through the shared static handler with the keywords of the
                        // last search.
                        globalSearchItemClick(GlobalSearchEappActivity.this, view, search, queryKeyWords);
                    }
                });
    }

    /**
     * Handles a tapped result row by its view tag: an app row opens the app, and a tail row opens
     * the full result list. It is static and reads only its arguments, so the list listener and
     * the adapter listener can both call it.
     */
    static void globalSearchItemClick(Context context, View view, EditText search, String queryKeyWords) {
        closeKeyboard(search);
        Object tagObject = view.getTag();
        if (tagObject instanceof GlobalSearchAdapter.EappHolder) {
            GlobalSearchAdapter.EappHolder tag = (GlobalSearchAdapter.EappHolder) tagObject;
            int eappId;
            try {
                // An id that is not a number falls back to -1, and the lookup still runs with it.
                // If no entity comes back, nothing more happens for this row.
                eappId = Integer.parseInt(tag.mId);
            } catch (Exception e) {
                LogUtil.e(TAG, "onItemClick:: e->" + e);
                eappId = -1;
            }
            final EappEntity eappEntity = (EappEntity) EappDBUtil.getInstance().get(eappId);
            LogUtil.I(TAG, "EAPPSearch::onItemClick:: eappId->" + eappId);
            LogUtil.I(TAG, "EAPPSearch::onItemClick:: eappEntity->" + eappEntity);
            if (eappEntity != null) {
                // A new app loses its new flag locally first, then the change is saved. The
                // callback body runs whatever succ is.
                if (eappEntity.isNew()) {
                    eappEntity.setNew(false);
                    EappLogic.getInstance().updateNewEapp(eappEntity, new EappLogic.UpdateCallback() {
                        @Override
                        public void onUpdated(boolean succ) {
                            String cateName = EappCategoryDBUtil.getInstance().getNameById(eappEntity.getClassId
                                    ());
                            // The count of new apps outside one fixed category is lowered by one
                            // unless the app is in that category and the corp is official. For
                            // example, an app in any other category lowers the count whatever the
                            // corp.
                            if (!cateName.equals("\u63a8\u8350\u5e94\u7528")
                                    ||
                                    !CorpLogic.getInstance().isOfficialCorp()) {
                                PreferenceUtil.setNewNumExceptSuggested(
                                        PreferenceUtil.getNewNumExceptSuggested() - 1
                                );
                            }
                            EappLogic.getInstance().removeNewMark(eappEntity);
                        }
                    });
                }
                // State 5 launches the app directly. Any other state reports the click and opens
                // the detail screen.
                if (eappEntity.getState() == 5)
                {
                    EappLogic.getInstance().startEapp(context, eappEntity);
                } else {
                    EappReport eappReport = new EappReport(18);
                    LogUtil.I(TAG, "gotoEappDetailActivity:: eappReport->" + eappReport);
                    LogReporter.getInstance().reportLogDirect(eappReport);
                    final Intent intent = new Intent(context, EappDetailActivity.class);
                    // The app is handed to the detail screen through ActiveEappManager rather than
                    // intent extras, so it is set before startActivity.
                    ActiveEappManager.getInstance().setCurrentEapp(eappEntity);
                    context.startActivity(intent);
                }
                // Saves a search record from the row's extra data on either path.
                GlobalSearchLogic.getInstance().saveRecordIfNew(tag.extraData);
            }
        } else if (tagObject instanceof GlobalSearchAdapter.RoamMsgTailHolder) {
            GlobalSearchAdapter.RoamMsgTailHolder tag = (GlobalSearchAdapter.RoamMsgTailHolder) tagObject;
            // The tail row opens the full list only for type "eapp" with non-empty keywords,
            // passing them as "query" and the type as "key_data_type".
            if (tag.loadMoreType != null && !TextUtils.isEmpty(queryKeyWords)
                    && tag.loadMoreType.equals("eapp")) {
                ActivityNavigator.startActivityWithExtras(context, MoreOtherSearchResultActivity.class,
                        "query", queryKeyWords,
                        "key_data_type", tag.loadMoreType);
            }
        }
    }

    @Override
    protected void checkFling(final int direct) {
        // Direction 4 finishes the screen. Other fling directions are ignored.
        if (direct == 4) {
            finish();
        }
    }

    /**
     * Most handled codes only redraw the list if an adapter exists. Code 12396 starts the animated
     * finish and 12397 reruns the search after clearing caches. Unknown codes are ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (globalSearchAdapter != null) {
                    globalSearchAdapter.notifyDataSetChanged();
                }
                break;
            case 1:
                if (globalSearchAdapter != null) {
                    globalSearchAdapter.notifyDataSetChanged();
                }
                break;
            case 17:
                if (globalSearchAdapter != null) {
                    globalSearchAdapter.notifyDataSetChanged();
                }
                break;
            case 12396:
                finish();
                break;
            case 12397:
                doCleanSearch();
                break;
            case 36887:
                if (globalSearchAdapter != null) {
                    globalSearchAdapter.notifyDataSetChanged();
                }
                break;
            case 36889:
                if (null != globalSearchAdapter) {
                    globalSearchAdapter.notifyDataSetChanged();
                }
                break;
            case 36905:
                if (globalSearchAdapter != null) {
                    globalSearchAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no bus event reaches a destroyed activity, then clears caches and
        // cancels any pending search.
        HiApplication.getInstance().unregisterBus(this);
        ContactLogic.getInstance().clearSearchCaches();
        if (timer != null) {
            timer.cancel();
        }

        // A screen closed without any text change counts as a cancelled search.
        if (!searchDone) {
            StatEventReportUtil.reportGlobalSearchCancel();
        }

        super.onDestroy();
    }


    private void initSearchAnim() {
        // Both slides move the menu by this height: showMenuAm goes from -menuHeight to 0 and
        // hideMenuAm from 0 to -menuHeight. Each lasts 300 ms and speeds up as it runs.
        final int menuHeight = getResources().getDimensionPixelSize(R.dimen.h_26);
        showMenuAm = new TranslateAnimation(Animation.ABSOLUTE,
                0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -menuHeight, Animation.ABSOLUTE,
                0);
        hideMenuAm = new TranslateAnimation(Animation.ABSOLUTE,
                0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                -menuHeight);
        final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
        hideMenuAm.setDuration(ANIMATION_OUT_DURATION);
        hideMenuAm.setInterpolator(accelerateInterpolator);
        // With fillAfter, the end position is kept, so after hideMenuAm the menu stays off-screen
        // until the activity is gone.
        hideMenuAm.setFillAfter(true);
        showMenuAm.setDuration(ANIMATION_IN_DURATION);
        showMenuAm.setInterpolator(accelerateInterpolator);
        showMenuAm.setFillAfter(true);

        // The results area fades from 1 to 0 on exit and from 0 to 1 on entry, also over 300 ms
        // with fillAfter. Their listeners do nothing.
        fadeOutMainAm = new AlphaAnimation(1, 0);
        fadeOutMainAm.setDuration(ANIMATION_OUT_DURATION);
        fadeOutMainAm.setFillAfter(true);
        fadeOutMainAm.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {

            }
        });
        fadeInMainAm = new AlphaAnimation(0, 1);
        fadeInMainAm.setDuration(ANIMATION_IN_DURATION);
        fadeInMainAm.setFillAfter(true);
        fadeInMainAm.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {

            }
        });
    }

    private void startSearchAnimation() {
        // Posting waits until the frame is attached and laid out before animating. isFadeIn keeps
        // the enter animation from running twice.
        searchFrame.post(new Runnable() {

            @Override
            public void run() {
                if (!isFadeIn) {
                    menuContainer.startAnimation(showMenuAm);
                    searchContainer.startAnimation(fadeInMainAm);
                    isFadeIn = true;
                }
            }
        });
        // The keyboard is requested after ANIMATION_IN_DURATION (300 ms), when the enter animation
        // has finished.
        searchFrame.postDelayed(new Runnable() {

            @Override
            public void run() {
                search.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                assert imm != null;
                // toggleSoftInput switches the keyboard's state, so it shows the keyboard if it is
                // hidden.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, ANIMATION_IN_DURATION);
    }

    /**
     * Created with the instance, so initHandler can return it at any lifecycle stage.
     */
    private final WeakActivityHandler handler = new GlobalSearchEappActivity.WeakActivityHandler(this);


    /**
     * Animates out instead of closing at once. Back keys, the cancel button, an empty-area touch,
     * a fling and message 12396 lead here. It stops results from touching the views, hides the
     * keyboard, plays the exit animations if the enter ones ran, and ends the activity 300 ms
     * later.
     */
    @Override
    public void finish() {

        startGlobalSearch = false;
        closeKeyboard(search);
        searchFrame.post(new Runnable() {

            @Override
            public void run() {
                if (isFadeIn) {
                    // If isFadeIn is false, the exit animations are skipped, but the delayed close
                    // below still runs.
                    menuContainer.startAnimation(hideMenuAm);
                    searchContainer.startAnimation(fadeOutMainAm);
                    isFadeIn = false;
                }
            }
        });
        searchFrame.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Calls the base cleanFinish, because calling finish here would come back into
                // this override.
                GlobalSearchEappActivity.super.cleanFinish();
            }
        }, ANIMATION_OUT_DURATION);
    }

    /**
     * The delete button shows when the field has text and the voice icon shows when it is empty.
     * After each call exactly one of the two is visible.
     */
    void enableDeleteBt() {
        if (search.length() > 0) {
            searchDeleteBt.setVisibility(View.VISIBLE);
            searchVoice.setVisibility(View.GONE);
        } else {
            searchDeleteBt.setVisibility(View.GONE);
            searchVoice.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Clears old results from the adapter at once, then replaces any pending search with a new
     * DelayedTask that runs searchEapp with an empty type filter.
     */
    void searchLocal(final String keywords) {

        if (null != globalSearchAdapter) {
            globalSearchAdapter.clearResults();
        }
        isGlobalSearching = true;
        if (timer != null)
            timer.cancel();
        timer = new DelayedTask(new Runnable() {

            @Override
            public void run() {
                LogUtil.d(TAG, "search local keywords:" + keywords);

                // The filter starts empty, so filterMap finds no "type_eapp" list and removes
                // nothing for searches started here.
                HashMap<String, List<String>> typeFilter = new HashMap<String, List<String>>();

                searchEapp(typeFilter, keywords);
            }

        });
    }


    /**
     * queryKeyWords is set before the search runs, so row clicks use these keywords even while
     * results are pending. The callbacks switch to the main thread before touching views.
     */
    void searchEapp(@NonNull final HashMap<String, List<String>> typeFilter, final String keywords) {
        LogUtil.I(TAG, "EAPPSearch::searchEapp:: searchkeywords->" + keywords);
        queryKeyWords = keywords;
        EappLogic.getInstance().searchLocal(keywords, new EappLogic.SearchCallback() {
            @Override
            public void onSearchResult(final String queryStr, final SparseArray<HashMap<String, String>> map, int
                    count) {
                LogUtil.I(TAG, "EAPPSearch::returnRearchResults:: find matched result");
                HiApplication.getInstance().runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        // Results arriving after finish has begun are ignored.
                        if (startGlobalSearch) {
                            filterMap(map, typeFilter);
                            globalSerachMatcher = map;

                            // Any match hides the hint and reports a successful search. With no
                            // match, the hint shows when the returned query is non-empty, whether
                            // or not it contains CJK characters.
                            if (globalSerachMatcher != null &&
                                    globalSerachMatcher.size() > 0) {
                                searchEappHint.setVisibility(View.GONE);
                                EappReport eappReport = new EappReport(9, keywords);
                                LogUtil.I(TAG, "appCenterSearch EAPP_SEARCH_SUCCESS :: eappReport->" + eappReport);
                                LogReporter.getInstance().reportLogDirect(eappReport);
                            } else {
                                boolean isCJK = CommonUtils.containsCjk(queryStr);
                                int length = queryStr.length();
                                if ((isCJK && length > 0) || (!isCJK && length > 0)) {
                                    searchEappHint.setVisibility(View.VISIBLE);
                                } else {
                                    searchEappHint.setVisibility(View.GONE);
                                }
                            }
                            // Rows change only when the query EappLogic reports equals, ignoring
                            // case, the keywords this call sent. The hint logic above runs either
                            // way.
                            if (keywords.equalsIgnoreCase(queryStr)) {
                                // The first result set creates the adapter and its action listener
                                // and attaches it to the list. Later sets only update its data.
                                if (globalSearchAdapter == null) {
                                    globalSearchAdapter = new GlobalSearchAdapter(GlobalSearchEappActivity.this,
                                            globalSerachMatcher);
                                    globalSearchAdapter.setActionListener(new GlobalSearchAdapter.EappActionListener() {
                                        @Override
                                        public void onItemClick(View itemView, int position) {
                                            // Each row tap is reported with its position before
                                            // the shared click handler runs.
                                            EappReport eappReport = new EappReport(11, position, true);
                                            LogUtil.I(TAG, "appCenterSearch EAPP_SEARCH_RESULT_CLICK:: eappReport->" +
                                                    eappReport);
                                            LogReporter.getInstance().reportLogDirect(eappReport);

                                            globalSearchItemClick(GlobalSearchEappActivity.this, itemView, search,
                                                    queryKeyWords);
                                        }

                                        @Override
                                        public void onAddClick(View itemView, int position) {
                                            // Adding needs a network connection. Without one, only
                                            // a toast is shown.
                                            if (!NetworkUtil.isConnected()) {
                                                CommonUtils.showToast(R.string.chat_net_fail);
                                            } else {
                                                EappReport eappReport = new EappReport(11, position, true);
                                                LogUtil.I(TAG, "appCenterSearch EAPP_SEARCH_RESULT_CLICK:: eappReport->" +
                                                        eappReport);
                                                LogReporter.getInstance().reportLogDirect(eappReport);

                                                GlobalSearchAdapter.EappHolder holder = (GlobalSearchAdapter.EappHolder) itemView
                                                        .getTag();
                                                // Here the holder's id goes to the lookup as it is
                                                // held, without the integer parsing done in
                                                // globalSearchItemClick.
                                                final EappEntity eappEntity = (EappEntity) EappDBUtil.getInstance().get(holder.mId);

                                                // Posting a show event makes onEappShowHidedEvent
                                                // display the loading dialog while the edit runs.
                                                EappShowHidedEvent globalEappShowEvent = new EappShowHidedEvent();
                                                globalEappShowEvent.setShow(true);
                                                HiApplication.getInstance().postBusEvent(globalEappShowEvent);

                                                EappLogic.getInstance().reportAndSetCommon(eappEntity, new EappLogic
                                                        .EditCallback() {
                                                    @Override
                                                    public void onEditSuccess() {
                                                        // 发送消失loading框事件
                                                        EappShowHidedEvent globalEappShowEvent = new EappShowHidedEvent();
                                                        // The hide event carries the success flag and the
                                                        // agent id along with the hide request.
                                                        globalEappShowEvent.setShow(false);
                                                        globalEappShowEvent.setSuccess(true);
                                                        globalEappShowEvent.setAgentId(eappEntity.getAgentId());
                                                        HiApplication.getInstance().postBusEvent(globalEappShowEvent);

                                                        // Marks the entity common locally with type 1, then
                                                        // posts the list redraw and the added toast to the
                                                        // main thread.
                                                        eappEntity.setCommonType(1);
                                                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (globalSearchAdapter != null) {
                                                                    globalSearchAdapter.notifyDataSetChanged();
                                                                }
                                                                CommonUtils.showToast(R.string.eapp_added);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onEditFailed(boolean isAddEapp) {
                                                        // On failure the loading dialog is hidden without a
                                                        // success flag, and apps are reloaded when isAddEapp
                                                        // is set.
                                                        CommonUtils.showToast(R.string.cface_add_loading_fail);
                                                        // 发送消失loading框事件
                                                        EappShowHidedEvent globalEappShowEvent = new EappShowHidedEvent();
                                                        globalEappShowEvent.setShow(false);
                                                        HiApplication.getInstance().postBusEvent(globalEappShowEvent);

                                                        if (isAddEapp) {
                                                            EappLogic.getInstance().reloadEapps();
                                                        }
                                                    }
                                                }, 6);
                                            }
                                        }
                                    });
                                    searchList.setAdapter(globalSearchAdapter);
                                } else {
                                    globalSearchAdapter.updateResults(globalSerachMatcher);
                                }

                                refreshSearchHint();

                            }
                        }
                    }
                });

            }


            @Override
            public void onSearchEmpty(String reason) {
                // With no match, reports a failed search, then empties any existing adapter and
                // shows the hint on the main thread.
                LogUtil.I(TAG, "EAPPSearch::noResult:: find no matched result");
                EappReport eappReport = new EappReport(10, keywords);
                LogUtil.I(TAG, "appCenterSearch EAPP_SEARCH_FAILED :: eappReport->" + eappReport);
                LogReporter.getInstance().reportLogDirect(eappReport);

                HiApplication.getInstance().runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        if (globalSearchAdapter != null) {
                            globalSearchAdapter.updateResults(new SparseArray<HashMap<String, String>>());
                        }
                        searchEappHint.setVisibility(View.VISIBLE);
                    }
                });
            }
        },-1);
    }

    /**
     * 将不需要类型的全文检索结果移除
     *
     */
    void filterMap(SparseArray<HashMap<String, String>> map, HashMap<String, List<String>> typeFilter) {

        // Removes at most one entry: the first whose "id" is in the "type_eapp" list. Without that
        // list the map is left untouched.
        List<String> ids = typeFilter.get("type_eapp");

        if (ids != null) {
            int indexToRemove = -1;
            for (int i = 0; i < map.size(); i++) {
                HashMap<String, String> item = map.valueAt(i);
                if (ids.contains(GlobalSearchLogic.getValueOrEmpty(item, "id"))) {
                    indexToRemove = i;
                    break;
                }
            }
            if (indexToRemove != -1) {
                map.removeAt(indexToRemove);
                // If the removal leaves exactly one entry, the map is emptied. For example, 3
                // entries with one match leave 2, while 2 entries with one match leave none.
                if (map.size() == 1) {
                    map.clear();
                }
            }
        }
    }

    /**
     * Sets the hint only when no search is marked running. With a current corp, empty text hides
     * it, one character shows it when there is no adapter or no result, and longer text hides it.
     * Without a corp, non-empty text shows it unless the adapter has results.
     */
    void refreshSearchHint() {
        if (!isGlobalSearching) {
            if (CorpLogic.getInstance().hasCurrentCorp()) {
                String text = search.getEditableText().toString();
                if (text.length() == 0) {
                    searchEappHint.setVisibility(View.GONE);
                } else if (text.length() == 1) {
                    if (null == globalSearchAdapter) {
                        searchEappHint.setVisibility(View.VISIBLE);
                    } else {
                        if (globalSearchAdapter.isResultEmpty()) {
                            searchEappHint.setVisibility(View.VISIBLE);
                        } else {
                            searchEappHint.setVisibility(View.GONE);
                        }
                    }
                } else {
                    searchEappHint.setVisibility(View.GONE);
                }

            } else {
                if (null != search) {
                    if (search.getEditableText().toString().length() == 0) {
                        searchEappHint.setVisibility(View.GONE);
                    } else if (globalSearchAdapter == null) {
                        searchEappHint.setVisibility(View.VISIBLE);
                    } else if (globalSearchAdapter.isResultEmpty()) {
                        searchEappHint.setVisibility(View.VISIBLE);
                    } else {
                        searchEappHint.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Hides the soft keyboard for v's window when v has a window token, is focusable and an input
     * method is active. Otherwise, including for null, it does nothing.
     */
    static void closeKeyboard(final View v) {
        if (v != null) {
            final InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            final IBinder iBinder = v.getWindowToken();
            if (imm != null && iBinder != null) {
                if (v.isFocusable()) {
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(iBinder, 0);
                    }
                }
            }
        }
    }

    /**
     * Show events display the loading dialog and all others hide it. This covers the events posted
     * by the add button above.
     */
    @Subscribe
    public void onEappShowHidedEvent(final EappShowHidedEvent eappShowHidedEvent) {
        LogUtil.I(TAG, "onEappShowHidedEvent:: event->" + eappShowHidedEvent);
        if (eappShowHidedEvent.isShow()) {
            eappEditFinishStub.show(GlobalSearchEappActivity.this, mHandler, R.string.loading);
        } else {
            eappEditFinishStub.hide(GlobalSearchEappActivity.this, mHandler);
        }
    }

}
