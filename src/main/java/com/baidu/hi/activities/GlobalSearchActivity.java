/*
 * Runs a full-screen search across contacts, groups, topics, apps, cloud chat history, corporate
 * staff and meetings, and merges every source's results into one list adapter. Each non-empty edit
 * of the box calls searchLocal. searchLocal replaces the pending DelayedTask with one that starts
 * a report process and then fans out to the local contact search and to the app, chat-history,
 * staff, group/topic and meeting searches. All of these share one matchMap of ids, so the later
 * sources can drop rows that are already listed. Replies arrive through worker callbacks, the Otto
 * bus or the handler. They are moved to the main thread, checked against the current text and
 * written into one section of globalSearchAdapter. The startGlobalSearch flag, cleared in finish,
 * makes late replies skip the views. Row taps are routed by holder type in globalSearchItemClick.
 * The real finish waits for the closing animation.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.browser.sailor.ISailorDownloadListener;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.bean.event.GlobalSearchUiCountChangeEvent;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.chat.viewstub.IVoiceInputStubCallBack;
import com.baidu.hi.common.chat.viewstub.VoiceInputStubView;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.listener.SearchListener;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.RoamSearchManager;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.entity.SearchGorupTopicResult;
import com.baidu.hi.search.entity.json.MeetingItemsJsonEntity;
import com.baidu.hi.search.event.SearchEmployeeFinishEvent;
import com.baidu.hi.search.highlight.CorpuserSearchLogic;
import com.baidu.hi.search.highlight.GroupTopicSearchLogic;
import com.baidu.hi.search.highlight.MeetingSearchLogic;
import com.baidu.hi.search.highlight.PagedSearchCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DelayedTask;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoginOpt;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.UnifiedSearchReport;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voiceinput.VoiceInputCallback;
import com.baidu.hi.webapp.core.webview.WebViewCallback;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 全局搜索
 */
public class GlobalSearchActivity extends BaseActivity implements ISailorDownloadListener, VoiceInputCallback, WebViewCallback {
	/**
	 * The two durations are used in crossed pairs. ANIMATION_IN_DURATION times hideMenuAm,
	 * fadeOutMainAm and the focus delay after opening. ANIMATION_OUT_DURATION times showMenuAm,
	 * fadeInMainAm and the delay before cleanFinish. Both are 300 ms, so changing one of them
	 * alters both the opening and the closing sequence.
	 */
	private static final int ANIMATION_IN_DURATION = 300;
	private static final int ANIMATION_OUT_DURATION = 300;
	private static final String TAG = "GlobalSearchActivity";
	
	/**
	 * While this is false, initView swaps the staff tip text only when the current corp is not
	 * authed.
	 */
	private static final boolean SEARCH_STAFF_NEED_AUTH = false;
	/**
	 * Request code checked in onActivityResult. Both OK and other result codes rerun
	 * initSearchStaffs, and any result other than OK also shows a toast.
	 */
	private static final int ACTIVITY_REQUEST_BIND_SEARCH_STAFF = 2;
	/**
	 * Posted 300 ms after onCreate. handleMessage maps it to initSearchStaffs(), which does
	 * nothing while search is still null or the corp id is not positive.
	 */
	private static final int INIT_SEARCH_STAFFS = 1001;
	private RelativeLayout searchFrame;
	private ImageView searchVoice;
	private ImageView searchDeleteBt;
	/**
	 * Debounce for searchLocal. Each call cancels the previous task before making a new one, so
	 * only the fan-out for the latest text stays pending. onDestroy cancels it as well.
	 */
	private DelayedTask timer;
	/**
	 * Each remote source keeps its own pending task, replaced in the same way inside its do...
	 * method. doSearchGroupAndTopic uses searchGroupTimer only for type "my_group", so the
	 * "my_discuss" type passed by initSearchGroupTopic lands in searchTopicTimer.
	 */
	private DelayedTask searchGroupTimer;
	private DelayedTask searchTopicTimer;
	private DelayedTask searchMeetingsTimer;
	private DelayedTask searchStaffsTimer;
	/**
	 * Built in initSearchAnim. startSearchAnimation plays the show and fade-in pair, and finish
	 * plays the hide and fade-out pair. isFadeIn keeps either pair from being replayed.
	 */
	Animation showMenuAm;
	Animation hideMenuAm;
	Animation fadeInMainAm;
	Animation fadeOutMainAm;
	View menuContainer;
	EditText search;
	View searchContainer;
	TextView searchHint;
	ListView searchList;

	private Button searchCancelBt;

	/**
	 * Result array from whichever source replied most recently. The contact listener stores a
	 * clone, while the app and chat-history callbacks store the array itself. It seeds any
	 * GlobalSearchAdapter created by a later reply, including the one searchResultUpdate creates.
	 */
	SparseArray<HashMap<String, String>> globalSerachMatcher;

	/**
	 * Friend, group and topic updates that handleMessage could not apply, because there was no
	 * adapter or the adapter's update method returned false. They are handed to addUnExistItems
	 * after each current app or chat-history reply. Nothing here empties them.
	 */
	List<Friend> unExistFriends;
	List<Group> unExistGroups;
	List<Topic> unExistTopics;

	/**
	 * 语音输入IView
	 */
	final IVoiceInputStubCallBack inputStubCallBack = new VoiceInputStubView();

	GlobalSearchAdapter globalSearchAdapter;

	private static final String ENTRY_TAG = "entry";
	/**
	 * 点击进入
	 */
	public static final int CLICK_ENTRY = 1;
	/**
	 * 推送进入
	 */
	public static final int PUSH_ENTRY = 3;

	/**
	 * Set true in onCreate and false in finish. Every asynchronous reply tests it before touching
	 * views.
	 */
	boolean startGlobalSearch = false;

	/**
	 * searchLocal sets it true, and only the contact listener's current reply sets it false again.
	 * While it is true, refreshSearchHint returns without changing the hint.
	 */
	boolean isGlobalSearching = false;

	/**
	 * Tracks whether the opening pair has played, so finish runs the closing pair only after an
	 * opening and never twice.
	 */
	boolean isFadeIn = false;

	/**
	 * Base text for voice input, taken when voice starts or exits. Each partial or final result is
	 * appended to this base, not to the current text. Successive partial results therefore replace
	 * one another instead of piling up.
	 */
	private String oldSearch = "";

	final UnifiedSearchReport unifiedSearchReport = UnifiedSearchReport.getInstance();

	/**
	 * 多好友相关搜索聊天记录 专用Query
	 */
	String queryKeyWords;

	/**
	 * 标记：用户是否输入了搜索词
	 */
	boolean searchDone = false;
	/**
	 * Holds the activity only weakly, so queued messages do not keep a destroyed screen alive.
	 * initHandler returns it to the base class.
	 */
	private final SearchHandler handler = new SearchHandler(this);
	/**
	 * Cleared in onCreate. onAuthedChangeEvent acts only while it is true, and it clears the flag
	 * before calling searchStaff.
	 */
	boolean isAuthing = false;
	/**
	 * Time and row count of the latest staff-section update that reached an adapter which already
	 * existed. searchLocal resets it to null. The item click uses it to redirect taps that land
	 * within 300 ms of such an update.
	 */
	Pair<Long, Integer> staffSearchDetail;
	
	/**
	 * The entry tag (CLICK_ENTRY or PUSH_ENTRY) travels under "entry". onCreate hands it to the
	 * report and falls back to CLICK_ENTRY when it is missing.
	 */
	public static void launch(BaseBridgeActivity activity, int entryTag) {
		Intent intent = new Intent(activity, GlobalSearchActivity.class);
		intent.putExtra(ENTRY_TAG, entryTag);
		activity.cleanStartActivity(intent);
	}

