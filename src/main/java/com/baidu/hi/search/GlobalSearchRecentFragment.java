/*
 * Shows the global search screen's recent-search history as a four-column grid and sends a tap on
 * each record to the screen that fits its view holder's class. onAttach records whether the host
 * is GlobalSearchEappActivity. That flag chooses which history GlobalSearchRecentHelper loads in
 * onCreateView and on each GlobalSearchDataChange, and what the clear button clears. The helper
 * reads the database off the main thread and calls back showItems, which switches between
 * placeholder and list and hands the records to the adapter. The fragment joins the application
 * bus in onCreateView and leaves it in onDestroy, so the two @Subscribe handlers only fire between
 * those calls.
 */
package com.baidu.hi.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.GlobalSearchActivity;
import com.baidu.hi.activities.GlobalSearchEappActivity;
import com.baidu.hi.activities.MeetingDetailActivity;
import com.baidu.hi.activities.PhoneContactDetail;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.mdc.interpreter.utils.StringUtils;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.search.event.GlobalSearchClear;
import com.baidu.hi.search.event.GlobalSearchDataChange;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索主页面内容
 */
public class GlobalSearchRecentFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreateView, so every later branch on it (what to load,
     * what to clear, whether the placeholder shows) sees the host's kind.
     */
    private boolean isEappSearch = false;
    /**
     * Assigned in initRecyclerView; GlobalSearchRecentHelper reads it to scroll the list after it
     * drops an inaccessible record.
     */
    public RecyclerView mRecyclerView;
    /**
     * The helper posts its main-thread work for topic and group taps to this view's queue, so it
     * must be inflated before any tap.
     */
    public View rootView;    //最近搜索容器View
    /**
     * 最近搜索列表使用的adapter
     */
    private SearchResultAdapter adapter;

    /**
     * Created in onCreateView with this fragment, which it calls back through showItems, addItem,
     * rootView and mRecyclerView.
     */
    GlobalSearchRecentHelper recentHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isEappSearch = context instanceof GlobalSearchEappActivity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.global_recent_fragment, container, false);
        recentHelper = new GlobalSearchRecentHelper(this);
        // The eapp history load gets no listener, so no item count is reported in that mode.
        if (isEappSearch) {
            recentHelper.reloadEappItems();
        } else {
            recentHelper.loadRecentItems(new GlobalSearchRecentHelper.DataLoadedListener() {
                @Override
                public void onDataLoaded(int itemNum) {
                    // Runs on the main thread right after showItems; the count is reported only
                    // when the host is the plain GlobalSearchActivity.
                    if (getActivity() != null && getActivity() instanceof GlobalSearchActivity) {
                        GlobalSearchLogic.reportRecentChoiceItemNum(itemNum);
                    }
                }
            });
        }
        /*无公司*/
        final TextView bgTxt = (TextView) rootView.findViewById(R.id.bg_search_staff);
        // With no current corp the background hint text is swapped for search_contact_txt.
        if (!CorpLogic.getInstance().hasCurrentCorp()) {
            bgTxt.setText(R.string.search_contact_txt);
        }
        initRecyclerView();
        setupClearButton(isEappSearch);
        // Registration comes after recentHelper and the adapter exist, because both bus handlers
        // use the helper; Otto does not replay events posted before this call.
        HiApplication.getInstance().registerBus(this);
        return rootView;
    }

    /**
     * The click clears nothing itself: it posts a GlobalSearchClear carrying the mode, which
     * reaches onGlobalSearchClear below and any other bus subscriber, then reports choice option
     * 1.
     */
    private void setupClearButton(final Boolean isEapp) {
        final View view = rootView.findViewById(R.id.btn_clear);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalSearchClear event = new GlobalSearchClear(isEapp);
                HiApplication.getInstance().postBusEvent(event);

                GlobalSearchLogic.reportRecentChoiceOption(1);
            }
        });
        expandTouchArea(view);
    }

    /**
     * Waits 300 ms so the button has been laid out, because getHitRect returns its bounds in
     * parent coordinates and those are empty before layout. Each side then grows by 20 px. For
     * example, a hit rect of (100,40)-(140,80) becomes (80,20)-(160,100), so touches up to 20 px
     * outside the button still reach it.
     */
    private void expandTouchArea(final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= 20;
                bounds.right += 20;
                bounds.left -= 20;
                bounds.bottom += 20;
                // The parent holds a single touch delegate, so setting this one replaces any
                // delegate the parent already had.
                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
                ((View) view.getParent()).setTouchDelegate(touchDelegate);
            }
        }, 300);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_recent);
        // Four columns, built with the application context rather than the fragment's activity.
        GridLayoutManager layoutManager = new GridLayoutManager(HiApplication.context, 4);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        // The branch is chosen by the view holder's class, not by a field of the record. Each
        // branch reads the ids it needs from the record's extras map, and most end by reporting a
        // choice option code.
        adapter = new SearchResultAdapter ( new SearchResultAdapter.OnResultClickListener () {
            @Override
            public void onResultClick(SearchRecord entity, RecyclerView.ViewHolder viewHolder) {
                //跳转搜索到具体内容
                if (viewHolder instanceof SearchResultAdapter.EappViewHolder) {
                    // The eapp is looked up in the local database by its "id" extra. An empty id
                    // skips navigation, but option 6 is still reported.
                    String eappId = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "id");
                    if (!StringUtils.isEmpty(eappId)) {
                        EappEntity eapp = (EappEntity) EappDBUtil.getInstance().get(eappId);
                        if (eapp != null) {
                            // State 5 starts the eapp directly. Any other state logs
                            // EappReport(18), stores the entity with ActiveEappManager and then
                            // opens the detail page, but only while the fragment is still
                            // attached.
                            if (eapp.getState() == 5) {
                                EappLogic.getInstance().startEapp(getActivity(), eapp);
                            } else {
                                EappReport report = new EappReport(18);
                                LogReporter.getInstance().reportLogDirect(report);
                                Intent intent = new Intent(getActivity(),
                                    EappDetailActivity.class);
                                ActiveEappManager.getInstance().setCurrentEapp(eapp);
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    activity.startActivity(intent);
                                }
                            }
                        } else {
                            LogUtil.e("global search develop",
                                "EappEntity not found");
                        }
                    }
                    GlobalSearchLogic.reportRecentChoiceOption(6);
                } else if (viewHolder instanceof SearchResultAdapter.TopicViewHolder ||
                        viewHolder instanceof SearchResultAdapter.SearchTopicViewHolder) {
                    // Topic and group taps go through the helper because their access check runs
                    // on a pool thread before anything opens.
                    recentHelper.openTopic(entity);
                    GlobalSearchLogic.reportRecentChoiceOption(4);

                } else if (viewHolder instanceof SearchResultAdapter.GroupViewHolder ||
                        viewHolder instanceof SearchResultAdapter.SearchGroupViewHolder) {
                    recentHelper.openGroup(entity);
                    GlobalSearchLogic.reportRecentChoiceOption(2);

                } else if (viewHolder instanceof SearchResultAdapter.PublicViewHolder) {
                    // The "_id" extra must parse as a long; parseLong throws NumberFormatException
                    // otherwise, before the stat report or navigation runs.
                    long userImid = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id"));
                    StatEventReportUtil.reportGlobalSearchPublic();
                    ActivityNavigator.startActivityWithMixedExtras(getActivity(), Chat.class,
                            "chatUserImid", userImid,
                            "chat_intent_type", 7,
                            "chat_from", "global_search");
                    GlobalSearchLogic.reportRecentChoiceOption(5);

                } else if (viewHolder instanceof SearchResultAdapter.FriendViewHolder) {
                    long userImid = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id"));
                    ActivityNavigator.startActivityWithStringExtra(getActivity(), Chat.class, "chatUserImid"
                            , userImid, "chat_from", "global_search");
                    StatEventReportUtil.reportGlobalSearchFriend();
                    GlobalSearchLogic.reportRecentChoiceOption(3);
                } else if (viewHolder instanceof SearchResultAdapter.StaffViewHolder) {
                    // Staff records carry their id under "uid", not "_id".
                    long userImid = Long.parseLong(GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "uid"));
                    StatEventReportUtil.reportGlobalSearchStaffClick();
                    // A uid of 0 shows the nobind toast, and a uid equal to the signed-in user's
                    // imid shows the self toast. Only other uids open a chat, but option 3 is
                    // reported in every case, the same code as a friend tap.
                    if (userImid == 0) {//未同步通讯录且不是好友
                        Toast.makeText(getActivity(), R.string.bdstaff_search_nobind, Toast.LENGTH_LONG).show();
                    } else if (userImid == AccountUtil.getInstance().getNowUser().imid) {//点击自己头像
                        Toast.makeText(getActivity(), R.string.bdstaff_search_self, Toast.LENGTH_LONG).show();
                    } else {
                        ActivityNavigator.startActivityWithStringExtra(getActivity(), Chat.class,
                                "chatUserImid",
                                userImid,
                                "chat_from",
                                "global_search");
                    }
                    GlobalSearchLogic.reportRecentChoiceOption(3);
                } else if (viewHolder instanceof SearchResultAdapter.MeetingViewHolder) {
                    // Copies four extras into a new map for the meeting page; unlike most
                    // branches, this one reports no choice option.
                    String id = GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "_id");
                    Map<String, String> extras = new HashMap<>();
                    extras.put("_id", id);
                    extras.put("name", GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "name"));
                    extras.put("address", GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "address"));
                    extras.put("phone", GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "phone"));
                    ActivityNavigator.startActivityWithMap(getActivity(), MeetingDetailActivity.class, extras);
                } else if (viewHolder instanceof SearchResultAdapter.PhoneContactViewHolder) {
                    // Passes the record's phone_num together with a fixed type value of 2, and
                    // starts the page only while the fragment is attached.
                    Intent intent = new Intent(getActivity(), PhoneContactDetail.class);
                    // 关联的手机号
                    intent.putExtra("phone_contact_detail_phone_key",
                            GlobalSearchLogic.getValueOrEmpty(entity.getExtras(), "phone_num"));
                    // 联系人的 type
                    intent.putExtra("phone_contact_detail_type_key",
                            2);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.startActivity(intent);
                    }
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
        // Any touch on the list, including the first down event of a tap, finishes the host when
        // it is either search activity. Returning false leaves the event unconsumed, so the
        // RecyclerView still receives it.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof GlobalSearchActivity ||
                        getActivity() instanceof GlobalSearchEappActivity) {
                    getActivity().finish();
                }

                return false;
            }
        });
    }

    /**
     * With the eapp flag set, only eapp history is deleted; otherwise the whole search history is
     * cleared. Both paths end with the list shown empty.
     */
    @Subscribe
    public void onGlobalSearchClear(GlobalSearchClear event) {
        if (event.isClearEapp()) {
            recentHelper.clearEappItems();
        } else {
            recentHelper.clearAll();
        }
    }

    /**
     * Reloads the current mode's history. No listener is passed here, so a data change does not
     * report the item count again.
     */
    @Subscribe
    public void onGlobalSearchDataChange(GlobalSearchDataChange event) {
        if (isEappSearch) {
            recentHelper.reloadEappItems();
        } else {
            recentHelper.loadRecentItems(null);
        }
    }

    /**
     * Hands the record to the adapter's removeItem; the helper calls this when a tapped topic or
     * group is no longer accessible.
     */
    public void addItem(SearchRecord item) {
        adapter.removeItem(item);
    }

    /**
     * 显示最近搜索的列表
     */
    public void showItems(List<SearchRecord> items) {
        // An empty list shows the placeholder and hides the list, but eapp mode then hides the
        // placeholder too, so neither is visible.
        if (items.size() == 0) {
            rootView.findViewById(R.id.layout_placeholder).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_list).setVisibility(View.GONE);
            if (isEappSearch) {
                rootView.findViewById(R.id.layout_placeholder).setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.layout_placeholder).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_list).setVisibility(View.VISIBLE);
        }

        // Runs for empty lists as well, so the old rows are replaced even after a clear.
        adapter.setData(items);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerBus call in onCreateView.
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }
}
