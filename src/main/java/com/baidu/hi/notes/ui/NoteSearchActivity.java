/*
 * Runs a full-screen note search page: text typed or dictated into the search box goes to
 * NoteSearchLogic when the keyboard's search action fires, and results come back as
 * NoteSearchResultOttoEvent posts on the event bus, which this activity joins in onCreate and
 * leaves in onDestroy. Each non-empty batch is handed to SearchResultTask, which merges it into
 * the shared noteDetailsEntitys map keyed by note id and gives the merged list to the adapter.
 * Empty batches record per-source status codes, and these decide which tip replaces the loading
 * spinner. Scrolling to the end asks for more results, and tapping a result either opens the note
 * or sends it to a chat, depending on the launch mode.
 */
package com.baidu.hi.notes.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.chat.viewstub.IVoiceInputStubCallBack;
import com.baidu.hi.common.chat.viewstub.VoiceInputStubView;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.notes.adapter.NoteListAdapter;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NoteRenderData;
import com.baidu.hi.notes.logic.NoteSearchLogic;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.notes.otto.DeleteNotesOtto;
import com.baidu.hi.notes.otto.NoteSearchResultOttoEvent;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voiceinput.VoiceInputCallback;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements VoiceInputCallback so dictated text lands in searchInput. It is both the bus
 * subscriber for search events and the owner of the result state that SearchResultTask writes
 * into.
 */
public class NoteSearchActivity extends BaseActivity implements VoiceInputCallback {
    private static final String TAG = "NoteSearchActivity";
    private static final int ANIMATION_IN_DURATION = 300;
    private static final int ANIMATION_OUT_DURATION = 300;
    /**
     * Status values for showTips: HIDE hides the tip area, LOADING shows the spinner with a
     * searching message, and the other three show a message without the spinner.
     */
    private static final int TIPS_STARUS_HIDE = 0;
    private static final int TIPS_STARUS_LOADING = 1;
    private static final int TIPS_STARUS_NO_RESULT = 2;
    private static final int TIPS_STARUS_FAIL = 3;
    private static final int TIPS_STARUS_NO_NETWORK = 4;
    private RelativeLayout bgContainner;
    private TextView searchTips;
    private ProgressBar progressBar;
    private RelativeLayout searchFrame;
    private Button searchCancelBt;
    private ImageView searchDeleteBt;
    EditText searchInput;
    View menuContainer;
    View searchContainer;
    ListView noteList;
    private ImageView searchVoice;
    Animation showMenuAm;
    Animation hideMenuAm;
    Animation fadeOutMainAm;
    Animation fadeInMainAm;
    /**
     * Position of the last visible row, refreshed on every scroll callback and compared with the
     * adapter count when scrolling stops.
     */
    int lastVisibleItem;

    /**
     * Code of the first empty local batch for the current search, or -1 until one arrives;
     * startSearch resets it to -1. Before any search it holds the int default of 0.
     */
    private int localOpCode;
    /**
     * Same as localOpCode, for the network source: the first empty network batch's code is kept
     * until startSearch resets it to -1.
     */
    private int networkOpCode;

    /**
     * Target chat for mode 2, read from the launch intent with a default of 0.
     */
    long mChatId;

    int mChatType;

    /**
     * Current box text, copied on every edit; search events and SearchResultTask results for any
     * other text are dropped by comparing against it.
     */
    String searchWords;

    /**
     * Launch mode from the intent, default 1: mode 1 opens a tapped note in the viewer, mode 2
     * sends it to the chat given by mChatType and mChatId, and any other value makes a tap only
     * set the listening flag.
     */
    int mMode;

    /**
     * True while the slid-in and faded-in state is applied; it guards both startSearchAnimation
     * and finish so each transition starts its animations at most once.
     */
    boolean isFadeIn = false;