	/**
	 * The keyword stored by onSearchError decides whether a reply is current. Replies for any other
	 * keyword only discard their report process.
	 */
	final SearchListener globalSearchListener = new SearchListener() {
		
		// Written only by onSearchError. onSearchResult reads it for the hint and for the
		// staleness check, so it must be set before the first result arrives: the hint step calls
		// length() on it.
		String currentKeyword;
		// The contact search hands its keyword over through onSearchError before any result.
		@Override
		public void onSearchError(String text) {
			currentKeyword = text;
		}
		
		// Only logs. Contact results are expected to come through onSearchResult.
		@Override
		public void onSearchUpdate(String query, SparseArray<HashMap<String, String>> matchResult) {
			LogUtil.e(TAG, "onGlobalSearchFinish call wrong method");
		}

		// Views are touched, so the work hops to the main thread. A null matchResult keeps the
		// previous source's globalSerachMatcher, which then decides the hint. The reply counts as
		// current when query equals currentKeyword ignoring case, e.g. "Ab" against "ab". A
		// current reply fills the adapter's local section, or builds the adapter, and ends
		// isGlobalSearching. A stale reply only drops its report process.
		@Override
		public void onSearchResult(final String query, final SparseArray<HashMap<String, String>> matchResult, final UnifiedSearchReport.SearchProcess searchProcess) {
			HiApplication.getInstance().runOnMainThread(new Runnable() {

				@Override
				public void run() {
					if (startGlobalSearch) {
						if (matchResult != null) {
							globalSerachMatcher = matchResult.clone();
						}
						if ((globalSerachMatcher != null) && (globalSerachMatcher.size() > 0)) {
							searchHint.setVisibility(View.GONE);
						} else {
							boolean isContainsCjk = CommonUtils.containsCjk(currentKeyword);
							int length = currentKeyword.length();
							// Both halves reduce to a non-empty keyword, so the no-result hint
							// shows for any non-empty keyword whether or not it contains CJK text.
							if ((isContainsCjk && length > 0) || (!isContainsCjk && length > 0)) {
								searchHint.setVisibility(View.VISIBLE);
							} else {
								searchHint.setVisibility(View.GONE);
							}
						}
						if(query.equalsIgnoreCase(currentKeyword)){
							if (globalSearchAdapter == null) {
								globalSearchAdapter = new GlobalSearchAdapter(GlobalSearchActivity.this, globalSerachMatcher);
								searchList.setAdapter(globalSearchAdapter);
							} else {
								globalSearchAdapter.setLocalResult(globalSerachMatcher);
							}
							isGlobalSearching = false;
							refreshSearchHint();
						} else {
							unifiedSearchReport.removeProcess(searchProcess);
						}
					}
				}
			});
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.global_search;
	}

	/**
	 * From API 23 on, the status bar is made transparent and the navigation styling is tied to the
	 * search box placeholder, both before super.onPostCreate runs.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setCustomizeColor(Color.TRANSPARENT, true);
			setCustomizeNaviBar(R.id.search_box_placeholder);
		}
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			unifiedSearchReport.setActive(intent.getIntExtra(ENTRY_TAG, CLICK_ENTRY));
		}
		unifiedSearchReport.markStartTime();
		setSwipeBackEnable(false);
		HiApplication.getInstance().registerBus(this);
		FriendsDBUtil.getInstance().refreshFriendsAsync();

		// 上报日志
		StatEventReportUtil.reportSearchOpen();
		startGlobalSearch = true;
		isAuthing = false;
		handler.sendEmptyMessageDelayed(INIT_SEARCH_STAFFS, 300);
	}
	
	/**
	 * Reruns the staff search once the current user reports authed, but only if an auth was
	 * pending (isAuthing). The event itself is only checked for null.
	 */
	@Subscribe
	public void onAuthedChangeEvent(AuthedChangeEvent event) {
		final UserAccount myAccount = AccountUtil.getInstance().getNowUser();
		if (event != null && myAccount != null && myAccount.isAuthed() && isAuthing) {
			isAuthing = false;
			searchStaff();
		}
	}

	/**
	 * When the current corp is not authed, the central staff tip shows the contact-search text
	 * instead. The voice button starts visible, and enableDeleteBt later swaps it with the delete
	 * button.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void initView(Context context) {
		searchFrame = (RelativeLayout) findViewById(R.id.layout_root);
		searchContainer = searchFrame.findViewById(R.id.search_container);
		searchHint = (TextView) searchFrame.findViewById(R.id.search_hint);
		searchList = (ListView) searchFrame.findViewById(R.id.search_list);
		TextView bdstaffTipTxt = (TextView) searchFrame.findViewById(R.id.bg_search_staff);
		final CorpLogic corpLogic = CorpLogic.getInstance();
		if (!corpLogic.isCurrentCorpAuthed() || SEARCH_STAFF_NEED_AUTH) {
			bdstaffTipTxt.setText(R.string.search_contact_txt);
		}
		menuContainer = findViewById(R.id.search_box_placeholder);
		search = (EditText) menuContainer.findViewById(R.id.search_edit);
		searchDeleteBt = (ImageView) menuContainer.findViewById(R.id.search_delete);
		searchCancelBt = (Button) menuContainer.findViewById(R.id.cancel_bt);
		searchVoice = (ImageView) menuContainer.findViewById(R.id.search_voice);
		searchVoice.setVisibility(View.VISIBLE);

	}
	
	/**
	 * 收到搜索回来的计数变化,更新界面
	 */
	@Subscribe
	public void onGlobalSearchUiCountChangeEvent(GlobalSearchUiCountChangeEvent event) {
		if (event != null) {
			cleanResultHint();
		}
	}

	/**
	 * Acts only when the adapter has rows: it hides the hint and redraws. An empty or absent
	 * adapter leaves the hint as it is.
	 */
	private void cleanResultHint() {
		if (globalSearchAdapter != null && globalSearchAdapter.getCount() > 0) {
			searchHint.setVisibility(View.GONE);
			globalSearchAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The animations must exist before startSearchAnimation posts the runnables that play them.
	 */
	@Override
	protected void initParam(Context context) {
		initSearchAnim();
		startSearchAnimation();
	}

	@Override
	protected Handler initHandler() {
		return handler;
	}
	
	/**
	 * Drops ContactLogic's search caches before searching again, so the rerun for the same text is
	 * not served from stale cache. Reached through handler message 12397. An empty box still
	 * reaches searchLocal here.
	 */
	private void doCleanSearch() {
		if (search != null) {
			// 先清掉缓存变量
			ContactLogic.getInstance().clearSearchCaches();

			String str = search.getText().toString();
			searchLocal(str);
		}
	}

	/**
	 * While a call is in progress, the voice stub is set to listening.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (InCallPresenter.getInstance().getCurrentCall() != null && ConferenceCall.CallState.isInProgress(InCallPresenter.getInstance().getCurrentCall().getState())) {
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
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns false even after finishing, so the key event keeps propagating.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				return false;
			}
		});
		search.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				String query;

				// No check is made on the event action, so a key's down and up events both reach
				// these branches. For Search or Enter, the second searchLocal simply cancels the
				// first one's pending task. With the keyboard inactive, Back finishes only on a
				// non-repeated press. With it active, Back just clears focus. The listener always
				// returns false, so the EditText still handles every key.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm == null)
					return false;

				boolean isOpen = imm.isActive(v);
				if (!isOpen && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					finish();
				} else if (isOpen && keyCode == KeyEvent.KEYCODE_BACK) {
					search.clearFocus();
				} else if (isOpen && (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)) {
					query = search.getText().toString();
					searchLocal(query);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				}
				return false;
			}
		});

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Runs for every edit, including setText from the delete button and from voice
			// results. searchDone records that the user typed, for onDestroy's report. Paging of
			// the chat-history search restarts on each edit. An empty box hides the hint and the
			// list and drops the adapter, so the next reply builds a fresh one.
			@Override
			public void afterTextChanged(Editable s) {
				RoamSearchManager.getInstance().resetGlobalPaging();
				searchDone = true;
				enableDeleteBt();
				String queryString = s.toString();
				// The contact tip in the middle shows only while the box is empty: the results lie over it.
				searchContainer.findViewById(R.id.bg_search_staff).setVisibility(queryString.length() > 0 ? View.GONE : View.VISIBLE);
				if (queryString.length() > 0) {
					if (searchList != null) {
						searchList.setVisibility(View.VISIBLE);
					}
					searchLocal(queryString);
				}

				if (queryString.length() == 0) {
					if (searchHint != null) {
						searchHint.setVisibility(View.GONE);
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
				inputStubCallBack.setListening(true);
			}
		});

		// Setting empty text triggers afterTextChanged's empty branch, which hides the list and
		// drops the adapter.
		searchDeleteBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputStubCallBack.setResultVisible(false);
				search.setText("");
				RoamSearchManager.getInstance().resetGlobalPaging();
			}
		});

		searchCancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 语音输入
		searchVoice.setOnClickListener(new View.OnClickListener() {

			// Registers this activity as the voice callback, so onVoiceStart, onTempVoice and
			// onResultVoice write into the search box.
			@Override
			public void onClick(View v) {
				BusinessReport.reportVoiceInput(1, 0, 0);
				inputStubCallBack.init(GlobalSearchActivity.this, 0, GlobalSearchActivity.this);
				inputStubCallBack.showByType(IVoiceInputStubCallBack.SHOW_TYPE.TYPE_KEYBOARD_RESULT_DISMISS);
				inputStubCallBack.showResultText(getString(R.string.button_search));
				inputStubCallBack.reset();
			}
		});

		searchList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll closes the keyboard; flings and settling do not.
				switch (scrollState) {
					// 滚动的时候收起键盘
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						GlobalSearchActivity.closeKeyboard(search);
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 记录上报信息
				if (firstVisibleItem == 0 && visibleItemCount != 0 && unifiedSearchReport.getCurrentProcess().getVisibleCount() == 0) {
					unifiedSearchReport.getCurrentProcess().setVisibleCount(((GlobalSearchAdapter) searchList.getAdapter()).getCardPosition(visibleItemCount));
				}
			}
		});

		// 点击边缘空白处退出搜索
		searchContainer.setOnTouchListener(new View.OnTouchListener() {
			// A touch-down on the area around the results closes the screen and consumes the
			// event, but only when the box is blank after trimming. With text present, the touch
			// passes on.
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					if (search.getText().toString().trim().isEmpty()) {
						finish();
						return true;
					}
				}
				return false;
			}
		});

		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtil.d(TAG, position + "#" + System.currentTimeMillis() + "#"
						+ (staffSearchDetail == null ? "null" : "" + staffSearchDetail.first + '&' + staffSearchDetail.second));
				inputStubCallBack.setListening(true);
				// Friend rows and the friends load-more tail are never redirected, so canLook is
				// false for them.
				boolean canLook = true;
				if (view.getTag() != null) {
					if (view.getTag() instanceof GlobalSearchAdapter.FriendHolder) {
						canLook = false;
					} else if (view.getTag() instanceof GlobalSearchAdapter.RoamMsgTailHolder &&
							((GlobalSearchAdapter.RoamMsgTailHolder) view.getTag()).loadMoreType.equals("friends")) {
						canLook = false;
					}
				}
				// Within 300 ms of a staff section update that added rows, the tap is moved to the
				// child that many rows further down. Example: tap at position 4, 5 staff rows,
				// first visible 0 gives child 9. The report still records the originally tapped
				// position. Only the opened view changes.
				if (canLook && staffSearchDetail != null && staffSearchDetail.second > 0 && System.currentTimeMillis() - staffSearchDetail.first <= 300) {
					int staffPos = position + staffSearchDetail.second - searchList.getFirstVisiblePosition();
					// If the shifted child falls outside the visible children, the tapped view is
					// opened unchanged.
					if (staffPos < 0 || staffPos >= searchList.getChildCount()) {
						unifiedSearchReport.getCurrentProcess().addView((HashMap<String, String>) searchList.getAdapter().getItem(position),
								((GlobalSearchAdapter) searchList.getAdapter()).getSectionOf(position),
								((GlobalSearchAdapter) searchList.getAdapter()).getCardPosition(position));
						globalSearchItemClick(GlobalSearchActivity.this, view, search, queryKeyWords);
					} else {
						View staffView = searchList.getChildAt(staffPos);
						// A missing child or one without a holder tag cannot be routed, so the
						// tapped view is used instead.
						if (staffView == null || staffView.getTag() == null) {
							unifiedSearchReport.getCurrentProcess().addView((HashMap<String, String>) searchList.getAdapter().getItem(position),
									((GlobalSearchAdapter) searchList.getAdapter()).getSectionOf(position),
									((GlobalSearchAdapter) searchList.getAdapter()).getCardPosition(position));
							globalSearchItemClick(GlobalSearchActivity.this, view, search, queryKeyWords);
						} else {
							unifiedSearchReport.getCurrentProcess().addView((HashMap<String, String>) searchList.getAdapter().getItem(position),
									((GlobalSearchAdapter) searchList.getAdapter()).getSectionOf(position),
									((GlobalSearchAdapter) searchList.getAdapter()).getCardPosition(position));
							globalSearchItemClick(GlobalSearchActivity.this, staffView, search, queryKeyWords);
						}
					}
				} else {
					unifiedSearchReport.getCurrentProcess().addView((HashMap<String, String>) searchList.getAdapter().getItem(position),
							((GlobalSearchAdapter) searchList.getAdapter()).getSectionOf(position),
							((GlobalSearchAdapter) searchList.getAdapter()).getCardPosition(position));
					globalSearchItemClick(GlobalSearchActivity.this, view, search, queryKeyWords);
				}
			}
		});

	}

	/**
	 * Closes the keyboard first, then dispatches on the row's holder type. A view with no tag or
	 * an unknown tag does nothing more. Most branches send a stat event, open the matching screen
	 * and save the row's extraData as a search record.
	 */
	public static void globalSearchItemClick(Context context, View view, EditText search, String queryKeyWords) {

		closeKeyboard(search);

		Object tag = view.getTag();
		if (tag instanceof GlobalSearchAdapter.FriendHolder) {
			GlobalSearchAdapter.FriendHolder holder = (GlobalSearchAdapter.FriendHolder) tag;
			// 上报日志
			StatEventReportUtil.reportFriendClick();

			ActivityNavigator.startActivityWithStringExtra(context, Chat.class,
					"chatUserImid", holder.id,
					"chat_from", "global_search");
			// 统计好友搜索点击数
			GlobalSearchLogic.getInstance().saveRecordIfNew(holder.extraData);
		} else if (tag instanceof GlobalSearchAdapter.GroupHolder) {
			GlobalSearchAdapter.GroupHolder holder = (GlobalSearchAdapter.GroupHolder) tag;
			// 上报日志
			StatEventReportUtil.reportGroupClick();
			// 如果是群助手则跳到特殊的页面
			if (holder.id == 1001) {
				context.startActivity(new Intent(context, GroupAssistantActivity.class));
			} else {
				ActivityNavigator.startActivityWithLongAndIntExtras(context, Chat.class,
						"chatUserImid", holder.id,
						"chat_intent_type", 2);
				// 统计群聊搜索点击数
				GlobalSearchLogic.getInstance().saveRecordIfNew(holder.extraData);
			}

		} else if (tag instanceof GlobalSearchAdapter.StaffListHolder) {
			GlobalSearchAdapter.StaffListHolder holder = (GlobalSearchAdapter.StaffListHolder) tag;
			// 上报日志
			StatEventReportUtil.reportStaffClick();
			// An id of 0 or the current user's own imid only shows a toast. getNowUser() must be
			// non-null to reach the second test, and holder.type must be non-null to reach the
			// third. "meetings" rows open the meeting detail with id, name, address and phone,
			// using empty strings for missing extras. Every other staff row opens a chat.
			if (holder.id == 0L) {
				Toast.makeText(context, R.string.bdstaff_search_nobind, Toast.LENGTH_LONG).show();
			} else if (holder.id == AccountUtil.getInstance().getNowUser().imid) {
				Toast.makeText(context, R.string.bdstaff_search_self, Toast.LENGTH_LONG).show();
			} else if (holder.type.equals("meetings")) {
				// 统计会议搜索点击数
				GlobalSearchLogic.getInstance().saveRecordIfNew(holder.extraData);
				Map<String, String> params = new HashMap<>();
				params.put("_id", "" + holder.id);
				params.put("name", GlobalSearchLogic.getValueOrEmpty(holder.extraData, "name"));
				params.put("address", GlobalSearchLogic.getValueOrEmpty(holder.extraData, "address"));
				params.put("phone", GlobalSearchLogic.getValueOrEmpty(holder.extraData, "phone"));
				ActivityNavigator.startActivityWithMap(context, MeetingDetailActivity.class, params);
			} else {
				// 统计企业员工搜索点击数
				GlobalSearchLogic.getInstance().saveRecordIfNew(holder.extraData);
				ActivityNavigator.startActivityWithStringExtra(context, Chat.class,
						"chatUserImid", holder.id,
						"chat_from", "global_search");
			}
		} else if (tag instanceof GlobalSearchAdapter.PublicHolder) {
			GlobalSearchAdapter.PublicHolder holder = (GlobalSearchAdapter.PublicHolder) tag;
			// 上报日志
			StatEventReportUtil.reportPublicClick();
			ActivityNavigator.startActivityWithMixedExtras(context, Chat.class,
					"chatUserImid", holder.id,
					"chat_intent_type", 7,
					"chat_from", "global_search");
			// 统计公共号搜索点击数
			GlobalSearchLogic.getInstance().saveRecordIfNew(holder.extraData);
		} else if (tag instanceof GlobalSearchAdapter.TopicHolder) {
			GlobalSearchAdapter.TopicHolder holder = (GlobalSearchAdapter.TopicHolder) tag;
			// 上报日志
			StatEventReportUtil.reportTopicClick();

			ActivityNavigator.startActivityWithLongAndIntExtras(context, Chat.class,
					"chatUserImid", holder.id,
					"chat_intent_type", 6);
			// 统计话题搜索点击数
			GlobalSearchLogic.getInstance().saveRecordIfNew(holder.extraData);

		} else if (tag instanceof GlobalSearchAdapter.RoamMsgHolder) {
			GlobalSearchAdapter.RoamMsgHolder holder = (GlobalSearchAdapter.RoamMsgHolder) tag;
			/* 只有一个匹配项时，跳转到聊天界面，否则跳转到相关聊天记录页 */
			Map<String, String> args = new HashMap<>(5);
			// Only a count of exactly "1" jumps into the chat at the matched message. Any other
			// count, including null, opens the list of related messages, with the chat type passed
			// as a string.
			if ("1".equals(holder.count)) {
				int type = RoamSearchManager.getInstance().switchType(holder.chatType);
				MessageLogic.getInstance().openChatAtMessage(context, holder.imid, type,
						holder.msgId2, holder.baseMsgId);
			} else {
				args.put("chatid", holder.chatId);
				args.put("name", holder.name);
				args.put("count", holder.count);
				args.put("query", holder.query);
				args.put("type", String.valueOf(holder.chatType));
				ActivityNavigator.startActivityWithMap(
						context, MultiRelatedRoamMsgs.class, args);
			}
		} else if (tag instanceof GlobalSearchAdapter.EappHolder) {
			GlobalSearchAdapter.EappHolder holder = (GlobalSearchAdapter.EappHolder) tag;
			// An id that fails to parse stays -1 and is still looked up. A null entity does
			// nothing, not even save a record. State 5 starts the app directly. Any other state
			// logs a report and sets the current app before opening its detail page.
			int eappId = -1;
			try {
				eappId = Integer.parseInt(holder.mId);
			} catch (Exception e) {
				LogUtil.e(TAG, "onItemClick:: e->" + e);
			}
			EappEntity eappItem = (EappEntity) EappDBUtil.getInstance().get(eappId);
			LogUtil.I(TAG, "EAPPSearch::onItemClick:: eappId->" + eappId);
			LogUtil.I(TAG, "EAPPSearch::onItemClick:: eappEntity->" + eappItem);
			if (eappItem != null) {
				if (eappItem.getState() == 5) {
					EappLogic.getInstance().startEapp(context, eappItem);
				} else {
					// report object = 18 (搜索)
					EappReport logEntry = new EappReport(18);
					LogReporter.getInstance().reportLogDirect(logEntry);
					Intent intent = new Intent(context, EappDetailActivity.class);
					ActiveEappManager.getInstance().setCurrentEapp(eappItem);
					context.startActivity(intent);
				}
				// 统计应用搜索点击数
				GlobalSearchLogic.getInstance().saveRecordIfNew(holder.extraData);
			}

		} else if (tag instanceof GlobalSearchAdapter.PhoneContactHolder) {
			GlobalSearchAdapter.PhoneContactHolder holder = (GlobalSearchAdapter.PhoneContactHolder) tag;
			Intent intent = new Intent(context, PhoneContactDetail.class);
			intent.putExtra("phone_contact_detail_phone_key", holder.phoneNum); // 号码
			intent.putExtra("phone_contact_detail_type_key", 2);
			context.startActivity(intent);

			// 统计电话簿搜索点击数
			GlobalSearchLogic.getInstance().saveRecordIfNew(holder.extraData);
		} else if (tag instanceof GlobalSearchAdapter.RoamMsgTailHolder) {
			GlobalSearchAdapter.RoamMsgTailHolder holder = (GlobalSearchAdapter.RoamMsgTailHolder) tag;
			// Load-more tails need both a type and the chat-history query. Without queryKeyWords,
			// which searchRoamMsg sets, nothing opens. The types split into three targets: local
			// kinds, HTTP-searched kinds, and chat history. Any other type is ignored.
			if (holder.loadMoreType == null || TextUtils.isEmpty(queryKeyWords)) {
				return;
			}
			if (holder.loadMoreType.equals("groups") || holder.loadMoreType.equals("staffs")
					|| holder.loadMoreType.equals("topics") || holder.loadMoreType.equals("public")
					|| holder.loadMoreType.equals("friends") || holder.loadMoreType.equals("eapp")) {
				ActivityNavigator.startActivityWithExtras(context, MoreOtherSearchResultActivity.class,
						"query", queryKeyWords,
						"key_data_type", holder.loadMoreType);
			} else if (holder.loadMoreType.equals("search_groups") || holder.loadMoreType.equals("search_topics") ||
					holder.loadMoreType.equals("meetings")) {
				ActivityNavigator.startActivityWithExtras(context, MoreHttpSearchResultActivity.class,
						"query", queryKeyWords,
						"load_more_type", holder.loadMoreType);
			} else if (holder.loadMoreType.equals("roam_msg")) {
				StatEventReportUtil.reportRoamMsgMore();
				ActivityNavigator.startActivityWithExtra(context, MoreRoamMsgSearchResult.class, "query", queryKeyWords);
			}
		}
	}

	/**
	 * The login toast does not stop the search: initSearchStaffs runs regardless of app status.
	 */
	private void searchStaff() {
		// 上报日志
		StatEventReportUtil.reportStaffSearch();
		if (HiApplication.getAppStatus2() != HiApplication.AppStatus.LOGIN_READLY) {
			Toast.makeText(this, R.string.please_login_to_search, Toast.LENGTH_LONG).show();
		}
		initSearchStaffs();
	}

	@Override
	protected void checkFling(int keyCode) {
		// 返回键退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
	}

	/**
	 * Codes 0, 1, 17, 36887, 36889 and 36905 only redraw the adapter. The three object codes apply
	 * a friend, group or topic update through the adapter and keep any unapplied update for later.
	 * 65537 reads "keyword" and "result" from the bundle data for finishSearchStaffs. For 65538,
	 * arg1 401 clears the staff section silently, 1400 shows the timeout toast without clearing,
	 * and any other value shows the failure toast and clears.
	 */
	void handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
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
			case 36887:
				if (globalSearchAdapter != null) {
					globalSearchAdapter.notifyDataSetChanged();
				}
				break;
			case 36889:
				if (globalSearchAdapter != null) {
					globalSearchAdapter.notifyDataSetChanged();
				}
				break;
			case 36905:
				if (globalSearchAdapter != null) {
					globalSearchAdapter.notifyDataSetChanged();
				}
				break;
			case 131080:
				Friend friend = (Friend) msg.obj;
				LogUtil.i(TAG, "handleMessage::收到UIEvent 刷新好友信息");
				boolean isUpdate = globalSearchAdapter != null && globalSearchAdapter.updateFriend(friend);
				if (!isUpdate) {
					if (unExistFriends == null) {
						unExistFriends = new ArrayList<>();
					}
					unExistFriends.add(friend);
				}
				LogUtil.i(TAG, "handleMessage::friends->" + friend);
				break;
			case 131078:
				Group group = (Group) msg.obj;
				boolean groupUpdate = globalSearchAdapter != null && globalSearchAdapter.updateGroup(group);
				if (!groupUpdate) {
					if (unExistGroups == null) {
						unExistGroups = new ArrayList<>();
					}
					unExistGroups.add(group);
				}
				LogUtil.i(TAG, "handleMessage::group->" + group);
				break;
			case 131079:
				Topic topic = (Topic) msg.obj;
				boolean topicUpdate = globalSearchAdapter != null && globalSearchAdapter.updateTopic(topic);
				if (!topicUpdate) {
					if (unExistTopics == null) {
						unExistTopics = new ArrayList<>();
					}
					unExistTopics.add(topic);
				}
				LogUtil.i(TAG, "handleMessage::topic->" + topic);
				break;
			case INIT_SEARCH_STAFFS:
				initSearchStaffs();
				break;
			case 65537:
				String keyword = msg.getData().getString("keyword");
				LinkedList<ContactEntity> staffs = (LinkedList<ContactEntity>) msg.getData().getSerializable("result");
				finishSearchStaffs(keyword, staffs);
				break;
			case 65538:
				if (msg.arg1 == 401) {
					finishSearchStaffs(null, null);
				} else if (msg.arg1 == 1400) {
					Toast.makeText(this, R.string.bdstaff_search_timeout, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.bdstaff_search_fail, Toast.LENGTH_LONG).show();
					finishSearchStaffs(null, null);
				}
				break;
			case 12396:
				finish();
				break;
			case 12397:
				doCleanSearch();
				break;
		}
	}

	/**
	 * Static, so it holds no implicit reference to the activity. A message that arrives after the
	 * activity has been collected is dropped.
	 */
	private static class SearchHandler extends Handler {
		private final WeakReference<GlobalSearchActivity> activityRef;

		SearchHandler(GlobalSearchActivity activity) {
			activityRef = new WeakReference<GlobalSearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GlobalSearchActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Unregisters from the bus before the rest of the teardown, then clears the contact caches and
	 * the shared searchedFriendIds. The report is closed last. A visit with no typing is logged,
	 * the end time and final card count are written, and the report is sent only if at least one
	 * search process exists. It is released after being sent.
	 */
	@Override
	protected void onDestroy() {
		FriendsDBUtil.getInstance().stopRefresh();
		HiApplication.getInstance().unregisterBus(this);
		// 先清掉缓存变量
		ContactLogic.getInstance().clearSearchCaches();
		if (timer != null) {
			timer.cancel();
		}
		ContactLogic.searchedFriendIds = null;
		if(!searchDone){
			// 上传日志
			StatEventReportUtil.reportNoSearchInput();
		}

		unifiedSearchReport.markEndTime();
		if (globalSearchAdapter != null) {
			unifiedSearchReport.setCardCount(globalSearchAdapter.getCardCount());
		}
		if (unifiedSearchReport.hasProcess()) {
			LogReporter.getInstance().reportLog(unifiedSearchReport);
		}
		UnifiedSearchReport.release();
		super.onDestroy();
	}

	/**
	 * 初始化搜索界面滑动动画
	 */
	private void initSearchAnim() {
		// h is the slide distance. The menu slides in from -h to 0 and out from 0 to -h. fillAfter
		// keeps each final state, so the hidden menu stays off position during the delay before
		// cleanFinish.
		int h = getResources().getDimensionPixelSize(R.dimen.h_26);
		showMenuAm = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -h, Animation.ABSOLUTE, 0f);
		hideMenuAm = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -h);

		Interpolator accInterpolator = new AccelerateInterpolator();

		hideMenuAm.setDuration(ANIMATION_IN_DURATION);
		hideMenuAm.setInterpolator(accInterpolator);
		hideMenuAm.setFillAfter(true);

		showMenuAm.setDuration(ANIMATION_OUT_DURATION);
		showMenuAm.setInterpolator(accInterpolator);
		showMenuAm.setFillAfter(true);

		fadeOutMainAm = new AlphaAnimation(1f, 0f);
		fadeOutMainAm.setDuration(ANIMATION_IN_DURATION);
		fadeOutMainAm.setFillAfter(true);
		fadeOutMainAm.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		fadeInMainAm = new AlphaAnimation(0f, 1f);
		fadeInMainAm.setDuration(ANIMATION_OUT_DURATION);
		fadeInMainAm.setFillAfter(true);
		fadeInMainAm.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

	}

	/**
	 * The first runnable is posted so the animations start once the frame is attached and laid
	 * out. After ANIMATION_IN_DURATION the box takes focus and the soft keyboard is toggled.
	 * toggleSoftInput flips its state, so a keyboard already showing would be hidden.
	 */
	private void startSearchAnimation() {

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
				search.requestFocus();
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(inputMgr != null) {
					inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}, ANIMATION_IN_DURATION);
	}



	/**
	 * Every exit path goes through this override: Back, Cancel, a tap on the blank area and
	 * message 12396. startGlobalSearch is cleared before anything else, so callbacks still in
	 * flight stop touching views. The real cleanFinish runs only after ANIMATION_OUT_DURATION,
	 * letting the closing animation play.
	 */
	@Override
	public void finish() {
		startGlobalSearch = false;
		closeKeyboard(search);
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
				GlobalSearchActivity.super.cleanFinish();
			}
		}, ANIMATION_OUT_DURATION);

	}

	/**
	 * Exactly one of the delete and voice buttons is visible: delete while the box has text, voice
	 * when it is empty.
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
	 * Both branches rerun the staff search. Only a non-OK result adds the bind-device toast.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {
			case ACTIVITY_REQUEST_BIND_SEARCH_STAFF:
				if (resultCode == RESULT_OK) {
					initSearchStaffs();
				} else {
					initSearchStaffs();
					Toast.makeText(this, R.string.please_bind_device_to_search, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * Before scheduling, the old adapter's card count is saved to the report and its results are
	 * reset. The task starts the report process first, because every source then calls
	 * getCurrentProcess. The staff, group/topic and meeting searches read the box's trimmed text
	 * themselves rather than keywords. The app, group/topic, meeting and staff paths drop ids
	 * listed in matchMap under their own type key.
	 */
	void searchLocal(final String keywords) {
		if (globalSearchAdapter != null) {
			unifiedSearchReport.setCardCount(globalSearchAdapter.getCardCount());
			globalSearchAdapter.resetResult();
		}
		staffSearchDetail = null;
		isGlobalSearching = true;
		if (this.timer != null) {
			this.timer.cancel();
		}

		this.timer = new DelayedTask(new Runnable() {

			@Override
			public void run() {

				LogUtil.d(TAG, "search local keywords:" + keywords);

				unifiedSearchReport.startProcess(keywords);
				// 已匹配的id
				final HashMap<String, List<String>> matchMap = new HashMap<>();
				ContactLogic.getInstance().globalSearch(matchMap, keywords, globalSearchListener, unifiedSearchReport);

				searchEapp(matchMap, keywords); // 应用
				searchRoamMsg(keywords); // 聊天记录
				initSearchStaffs(matchMap); // 百度企业员工
				initSearchGroupTopic(matchMap); // 我的全部群组、我的全部话题
				doSearchMeetings(matchMap);// 我参与的会议
			}
		});
	}

	/**
	 * 普通应用搜索
	 */
	void searchEapp(@NonNull final HashMap<String, List<String>> matchMap, final String queryText) {
		// Opens report record 15 before the request, and every reply closes it. A reply that
		// arrives after finish only closes the record with its count. Otherwise the app entries
		// already in matchMap are filtered out, and the array is stored without copying. The reply
		// updates the view only if queryText equals the reply's text ignoring case; a stale reply
		// drops its report process instead.
		LogUtil.I(TAG, "EAPPSearch::searchEapp:: searchkeywords->"
				+ queryText);
		final UnifiedSearchReport.SearchProcess searchProcess = unifiedSearchReport.getCurrentProcess();
		final UnifiedSearchReport.ShowRecord showRecord = searchProcess.getOrCreateShow(15);
		showRecord.markStart();
		EappLogic.getInstance().searchLocal(queryText, new EappLogic.SearchCallback() {
					@Override
					public void onSearchResult( final String text, final SparseArray<HashMap<String, String>> matchResult, final int moreId) {
						LogUtil.I(TAG, "EAPPSearch::returnRearchResults:: find matched result");

						HiApplication.getInstance().runOnMainThread(new Runnable() {
							@Override
							public void run() {
								if (!startGlobalSearch) {
									showRecord.finishWithStatus(matchResult == null ? 0 : matchResult.size());
									return;
								}
								showRecord.finishOk(matchResult == null ? 0 : matchResult.size());
								filterMap(matchResult, matchMap);
								globalSerachMatcher = matchResult;

								if ((globalSerachMatcher != null) && (globalSerachMatcher.size() > 0)) {
									searchHint.setVisibility(View.GONE);
								} else {
									boolean isContainsCjk = CommonUtils.containsCjk(text);
									int length = text.length();
									if ((isContainsCjk && length > 0) || (!isContainsCjk && length > 0)) {
										searchHint.setVisibility(View.VISIBLE);
									} else {
										searchHint.setVisibility(View.GONE);
									}
								}
								if (queryText.equalsIgnoreCase(text)) {
									if (globalSearchAdapter == null) {
										globalSearchAdapter = new GlobalSearchAdapter(GlobalSearchActivity.this, globalSerachMatcher);
										searchList.setAdapter(globalSearchAdapter);
									} else {
										globalSearchAdapter.setEappResult(globalSerachMatcher);
									}
									globalSearchAdapter.addUnExistItems(unExistFriends, unExistGroups, unExistTopics);
									refreshSearchHint();
								} else {
									unifiedSearchReport.removeProcess(searchProcess);
								}
						}
					});
				}

					@Override
					public void onSearchEmpty( String searchKeyWords) {
						LogUtil.I(TAG, "EAPPSearch::noResult:: find no matched result");
						// Closes the record as an error and empties the app section. This path
						// does not check startGlobalSearch.
						showRecord.finishError();
						HiApplication.getInstance().runOnMainThread(new Runnable() {
							@Override
							public void run() {
							if (globalSearchAdapter != null) {
								globalSearchAdapter.setEappResult(new SparseArray<HashMap<String, String>>());
							}
							}
						});
					}
				},  3);
	}

	/**
	 * Removes only the first app entry whose "id" is listed under "type_eapp". If exactly one
	 * entry remains after that, the whole array is cleared. Example: three entries with one listed
	 * leave two entries, while two entries with one listed leave none. With the key present,
	 * serachMatcher must be non-null.
	 */
	void filterMap(SparseArray<HashMap<String,String>> serachMatcher, HashMap<String, List<String>> matchMatcher) {
		List<String> matchIds = matchMatcher.get("type_eapp");
		if (matchIds != null) {
			int index = -1;
			for (int i = 0; i < serachMatcher.size(); i++) {
				HashMap<String, String> serachItem = serachMatcher.valueAt(i);
				if (matchIds.contains(GlobalSearchLogic.getValueOrEmpty(serachItem, "id"))) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				serachMatcher.removeAt(index);
				if (serachMatcher.size() == 1) {
					serachMatcher.clear();
				}
			}
		}
	}

	/**
	 * 聊天记录搜索
	 */
	void searchRoamMsg(final String queryText) {
		// Stores queryKeyWords, which load-more tails and item clicks need, and cancels any
		// chat-history request still pending before asking for the first page. Report record 30 is
		// opened here. The callbacks close it on a result or an empty reply. Out-of-range, network
		// and server errors leave it and the list untouched; the network error only shows a toast.
		LogUtil.i(TAG, "searchRoamMsg::云端消息搜索");
		queryKeyWords = queryText;
		RoamSearchManager.getInstance().cancelPendingRequest();
		final UnifiedSearchReport.SearchProcess searchProcess = unifiedSearchReport.getCurrentProcess();
		final UnifiedSearchReport.ShowRecord showRecord = searchProcess.getOrCreateShow(30);
		showRecord.markStart();
		RoamSearchManager.getInstance().loadGlobalPage(queryText, 1, 3, new RoamSearchManager.SearchCallback() {
			@Override
			public void onResult(final String keyword, final SparseArray<HashMap<String, String>> matchResult) {
				LogUtil.i(TAG, "returnRearchResults::matchResult->" + matchResult);
				HiApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// The detail count is written before the closing check, so it is kept even
						// when the screen is already closing.
						showRecord.setDetail(matchResult == null ? 0 : matchResult.size());
						if (!startGlobalSearch) {
							showRecord.finishWithStatus(matchResult == null ? 0 : matchResult.size());
							return;
						}
						showRecord.finishOk(matchResult == null ? 0 : matchResult.size());
						globalSerachMatcher = matchResult;

						if ((globalSerachMatcher != null) && (globalSerachMatcher.size() > 0)) {
							searchHint.setVisibility(View.GONE);
						} else {
							boolean isContainsCjk = CommonUtils.containsCjk(keyword);
							int length = keyword.length();

							if ((isContainsCjk && length > 0) || (!isContainsCjk && length > 0)) {
								searchHint.setVisibility(View.VISIBLE);
							} else {
								searchHint.setVisibility(View.GONE);
							}
						}

						if (queryText.equalsIgnoreCase(keyword)) {
							if (globalSearchAdapter == null) {
								globalSearchAdapter = new GlobalSearchAdapter(GlobalSearchActivity.this, globalSerachMatcher);
								searchList.setAdapter(globalSearchAdapter);
							} else {
								globalSearchAdapter.setRoamMsgResult(globalSerachMatcher);
							}
							globalSearchAdapter.addUnExistItems(unExistFriends, unExistGroups, unExistTopics);
							refreshSearchHint();
						} else {
							unifiedSearchReport.removeProcess(searchProcess);
						}
					}
				});
			}

			@Override
			public void onEmpty(final String queryText) {
				LogUtil.i(TAG, "noResult::");
				showRecord.finishError();
				HiApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (globalSearchAdapter != null) {
							// An empty reply clears the chat-history section, if an adapter
							// exists, without checking startGlobalSearch or the keyword.
							globalSearchAdapter.setRoamMsgResult(new SparseArray<HashMap<String, String>>());
						}
					}
				});
			}

			@Override
			public void onOutOfRange(String queryText) {
				LogUtil.i(TAG, "noMore::");
			}

			@Override
			public void onNetworkError() {
				LogUtil.i(TAG, "networkError::");
				HiApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CommonUtils.showReusableToast(R.string.network_not_available);
					}
				});

			}

			@Override
			public void onServerError() {
				LogUtil.i(TAG, "searchError::");
			}
		}, LoginOpt.isEnabled());
	}

	/**
	 * 初始化百度员工搜索
	 */
	private void initSearchStaffs() {

		// Passes no matchMap, so this run drops no staff that another source already found.
		initSearchStaffs(null);
	}

	/**
	 * 初始化百度员工搜索
	 */
	void initSearchStaffs(@Nullable HashMap<String, List<String>> matchMap) {

		// Needs a positive corp id, otherwise nothing happens at all. A trimmed keyword of two or
		// more characters starts the remote search. A shorter one, e.g. "a " trimmed to "a", sends
		// code 65537 through UIEvent with an empty list and no keyword. handleMessage's 65537 case
		// turns such a bundle into finishSearchStaffs(null, empty list), which clears the staff
		// section.
		if (search != null) {

			final long companyId = AccountUtil.getInstance().getCorpId();

			if (companyId > 0) {
				String keyword = search.getText().toString().trim();
				if (keyword.length() >= 2) {
					if(CorpLogic.getInstance().isCurrentCorpAuthed()) {
						searchHint.setVisibility(View.GONE);
					}
					doSearchStaffs(matchMap, keyword);
				} else {
					LinkedList<ContactEntity> finalStaffs = new LinkedList<>();
					Bundle data = new Bundle();
					data.putSerializable("result", finalStaffs);
					UIEvent.getInstance().sendBundle(65537, data);
				}
			}
		}
	}

	
	/**
	 * Type "my_group" uses divider key 20002, and every other type uses 26002. Rows start one key
	 * above the divider, at most three are kept, and a load-more tail goes at the next key when
	 * total exceeds 3. Example: "my_discuss" with 5 results and total 12 gives 26003–26005,
	 * divider 26002 and tail 26006 with "search_topics". Null or empty results clear the section
	 * even for stale keywords. Non-empty results count only when keywords equals the trimmed box
	 * text.
	 */
	void finishSearchGroupTopic(String keywords, int total, @NonNull String type, @Nullable List<SearchGorupTopicResult> groups) {
		int mainId, itemId;
		String divideType, loadMoreType;
		switch (type) {
			case "my_group":
				mainId= 20002;
				loadMoreType = "search_groups";
				divideType = "type_groups_divide";
				itemId = 20002 + 1;
				break;
			default:
				mainId= 26002;
				loadMoreType = "search_topics";
				divideType = "type_topics_divide";
				itemId = 26002 + 1;
				break;
		}
		if (groups == null || groups.size() == 0) {
			searchResultUpdate(mainId, new SparseArray<HashMap<String, String>>(6));
		} else if (searchList != null && search != null && keywords.equals(search.getText().toString().trim())) {
			
			SparseArray<HashMap<String, String>> searchResult = new SparseArray<>();
			for (SearchGorupTopicResult group : groups) {
				HashMap<String, String> matchGroup;
				switch (type) {
					case "my_group":
						matchGroup = GroupTopicSearchLogic.getInstance().buildGroupMatchMap(group, keywords);
						break;
					default:
						matchGroup = GroupTopicSearchLogic.getInstance().buildTopicMatchMap(group, keywords);
						break;
				}
				if (searchResult.size() >= 3) {
					break;
				}
				searchResult.put(itemId++, matchGroup);
			}
			if (searchResult.size() > 0) {
				HashMap<String, String> searchTitleGroup = new HashMap<>();
				searchTitleGroup.put("match_TYPE", divideType);
				searchResult.put(mainId, searchTitleGroup);
			}
			if (total > 3) {
				HashMap<String, String> searchSubTitleGroup = new HashMap<>();
				searchSubTitleGroup.put("match_TYPE", "type_roam_msg_divide_end");
				searchSubTitleGroup.put("match_load_more_type", loadMoreType);
				searchResult.put(itemId, searchSubTitleGroup);
			}
			searchResultUpdate(mainId, searchResult);
		}
		if (globalSearchAdapter != null) {
			globalSearchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 搜索我的全部群和话题
	 */
	void initSearchGroupTopic(@Nullable HashMap<String, List<String>> matchMap) {
		// The remote search runs for a corp user who is online and has the topic switch at 1,
		// always with type "my_discuss". Otherwise the offline group search runs with the current
		// adapter and the contact listener.
		if (search != null) {
			String keywords = search.getText().toString().trim();
			if (AccountUtil.getInstance().getCorpId() > 0 && NetworkUtil.isConnected() && PreferenceUtil.getUnitySearchTopicSwitch() == 1) {
				if(CorpLogic.getInstance().isCurrentCorpAuthed()) {
					searchHint.setVisibility(View.GONE);
				}
				doSearchGroupAndTopic(matchMap, "my_discuss", keywords);
			} else {
				//离线搜索群
				GroupTopicSearchLogic.getInstance().searchLocalGroups(matchMap, keywords, globalSearchAdapter, globalSearchListener);
			}
		}
	}

	/**
	 * The pending task for this type is cancelled before the null check, so a null keyword still
	 * stops the previous search. Report record 12 is used for "my_group" and 13 for every other
	 * type. Results whose gid is listed under "type_groups" or "type_topics" are removed before
	 * the UI thread applies them. The server's total is passed on unchanged. On failure, the
	 * offline group search runs from the callback's thread.
	 */
	private void doSearchGroupAndTopic(@Nullable final HashMap<String, List<String>> matchMap, final String type, final String keyword_) {
		DelayedTask task = type.equals("my_group") ? searchGroupTimer : searchTopicTimer;
		if (task != null) {
			task.cancel();
		}
		if (keyword_ == null) {
			return;
		}
		final UnifiedSearchReport.ShowRecord showRecord = unifiedSearchReport.getCurrentProcess().getOrCreateShow(
				type.equalsIgnoreCase("my_group") ? 12 : 13);
		showRecord.markStart();
		task = new DelayedTask(new Runnable() {
			@Override
			public void run() {
				GroupTopicSearchLogic.getInstance().searchGroups(keyword_, 1, 10, type, true, new PagedSearchCallback<SearchGorupTopicResult>() {
					@Override
					public void onSearchResult(final String query, final List<SearchGorupTopicResult> results, final int page, final int total) {
						LogUtil.d(TAG, "searchGroups onsuccess");
						showRecord.finishOk(results == null ? 0 : results.size());
						String groupOrTopic = type.equals("my_group") ? "type_groups" : "type_topics";
						if (matchMap != null && matchMap.containsKey(groupOrTopic) && results != null && results.size() > 0) {
							List<String> list = matchMap.get(groupOrTopic);
							for (Iterator<SearchGorupTopicResult> iterator = results.iterator(); iterator.hasNext(); ) {
								if (list.contains(String.valueOf(iterator.next().getGid()))) {
									iterator.remove();
								}
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtil.d(TAG, "finishSearchGroupTopic size-->" + (results == null ? 0 : results.size()));
								finishSearchGroupTopic(query, total, type, results);
							}
						});
					}

					@Override
					public void onSearchFailed(String keywords, int code, int toastMsgId, int page, int total) {
						LogUtil.d(TAG, "finishSearchGroupTopic error, search local");
						showRecord.finishError();
						GroupTopicSearchLogic.getInstance().searchLocalGroups(matchMap, keywords, globalSearchAdapter, globalSearchListener);
					}
				});
			}
		});
		if (type.equals("my_group")) {
			searchGroupTimer = task;
		} else {
			searchTopicTimer = task;
		}
	}

	/**
	 * 搜索所有会议
	 */
	void doSearchMeetings(@Nullable final HashMap<String, List<String>> matchMap) {
		// A disabled meeting feature returns before the pending meeting task is cancelled. Report
		// record 50 is opened here. Meetings whose id is listed under "type_meetings" are removed
		// from the results. A failure clears the section through finishSearchMeeting(null, 0,
		// null). Any exception thrown while setting up is caught and logged.
		try {
			if (search == null) {
				return;
			}
			final String keywords = search.getText().toString().trim();
			if (!CorpLogic.getInstance().isMeetingEnabled()) {
				return;
			}
			if(CorpLogic.getInstance().isCurrentCorpAuthed()) {
				searchHint.setVisibility(View.GONE);
			}
			if (searchMeetingsTimer != null) {
				searchMeetingsTimer.cancel();
			}
			final UnifiedSearchReport.ShowRecord showRecord = unifiedSearchReport.getCurrentProcess().getOrCreateShow(50);
			showRecord.markStart();
			searchMeetingsTimer = new DelayedTask(new Runnable() {
				@Override
				public void run() {
					MeetingSearchLogic.getInstance().searchMeetings(keywords, 1, 10, new PagedSearchCallback<MeetingItemsJsonEntity>() {
						@Override
						public void onSearchResult(final String query, final List<MeetingItemsJsonEntity> results, final int page, final int total) {
							showRecord.finishOk(results == null ? 0 : results.size());
							String groupOrTopic = "type_meetings";
							if (matchMap != null && matchMap.containsKey(groupOrTopic) && results != null && results.size() > 0) {
								List<String> list = matchMap.get(groupOrTopic);
								for (Iterator<MeetingItemsJsonEntity> iterator = results.iterator(); iterator.hasNext(); ) {
									if (list.contains(String.valueOf(iterator.next().getId()))) {
										iterator.remove();
									}
								}
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LogUtil.d(TAG, "finishSearchMeeting size-->" + (results == null ? 0 : results.size()));
									finishSearchMeeting(query, total, results);
								}
							});
						}

						@Override
						public void onSearchFailed(String keywords, int code, int toastMsgId, int page, int total) {
							showRecord.finishError();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finishSearchMeeting(null, 0, null);
								}
							});
						}
					});
				}
			});
		} catch (Exception e) {
			LogUtil.e(TAG, "search meeting error", e);
		}
	}

	/**
	 * The first reply to arrive builds the adapter from globalSerachMatcher and then adds its
	 * section. staffSearchDetail is recorded only when an adapter already existed and the section
	 * is staff (18502). Its size counts the divider and the tail too: three staff rows plus
	 * divider plus tail give 5.
	 */
	private void searchResultUpdate(int mainId, SparseArray<HashMap<String, String>> searchResult) {
		if (searchList != null) {
			if (globalSearchAdapter == null) {
				globalSearchAdapter = new GlobalSearchAdapter(GlobalSearchActivity.this, globalSerachMatcher);
				searchList.setAdapter(globalSearchAdapter);
				globalSearchAdapter.updateSection(mainId, searchResult);
			} else {
				int staffResultSize = searchResult.size();
				globalSearchAdapter.updateSection(mainId, searchResult);
				// 员工搜索结果
				if (mainId == 18502) {
					staffSearchDetail = Pair.create(System.currentTimeMillis(), staffResultSize);
				}
			}
		}
		refreshSearchHint();
	}

	/**
	 * Uses divider key 34002 with rows from 34003. At most three rows are kept. The tail appears
	 * when total is at least 3, so exactly 3 meetings already get a "meetings" tail. Null or empty
	 * lists clear the section, and non-empty lists count only when keywords equals the trimmed box
	 * text.
	 */
	void finishSearchMeeting(String keywords, int total, List<MeetingItemsJsonEntity> staffs) {
		int mainId = 34002;
		String divideType = "type_meetings_divide";
		if (staffs == null || staffs.size() == 0) {
			searchResultUpdate(mainId, new SparseArray<HashMap<String, String>>(6));
		} else if (searchList != null && search != null && keywords.equals(search.getText().toString().trim())) {

			SparseArray<HashMap<String, String>> searchResult = new SparseArray<HashMap<String, String>>();
			int index = mainId + 1;
			for (MeetingItemsJsonEntity entity : staffs) {
				HashMap<String, String> map = MeetingSearchLogic.getInstance().buildMeetingMatchMap(entity, keywords);
				if (searchResult.size() >= 3) {
					break;
				}
				searchResult.put(index++, map);
			}
			if (searchResult.size() > 0) {
				HashMap<String, String> searchTitleStaff = new HashMap<String, String>();
				searchTitleStaff.put("match_TYPE", divideType);
				searchResult.put(mainId, searchTitleStaff);
			}
			if (total >= 3) {
				HashMap<String, String> searchSubTitleStaff = new HashMap<String, String>();
				searchSubTitleStaff.put("match_TYPE", "type_roam_msg_divide_end");
				searchSubTitleStaff.put("match_load_more_type", "meetings");
				searchResult.put(index, searchSubTitleStaff);
			}
			searchResultUpdate(mainId, searchResult);
		}
		if (globalSearchAdapter != null) {
			globalSearchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 搜索百度员工结果回调
	 */
	void finishSearchStaffs(String keywords, List<ContactEntity> staffs) {
		// Skips the current user and anyone in ContactLogic.searchedFriendIds. The first three
		// remaining staff take keys 18503–18505, and later ones are only counted. The tail key
		// staffs.size() + 18503 is always above the row keys. Example: 13 staff gives 18516. The
		// tail appears only when the list has at least 3 entries and some were left out.
		int mainId = 18502;
		String divideType = "type_staffs_divide";
		if (staffs == null || staffs.size() == 0) {
			searchResultUpdate(mainId, new SparseArray<HashMap<String, String>>(6));
		} else if (searchList != null && search != null && keywords.equals(search.getText().toString().trim())) {

			SparseArray<HashMap<String, String>> searchResult = new SparseArray<HashMap<String, String>>();
			int index = mainId + 1;
			int count = 0; // 超出显示数量的条数
			for (ContactEntity staff : staffs) {
				if (staff.getUid() != AccountUtil.getInstance().getImid()) { // 需要去除掉自己
					if (ContactLogic.searchedFriendIds == null || !ContactLogic.searchedFriendIds.contains(staff.getUid())) { // 看看是否有重复的
						HashMap<String, String> matchItem = new HashMap<>();
						matchItem.put("name", staff.getName());
						matchItem.put("dept", staff.getDept());
						matchItem.put("email", staff.getEmail());
						matchItem.put("hi", staff.getHiId());
						matchItem.put("mobile", staff.getMobile());
						matchItem.put("phone", staff.getPhone());
						matchItem.put("seatNumber", staff.getSeatNumber());
						matchItem.put("username", staff.getUserName());
						matchItem.put("uid", String.valueOf(staff.getUid()));
						matchItem.put("headUrl", staff.getHeadUrl());
						matchItem.put("match_keywords", keywords);
						matchItem.put("match_TYPE", "type_staffs");
						if (searchResult.size() < 3) {
							searchResult.put(index++, matchItem);
						} else {
							count++;
						}
					}
				}
			}
			if (searchResult.size() > 0) {
				HashMap<String, String> searchTitleStaff = new HashMap<String, String>();
				searchTitleStaff.put("match_TYPE", divideType);
				searchResult.put(mainId, searchTitleStaff);
			}
			if (staffs.size() >= 3 && count > 0) {
				HashMap<String, String> searchSubTitleStaff = new HashMap<String, String>();
				searchSubTitleStaff.put("match_TYPE", "type_roam_msg_divide_end");
				searchSubTitleStaff.put("match_load_more_type", "staffs");
				searchResult.put(staffs.size() + mainId + 1, searchSubTitleStaff);
			}
			searchResultUpdate(mainId, searchResult);
		}
		if (globalSearchAdapter != null) {
			globalSearchAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Cancels the pending task, then requires a keyword of two or more characters. Report record
	 * 20 is opened here. When the task runs, it cancels any corporate-user search in flight before
	 * starting a new one. Staff whose uid is listed under "type_staffs" are removed. Both success
	 * (code 0) and failure are posted as SearchEmployeeFinishEvent on the bus, to be matched
	 * against the box text on the UI thread.
	 */
	private void doSearchStaffs(@Nullable final HashMap<String, List<String>> matchMap, final String keyword_) {
		if (searchStaffsTimer != null) {
			searchStaffsTimer.cancel();
		}
		if (keyword_ == null || keyword_.length() < 2) {
			return;
		}
		final UnifiedSearchReport.ShowRecord showRecord = unifiedSearchReport.getCurrentProcess().getOrCreateShow(20);
		showRecord.markStart();
		searchStaffsTimer = new DelayedTask(new Runnable() {
			@Override
			public void run() {
				CorpuserSearchLogic.getInstance().cancelSearch();
				CorpuserSearchLogic.getInstance().searchCorpusers(keyword_, 0, 13, new PagedSearchCallback<ContactEntity>() {
					@Override
					public void onSearchResult(String query, List<ContactEntity> results, int page, int total) {
						showRecord.finishOk(results == null ? 0 : results.size());
						if (matchMap != null && matchMap.containsKey("type_staffs") && results != null && results.size() > 0) {
							List<String> list = matchMap.get("type_staffs");
							for (Iterator<ContactEntity> iterator = results.iterator(); iterator.hasNext(); ) {
								if (list.contains(String.valueOf(iterator.next().getUid()))) {
									iterator.remove();
								}
							}
						}
						SearchEmployeeFinishEvent event = new SearchEmployeeFinishEvent();
						event.setQuery(query);
						event.setCode(0);
						event.setPage(page);
						event.setTotal(total);
						event.setResult(results);
						HiApplication.getInstance().postBusEvent(event);
					}

					@Override
					public void onSearchFailed(String keywords, int code, int toastMsgId, int page, int total) {
						showRecord.finishError();
						SearchEmployeeFinishEvent event = new SearchEmployeeFinishEvent();
						event.setQuery(keywords);
						event.setCode(code);
						event.setPage(page);
						event.setTotal(total);
						event.setToastMsgId(toastMsgId);
						HiApplication.getInstance().postBusEvent(event);
					}
				}, false);
			}
		});
	}

	/**
	 * An empty box always clears the staff section. Otherwise an event is applied only if its
	 * query equals the current trimmed text, so replies for older text are ignored.
	 */
	@Subscribe
	public void onSearchEmployeeFinishEvent(final SearchEmployeeFinishEvent event) {
		if (event != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (search == null) {
						return;
					}
					String text = search.getText().toString();
					if (TextUtils.isEmpty(text)) {
						finishSearchStaffs(null, null);
					} else if (text.trim().equals(event.getQuery())) {
						// Code 0 applies the results. Codes 444, 18010 and 18011 clear the section
						// silently. The 18000–180100 group clears it and shows a toast when an id
						// is given. Any other code leaves the section as it was. The query must
						// equal the trimmed text exactly, case included.
						switch (event.getCode()) {
							case 0:
								LogUtil.d(TAG, "finishSearchStaffs size-->" + (event.getResult() == null ? "0" : "" + event.getResult().size()));
								finishSearchStaffs(event.getQuery(), event.getResult());
								break;
							case 444:
								finishSearchStaffs(null, null);
								break;
							case 18000:
							case 18001:
							case 18002:
							case 18050:
							case 180100:
								finishSearchStaffs(null, null);
								if (event.getToastMsgId() > 0) {
									Toast.makeText(GlobalSearchActivity.this, event.getToastMsgId(), Toast.LENGTH_LONG).show();
								}
								break;
							case 18010:
							case 18011:
								finishSearchStaffs(null, null);
								break;
							default:
								break;
						}
					}
				}
			});
		}
	}

	/**
	 * For an authed corp, the hint shows only for exactly one character with no adapter or no
	 * results. "a" with an empty adapter shows it, while "ab" always hides it. Otherwise, any
	 * non-empty text with no adapter or no results shows the hint. Nothing changes while
	 * isGlobalSearching is true.
	 */
	void refreshSearchHint() {
		if (!isGlobalSearching) {
			boolean needHint = false;
			if(CorpLogic.getInstance().isCurrentCorpAuthed()) {
				String keywords = search.getEditableText().toString();
				needHint = keywords.length() == 1;
				if (keywords.length() == 0) {
					searchHint.setVisibility(View.GONE);
				} else if (needHint) {
					if (globalSearchAdapter == null) {
						searchHint.setVisibility(View.VISIBLE);
					} else if (globalSearchAdapter.isResultEmpty()) {
						searchHint.setVisibility(View.VISIBLE);
					} else {
						searchHint.setVisibility(View.GONE);
					}
				} else {
					searchHint.setVisibility(View.GONE);
				}
			} else {
				if (search != null) {
					needHint = search.getEditableText().toString().length() == 0;
					if (needHint) {
						searchHint.setVisibility(View.GONE);
					} else {
						if (globalSearchAdapter == null) {
							searchHint.setVisibility(View.VISIBLE);
						} else if (globalSearchAdapter.isResultEmpty()) {
							searchHint.setVisibility(View.VISIBLE);
						} else {
							searchHint.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	@Override
	public void onVoiceStart() {
		oldSearch = search.getText().toString();
	}

	/**
	 * Replaces the box with base plus partial text. Base "meet" with "ing" gives "meeting", and a
	 * later "ing room" gives "meeting room". Each setText runs afterTextChanged and so a new
	 * search, and the cursor is moved to the end.
	 */
	@Override
	public void onTempVoice(CharSequence text) {
		search.setText(new SpannableStringBuilder(oldSearch).append(text));
		search.setSelection(search.length());
	}

	/**
	 * Adopts the current text as the new base, so a later voice session appends after it.
	 */
	@Override
	public void onExist() {
		oldSearch = search.getText().toString();
		search.setSelection(oldSearch.length());
	}

	@Override
	public void onResultVoice(CharSequence text) {
		search.setText(new SpannableStringBuilder(oldSearch).append(text));
		search.setSelection(search.length());
	}

	/**
	 * Hides the keyboard whatever isShowing says.
	 */
	@Override
	public void dismissBoardListener(boolean isShowing) {
		KeyboardUtil.hideKeyboard(search);
	}

	/**
	 * No voice result is kept here, and sending from the voice view is refused.
	 */
	@Override
	public boolean hasVoiceResult() {
		return false;
	}

	@Override
	public boolean onMsgSender(String msg) {
		return false;
	}

	/**
	 * The long-press, video and download callbacks of the web view and download interfaces are
	 * accepted and ignored.
	 */
	@Override
	public void onLongPressImgAnchor(String url) {

	}

	@Override
	public void onLongPressSrcAnchor(String url) {

	}

	@Override
	public void onLongPressNumber(String number) {

	}

	@Override
	public void onLongPressEmail(String email) {

	}

	@Override
	public void onLongPressGEO(String address) {

	}

	@Override
	public void onPlayVideo(String videoUrl) {

	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

	}

	@Override
	public void onDownloadFlash(String flashContentUrl) {

	}

	/**
	 * Hides the keyboard only when the view is attached (has a window token), is focusable and the
	 * input method is active. A null view is ignored.
	 */
	static void closeKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder token = view.getWindowToken();
			if (imm != null && token != null && view.isFocusable() && imm.isActive()) {
				imm.hideSoftInputFromWindow(token, 0);
			}
		}
	}

}