    @SuppressLint("UseSparseArrays")
    final SparseArray<NoteRenderData> noteDetailsEntitys = new SparseArray<>();
    NoteListAdapter mSearchResultAdapter;
    final IVoiceInputStubCallBack inputStubCallBack = new VoiceInputStubView();
    /**
     * Box text captured when dictation starts or the voice panel exits; the voice callbacks append
     * recognised text to this prefix.
     */
    private String oldSearch = "";


    @Override
    public void onResultVoice(CharSequence charSequence) {
        // The text is rebuilt from the saved prefix on each call, so a result replaces the
        // previous partial one instead of piling up; e.g. prefix "budget " with partial "rev" and
        // then final "review" gives "budget rev" and then "budget review".
        searchInput.setText(new SpannableStringBuilder(oldSearch).append(charSequence));
        searchInput.setSelection(searchInput.length());
    }

    @Override
    public void onExist() {
        // Saves what the box holds now so the next dictation appends after it, with the cursor
        // moved to the end.
        oldSearch = searchInput.getText().toString();
        searchInput.setSelection(oldSearch.length());
    }

    @Override
    public void onTempVoice(CharSequence charSequence) {
        searchInput.setText(new SpannableStringBuilder(oldSearch).append(charSequence));
        searchInput.setSelection(searchInput.length());
    }

    @Override
    public void onVoiceStart() {
        oldSearch = searchInput.getText().toString();
    }

    @Override
    public boolean onMsgSender(String msg) {
        // Dictated text is never sent as a message here; it only fills the search box through the
        // callbacks above.
        return false;
    }

    @Override
    public boolean hasVoiceResult() {
        return false;
    }

    @Override
    public void dismissBoardListener(boolean b) {
        KeyboardUtil.hideKeyboard(searchInput);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notes_search;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 设置自定义沉浸式通知栏背景
            setCustomizeNaviBar(R.id.search_box_placeholder);
        }
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        // Extras are read only when an intent is present; otherwise mode, chat type and chat id
        // keep their field default of 0, which matches neither branch of the item click handler.
        Intent intent = getIntent();
        if (intent != null) {
            mMode = intent.getIntExtra("mode", 1);
            mChatType = intent.getIntExtra("chatType", 0);
            mChatId = intent.getLongExtra("chatId", 0);
        }
        // Registration has to be in place before a search starts so that result and delete events
        // reach the @Subscribe methods; onDestroy undoes it.
        HiApplication.getInstance().registerBus(this);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void initView(Context context) {
        searchFrame = findViewById(R.id.layout_root);
        searchContainer = searchFrame.findViewById(R.id.search_container);
        noteList = searchFrame.findViewById(R.id.search_list);
        menuContainer = findViewById(R.id.search_box_placeholder);
        searchInput = menuContainer.findViewById(R.id.search_edit);
        searchDeleteBt = menuContainer.findViewById(R.id.search_delete);
        searchCancelBt = menuContainer.findViewById(R.id.cancel_bt);
        searchVoice = menuContainer.findViewById(R.id.search_voice);
        searchVoice.setVisibility(View.INVISIBLE);
        bgContainner = searchFrame.findViewById(R.id.bg_containner);
        progressBar = searchFrame.findViewById(R.id.progressBar);
        searchTips = searchFrame.findViewById(R.id.bg_search);
    }

    @Override
    protected void initParam(Context context) {
        // Load-more trigger; see getScrollToBottomListener for the exact end-of-list condition.
        noteList.setOnScrollListener(getScrollToBottomListener());
        mSearchResultAdapter = new NoteListAdapter(this);
        noteList.setAdapter(mSearchResultAdapter);
        mSearchResultAdapter.registerDataSetObserver(getAdapterDataChange());
        initSearchAnim();
        // Starts the entry animation and the delayed keyboard toggle once the views exist.
        startSearchAnimation();
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a call is in progress the voice stub is marked as listening, the same flag that
        // tapping the box or a result sets.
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
    protected void initListener(Context context) {
        searchFrame.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Back on the root frame closes the page through the animated finish; returning
                // false still lets the event go on to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // When the keyboard is not active for the box, only the first back press (repeat
                // count 0) leaves the page; when it is active, back just drops focus, and search
                // or enter hides the keyboard. False is returned in every case, so default key
                // handling still runs.
                boolean isImmActive = imm != null && imm.isActive(v);
                if (!isImmActive && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    finish();
                } else if (isImmActive && keyCode == KeyEvent.KEYCODE_BACK) {
                    searchInput.clearFocus();
                } else if (isImmActive && (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode
                        == KeyEvent.KEYCODE_ENTER)) {
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit invalidates the shown results: the list is hidden and both the adapter
                // and the id map are emptied. The search itself starts only from the keyboard
                // search action, not from typing.
                enableDeleteBt();
                searchWords = editable.toString();
                if (noteList != null) {
                    noteList.setVisibility(View.INVISIBLE);
                    mSearchResultAdapter.clear();
                    noteDetailsEntitys.clear();
                    showTips(TIPS_STARUS_HIDE);
                }
            }
        });
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputStubCallBack.setListening(true);
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the IME search action starts a search; other actions return false and keep
                // their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    handled = true;
                }
                return handled;
            }
        });
        searchDeleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputStubCallBack.setResultVisible(false);
                // Clearing the text fires afterTextChanged, which also hides this delete button
                // and wipes the results.
                searchInput.setText("");
            }
        });
        searchCancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The voice panel is set up on every tap, with this activity serving both as its
                // host and as the VoiceInputCallback that receives the text.
                inputStubCallBack.init(NoteSearchActivity.this, 0, NoteSearchActivity.this);
                inputStubCallBack.showByType(IVoiceInputStubCallBack.SHOW_TYPE.TYPE_KEYBOARD_RESULT_DISMISS);
                inputStubCallBack.showResultText(getString(R.string.button_search));
                // 按钮复位
                inputStubCallBack.reset();
            }
        });
        noteList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Dragging the list with a finger hides the soft keyboard so it no longer covers
                // the results.
                switch (i) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        closeKeyboard(searchInput);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        searchContainer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch on the result area while the box is empty or only whitespace closes the
                // page; once there is text the touch is not consumed and reaches the list.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && searchInput.getText().toString().trim()
                        .isEmpty()) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        noteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                inputStubCallBack.setListening(true);
                // The adapter holds NoteRenderData built by SearchResultTask; its wrapped
                // NoteDetailsEntity is what the viewer or the send path receives.
                NoteRenderData noteRenderData = (NoteRenderData) mSearchResultAdapter.getItem(position);
                NoteDetailsEntity noteDetailsEntity = noteRenderData.getNoteDetails();
                noteDetailsEntity.setId(noteDetailsEntity.getId());
                // Mode 1 registers the note as the current one before opening the viewer; mode 2
                // hands it to NotesListActivity.sendNote with the chat from the launch intent.
                if (mMode == 1) {
                    NotesLogic.getInstance().setCurrentNote(noteDetailsEntity);
                    NotesLogic.getInstance().openNoteViewer(NoteSearchActivity.this, noteDetailsEntity);
                }
                else if (mMode == 2) {
                    NotesListActivity.sendNote(NoteSearchActivity.this,
                            noteDetailsEntity, mChatType, mChatId);
                }
            }
        });
    }

    @Override
    protected void checkFling(int nowAPI) {
        // 点击下滑键，退出笔记搜索页面
        if (nowAPI == KeyEvent.KEYCODE_BACK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops bus delivery to this destroyed activity, and stopSearch ends any
        // search still running in NoteSearchLogic.
        HiApplication.getInstance().unregisterBus(this);
        NoteSearchLogic.getInstance().stopSearch();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    private void initSearchAnim() {
        // The offset is the travel of both menu animations: showMenuAm slides the box down from
        // offset pixels above its place, and hideMenuAm moves it back up. fillAfter keeps the end
        // state once the 300 ms run is over, so the hidden menu stays up until the activity
        // closes.
        int offset = getResources().getDimensionPixelSize(R.dimen.h_26);
        showMenuAm = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                -offset, Animation.ABSOLUTE, 0);
        hideMenuAm = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -offset);
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        hideMenuAm.setDuration(ANIMATION_OUT_DURATION);
        hideMenuAm.setInterpolator(interpolator);
        hideMenuAm.setFillAfter(true);
        showMenuAm.setDuration(ANIMATION_IN_DURATION);
        showMenuAm.setInterpolator(interpolator);
        showMenuAm.setFillAfter(true);
        // The result area fades between fully opaque and transparent over the same 300 ms as the
        // menu slide, so the two move in step.
        fadeOutMainAm = new AlphaAnimation(1.0f, 0f);
        fadeOutMainAm.setDuration(ANIMATION_OUT_DURATION);
        fadeOutMainAm.setFillAfter(true);
        fadeOutMainAm.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        fadeInMainAm = new AlphaAnimation(0f, 1.0f);
        fadeInMainAm.setDuration(ANIMATION_IN_DURATION);
        fadeInMainAm.setFillAfter(true);
        fadeInMainAm.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    private AbsListView.OnScrollListener getScrollToBottomListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (noteList.getAdapter() != null) {
                    //当滚动到最后被完整显示的item时触发加载
                    if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && ((lastVisibleItem + 1)
                            == noteList.getAdapter().getCount()) ) {
                        onLoadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                lastVisibleItem = absListView.getLastVisiblePosition();
            }
        };
    }

    void onLoadMore() {
        // hasMoreResults is checked on the UI thread so the "latest" toast shows at once, and
        // checked again inside the pooled task because the state may change before the task runs;
        // resumeSearch is called off the UI thread only if it still holds.
        if (NoteSearchLogic.getInstance().hasMoreResults()) {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    if (!NoteSearchLogic.getInstance().hasMoreResults()) {
                        CommonUtils.showToast(R.string.pull_latest);
                        return;
                    }
                    NoteSearchLogic.getInstance().resumeSearch(NoteSearchActivity.this);
                }
            });
        } else {
            CommonUtils.showToast(R.string.pull_latest);
        }
    }


    private void startSearchAnimation() {
        // Posting defers the entry animation until the frame is laid out; the keyboard is toggled
        // only after ANIMATION_IN_DURATION, once the box has slid into place.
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
        searchFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }, ANIMATION_IN_DURATION);
    }

    @Override
    public void finish() {
        // Every exit path (back keys, cancel, empty-area taps) goes through this override: the
        // keyboard is closed, the slide-out and fade-out start on the next frame, and the real
        // close through cleanFinish is posted after ANIMATION_OUT_DURATION so the animation can
        // play.
        closeKeyboard(searchInput);
        searchFrame.post(new Runnable() {
            @Override
            public void run() {
                if (isFadeIn) {
                    menuContainer.startAnimation(hideMenuAm);
                    searchContainer.startAnimation(fadeOutMainAm);
                    isFadeIn = false;
                }
            }
        });
        searchFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                NoteSearchActivity.super.cleanFinish();
            }
        }, ANIMATION_OUT_DURATION);
    }

    /**
     * The clear button is shown only while the box holds at least one character.
     */
    void enableDeleteBt() {
        if (searchInput.length() > 0) {
            searchDeleteBt.setVisibility(View.VISIBLE);
        } else {
            searchDeleteBt.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onNoteSearchResultOttoEvent(NoteSearchResultOttoEvent event) {
        LogUtil.d(TAG, "onNoteSearchResultOttoEvent:localOpCode " + localOpCode
                + " networkOpCode " + networkOpCode);
        // Events for words other than the current box text belong to an earlier query and are
        // ignored.
        if (event == null || !event.getKeyWords().equals(searchWords)) {
            return;
        }
        if (event.getmNoteSearchResultEntitys() == null || event.getmNoteSearchResultEntitys().isEmpty()) {
            // 本地无搜索结果的情况
            if (event.getSearchWay() == 1) {
                // An empty batch only records its source's code, and only the first such code per
                // search counts, because the field is set only while it is -1.
                if (localOpCode == -1) {
                    localOpCode = event.getCode();
                }
                // A tip replaces the spinner only when the local source reported code 0 and
                // nothing has been merged. The tip then follows the network code: 0 no result, 2
                // no network, 3 failure; any other value, including -1 before the network answers,
                // leaves the spinner. Example: local empty with 0 and no network answer yet
                // changes nothing.
                if (localOpCode == 0 && noteDetailsEntitys.size() == 0) {
                    switch (networkOpCode) {
                        case 0:
                            showTips(TIPS_STARUS_NO_RESULT);
                            break;
                        case 2:
                            showTips(TIPS_STARUS_NO_NETWORK);
                            break;
                        case 3:
                            showTips(TIPS_STARUS_FAIL);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                if (networkOpCode == -1) {
                    networkOpCode = event.getCode();
                }
                // Same decision as the local branch, so the tip appears on whichever empty event
                // makes both codes known; e.g. network empty with 3 first leaves localOpCode at -1
                // and shows nothing, then a local empty with 0 shows the failure tip.
                if (localOpCode == 0 && noteDetailsEntitys.size() == 0) {
                    switch (networkOpCode) {
                        case 0:
                            showTips(TIPS_STARUS_NO_RESULT);
                            break;
                        case 2:
                            showTips(TIPS_STARUS_NO_NETWORK);
                            break;
                        case 3:
                            showTips(TIPS_STARUS_FAIL);
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        } else {
            // 显示搜索结果
            showTips(TIPS_STARUS_HIDE);
            // Non-empty results are merged and shown in onPostExecute, on the UI thread.
            SearchResultTask searchResultTask = new SearchResultTask(this);
            //noinspection unchecked
            searchResultTask.execute(new List[]{event.getmNoteSearchResultEntitys()});
        }
    }

    @Subscribe
    public void onDeleteNotes(DeleteNotesOtto otto) {
        if (otto != null) {
            // Drops a deleted note from both the id map and the adapter, so it neither shows now
            // nor comes back when the next batch is merged from the map.
            noteDetailsEntitys.remove(otto.getId());
            mSearchResultAdapter.removeById(otto.getId());
        }
    }

    private DataSetObserver getAdapterDataChange() {
        return new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        };
    }


    /**
     * Hides the keyboard only when the view is attached to a window (non-null token), focusable
     * and the input method is active; otherwise it does nothing.
     */
    static void closeKeyboard(View view) {
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder token = view.getWindowToken();
            if (null != imm && null != token && view.isFocusable() && imm.isActive()) {
                imm.hideSoftInputFromWindow(token, 0);
            }
        }
    }

    /**
     * Drives the tip area under the search box; every visible state sets both the spinner and the
     * text, while HIDE only hides the container and leaves its contents as they were.
     */
    void showTips(int status) {
        switch (status) {
            case TIPS_STARUS_HIDE:
                bgContainner.setVisibility(View.INVISIBLE);
                break;
            case TIPS_STARUS_LOADING:
                bgContainner.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                searchTips.setText(R.string.note_search_tip_searching);
                break;
            case TIPS_STARUS_NO_RESULT:
                bgContainner.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                searchTips.setText(R.string.note_search_tip_no_result);
                break;
            case TIPS_STARUS_FAIL:
                bgContainner.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The failure tip is two strings joined, with only the second part clickable: the
                // span runs from the end of the first string to the end of the whole text and
                // reruns startSearch. LinkMovementMethod is needed for the ClickableSpan to
                // receive taps, and updateDrawState recolours the link and removes the underline.
                String startHint = getString(R.string.note_search_tip_fail_try1);
                String frontHint = getString(R.string.note_search_tip_fail_try2);
                Spannable spanHint = new SpannableString(startHint + frontHint);
                spanHint.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(getResources().getColor(R.color.c_1));
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(@NonNull View view) {
                        startSearch();
                    }
                }, startHint.length(), startHint.length() + frontHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                searchTips.setText(spanHint);
                searchTips.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case TIPS_STARUS_NO_NETWORK:
                bgContainner.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                searchTips.setText(R.string.note_search_tip_no_network);
                break;
            default:
                break;
        }
    }

    void startSearch() {
        // Empty text starts nothing. Otherwise the spinner shows, both source codes return to -1
        // so the next empty events are recorded afresh, and old results are cleared before the
        // query is sent, so merging starts from an empty map.
        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
            showTips(TIPS_STARUS_LOADING);
            localOpCode = -1;
            networkOpCode = -1;
            mSearchResultAdapter.clear();
            noteDetailsEntitys.clear();
            NoteSearchLogic.getInstance().search(this, searchInput.getText().toString());
        }
    }

    /**
     * Uses the raw AsyncTask only to get onto the UI thread: doInBackground returns its argument
     * array unchanged, and all merging happens in onPostExecute, on the main thread, where the
     * activity's map and adapter are touched. The activity is held weakly, and keyWords is the
     * search text when the task is created.
     */
    private static class SearchResultTask extends AsyncTask {
        private final WeakReference<NoteSearchActivity> activityRef;
        private final String keyWords;
        /**
         * Set when mergeResults adds at least one note not already in the map; a batch of only
         * known ids leaves the adapter untouched.
         */
        private boolean hasNewResult = false;

        SearchResultTask(NoteSearchActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.keyWords = activity.searchWords;
        }

        @SafeVarargs
        protected final List<NoteRenderData> mergeResults(List<NoteRenderData>... result) {
            // Exactly one list is expected. Anything else, a closed activity or changed text, yields null.
            if (result.length != 1 || result[0] == null) {
                return null;
            }
            LogUtil.d(TAG, String.valueOf(result[0].size()));
            NoteSearchActivity activity = activityRef.get();
            if (activity == null || !TextUtils.equals(keyWords, activity.searchWords)) {
                return null;
            }
            // Null entries and ids already present are skipped, so the first NoteRenderData seen
            // for an id is the one kept. E.g. map {5} and batch [5, 8] add only 8 and set
            // hasNewResult.
            for (NoteRenderData noteDetail : result[0]) {
                if (noteDetail != null && activity.noteDetailsEntitys.get(noteDetail.getNoteDetails().getId()) == null) {
                    activity.noteDetailsEntitys.put(noteDetail.getNoteDetails().getId(), noteDetail);
                    hasNewResult = true;
                }
            }
            // The whole map, not just this batch, is returned; SparseArray keeps its keys sorted,
            // so valueAt yields the notes in ascending id order whatever order the batches arrived
            // in.
            int length = activity.noteDetailsEntitys.size();
            List<NoteRenderData> noteDetailsEntityList = new ArrayList<NoteRenderData>(length);
            for (int i = 0; i < length; ++i) {
                noteDetailsEntityList.add(activity.noteDetailsEntitys.valueAt(i));
            }
            return noteDetailsEntityList;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return objects;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because onNoteSearchResultOttoEvent passes a List array holding one
            // list, and doInBackground returns that array unchanged.
            showResult(mergeResults((List<NoteRenderData>[]) result));
        }

        protected void showResult(List<NoteRenderData> result) {
            super.onPostExecute(result);
            LogUtil.d(TAG, "hasNewResult:" + hasNewResult + "result size:" + (result == null ? 0 : result.size()));
            NoteSearchActivity activity = activityRef.get();
            // Nothing is shown if the activity is gone or the batch was rejected. When new notes
            // were merged, the list, hidden by the last edit, is made visible again, and the
            // adapter receives the whole merged list.
            if (activity == null || result == null) {
                return;
            }
            if (hasNewResult) {
                if (activity.noteList.getVisibility() != View.VISIBLE) {
                    activity.noteList.setVisibility(View.VISIBLE);
                }
                activity.mSearchResultAdapter.setData(result);
            }
        }
    }
}
