/*
 * Lets the user pick one share target, either from a conversation list or from a search overlay,
 * and hands the pick to the selector activity returned by getSecondActivity. onCreate reads
 * mSelectParameters right after super.onCreate, so initParam must have set it by then. Some list
 * rows open a follow-up picker after setting a SelectCallback that appends this activity to the
 * chain of caller screens; the other rows call select directly. Search queries are answered by
 * ContactLogic, and clicked results are mapped to a type code before select. Back and cancel
 * report a null selection, while bus events and handler messages refresh the staff search or the
 * list.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.adapter.ShareSingleTargetListAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class ShareTargetSelect extends BaseActivity {

    private final static String TAG = "ShareTargetSelect";
    /**
     * Built in initListView; handleMessage null-checks it, so messages that arrive before it
     * exists are ignored.
     */
    ShareSingleTargetListAdapter conversationListAdapter;

    /* 搜索结果界面 */
    SearchOverlay searchListView;

    /** 搜索入口按钮 **/
    private TextView tvContactSearch;
    /**
     * Its top edge gives the vertical position the search overlay is created with.
     */
    private RelativeLayout searchBox;

    /** actionbar */
    private NaviBar navibarLayout;

    /** 要返回的值 */
    private final SparseArray<List<Long>> selectedIds = new SparseArray<List<Long>>();

    /** 传递过来的参数 */
    SelectParameters mSelectParameters;

    /**
     * Set from getSecondActivity in initParam; every result path checks it for null and sends
     * nothing when it is absent.
     */
    SelectActivity selectActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        // Registering on the application bus lets onAuthedChangeEvent receive events; onDestroy
        // unregisters the same instance.
        HiApplication.getInstance().registerBus(this);
        initListView();
        // mSelectParameters must be non-null here; a null title leaves the bar's title unchanged.
        if (mSelectParameters.getTitle() != null) {
            navibarLayout.setTitle(mSelectParameters.getTitle());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.share_target_select;
    }

    @Override
    protected void initView(Context context) {
        navibarLayout = (NaviBar) findViewById(R.id.navibar_layout);
        // the bar takes the status bar's place, which the search overlay slides away with it
        setCustomizeNaviBar(R.id.navibar_layout);

        // The editable search field is hidden and the tappable search_tv is shown instead; tapping
        // it opens the overlay through startSearch.
        findViewById(R.id.search_edit).setVisibility(View.GONE);

        tvContactSearch = (TextView) findViewById(R.id.search_tv);
        tvContactSearch.setVisibility(View.VISIBLE);
        searchBox = (RelativeLayout) findViewById(R.id.search_box);

        // The navi bar's forward button is relabelled as a cancel action and wired to
        // cancelListener.
        navibarLayout.setForwardTitle(getResources().getString(R.string.forward_cancel));
        navibarLayout.setForwardVisibility(View.VISIBLE);
        navibarLayout.setForwardListener(cancelListener);
    }

    @Override
    protected void initParam(Context context) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getParcelable("parameters") != null) {
            mSelectParameters = (SelectParameters) bundle.getParcelable("parameters");
        }
        BaseBridgeActivity st = getSecondActivity();
        if (st != null) {
            selectActivity = st;
        }
    }

    public SelectActivity getSelectActivity(){
        return selectActivity;
    }

    /**
     * 点击选中会话，如果有第二个activity则回调给第二个activity
     * 点击选中会话，只支持单选
     */
    void select(final long imid, final int type) {
        LogUtil.i(TAG, "ShareTargetSelect::select imid->" + imid + "type->" + type);
        // Clearing first discards earlier picks, so the array holds only this one; for example, id
        // 42 with type 2 gives {2: [42]}.
        selectedIds.clear();
        List<Long> ids = selectedIds.get(type);
        if (ids == null) {
            ids = new ArrayList<>();
        }
        ids.add(imid);
        selectedIds.put(type, ids);

        // Only a single-target limit with a selector present delivers the pick. If the selector
        // has no callback yet, ShareLogic.selectVCardTarget is called on it first, and the caller
        // array holds just this activity.
        if (mSelectParameters.getLimit() == 1 && selectActivity != null) {
            if (selectActivity.getSelectCallback() == null) {
                ShareLogic.getInstance().selectVCardTarget(selectActivity);
            }
            selectActivity.onSelectFinish(new SelectActivity[] {this}, selectedIds);
        }
    }

    /** 选择手机号 */
    void select(String phoneNum, final int type){
        LogUtil.i(TAG, "ShareTargetSelect::select phoneNum->" + phoneNum + "type->" + type);
        // Phone numbers travel in their own SparseArray of strings, keyed by type, and go to
        // onSelectPhoneNumFinish under the same limit and selector conditions as the id variant.
        SparseArray<List<String>> selectedPhoneNums = new SparseArray<List<String>>();
        List<String> phoneNums = new ArrayList<>();
        phoneNums.add(phoneNum);
        selectedPhoneNums.put(type, phoneNums);
        if (mSelectParameters.getLimit() == 1 && selectActivity != null) {
            if (selectActivity.getSelectCallback() == null) {
                ShareLogic.getInstance().selectVCardTarget(selectActivity);
            }
            selectActivity.onSelectPhoneNumFinish(new SelectActivity[] {this}, selectedPhoneNums);
        }
    }

    /** Handler接口 */
    private static class MessageHandler extends Handler {
        /**
         * The activity is held weakly so queued messages do not keep it reachable; once it has
         * been collected, messages are dropped.
         */
        private final WeakReference<ShareTargetSelect> activityRef;

        MessageHandler(final ShareTargetSelect activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {

            final ShareTargetSelect activity = activityRef.get();

            // 处理handler消息
            if (null != activity) {
                activity.handleMessage(msg);
            }
        }
    }

    void handleMessage(Message msg) {
        // Each listed code makes the conversation adapter reload its data; every other code is
        // ignored.
        switch (msg.what) {
            // 会话列表变化时重新加载
            case 4122:
            case 4373:
            case 4376:
            case 4377:
            case 36886:
                if (conversationListAdapter != null) {
                    conversationListAdapter.loadData();
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * Bound weakly to this activity and returned from initHandler.
     */
    private final Handler handler = new MessageHandler(this);

    @Override
    protected void initListener(Context context) {
        tvContactSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startSearch();
            }
        });

        // The back arrow shares onBackPressed's logic, so it closes an open search before anything
        // else.
        navibarLayout.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });
    }

    @Override
    protected void checkFling(int flingType) {
        // 不需要滑动手势
    }

    @Override
    public void onBackPressed() {
        // The overlay counts as open when the root layout contains a layout_root view; back then
        // only closes the search. relativeLayout stays null until startSearch first runs.
        // Otherwise, under a single-target limit, the selector receives a null selection;
        // super.onBackPressed is never called here.
        if (relativeLayout != null && relativeLayout.findViewById(R.id.layout_root) != null) {
            if (searchListView != null) {
                searchListView.closeSearch();
            }
        } else {
            if (mSelectParameters.getLimit() == 1 && selectActivity != null) {
                if (selectActivity.getSelectCallback() == null) {
                    ShareLogic.getInstance().selectVCardTarget(selectActivity);
                }
                selectActivity.onSelectFinish(new SelectActivity[] {this}, null);
            }
        }
    }

    /**
     * Unlike back, cancel reports a null selection whenever a selector exists, regardless of the
     * limit, then records a cancel statistic and finishes this screen.
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectActivity != null) {
                selectActivity.onSelectFinish(new SelectActivity[] {ShareTargetSelect.this}, null);
            }
            StatEventReportUtil.reportVcardSelectorCancel();//统计页面取消操作
            finish();
        }
    };

    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;

    void startSearch() {

        // The root and content layouts are looked up on every call, but the overlay is created
        // only once and later calls just reshow it.
        relativeLayout = (RelativeLayout) findViewById(R.id.root_layout);
        linearLayout = (LinearLayout) findViewById(R.id.content_layout);
        // This is the box's top edge in pixels relative to its parent, passed to the overlay as
        // its starting position.
        final float top = searchBox.getTop();
        if (searchListView == null) {
            searchListView = new SearchOverlay(this, relativeLayout, linearLayout, top, new SearchOverlay.SearchEventListener() {
                @Override
                public void onQueryChanged(String query) {
                    // Each query change runs a search restricted by the same selection parameters;
                    // results are delivered to the overlay's own listener.
                    ContactLogic.getInstance().searchByParameters(mSelectParameters, query,
                            searchListView.getGlobalSearchListener(), false);
                }

                @Override
                public void onResultClick(AdapterView<?> parent, View view, int position, long id) {
                    int dialogSelectType = -1;
                    // The row's tag tells which kind of result was tapped. Friends and staff map
                    // to type 1, groups to 2, topics to 6 and public accounts to 7, and any other
                    // kind leaves both values at -1.
                    GlobalSearchAdapter.BaseHolder tag = (GlobalSearchAdapter.BaseHolder) view.getTag();
                    long curSelectedContactId = -1;

                    //选人
                    if(ObjectUtils.equals(tag.type, "friends")){
                        curSelectedContactId = tag.id;
                        dialogSelectType = 1;
                    }
                    //选群
                    else if(ObjectUtils.equals(tag.type, "groups")){
                        curSelectedContactId = tag.id;
                        dialogSelectType = 2;
                    }
                    //选话题
                    else if(ObjectUtils.equals(tag.type, "topics")){
                        curSelectedContactId = tag.id;
                        dialogSelectType = 6;
                    }
                    //选员工
                    else if(tag.type.equals("staffs")){
                        curSelectedContactId = tag.id;
                        dialogSelectType = 1;
                    }
                    //选企业公众号
                    else if(ObjectUtils.equals(tag.type, "public")){
                        curSelectedContactId = tag.id;
                        dialogSelectType = 7;
                    }
                    //选手机号联系人
                    else if (ObjectUtils.equals(tag.type, "hi_phone_contact")){
                        // Phone contacts carry a number instead of an id, so they take the string
                        // select with type 11 and skip the id checks below.
                        GlobalSearchAdapter.PhoneContactHolder holder = (GlobalSearchAdapter.PhoneContactHolder) tag;
                        String phoneNum = holder.phoneNum;
                        select(phoneNum, 11);
                        return;
                    }

                    //串换后的结果是自己
                    if (curSelectedContactId == AccountUtil.getInstance().getImid()) {
                        Toast.makeText(ShareTargetSelect.this, R.string.self_selected, Toast.LENGTH_LONG).show();
                    }
                    //串换后的结果是未激活的staff用户
                    else if (curSelectedContactId == 0) {
                        Toast.makeText(ShareTargetSelect.this, R.string.bdstaff_search_nobind, Toast.LENGTH_LONG).show();
                    }
                    //其他情况
                    else if (curSelectedContactId != -1) {
                        String bdId = null;
                        String passportId = null;
                        // Only staff results supply the baiduId and passportId fields; every other
                        // kind passes nulls for them to addContact.
                        if (tag instanceof GlobalSearchAdapter.StaffListHolder) {
                            GlobalSearchAdapter.StaffListHolder holder = (GlobalSearchAdapter.StaffListHolder) tag;
                            bdId = holder.baiduId;
                            passportId = holder.passportId;
                        }
                        ContactManager.getInstance().addContact(curSelectedContactId, bdId, null, passportId);//把选中的联系人加到联系人表
                        select(curSelectedContactId, dialogSelectType);
                    }
                }

                @Override
                public void onResultLongClick(AdapterView<?> parent, View view, int position, long id) {

                }

                // Both overlay visibility callbacks are forwarded to this activity's layout
                // adjustments below.
                @Override
                public void showAmEndProcessor() {
                    ShareTargetSelect.this.showAmEndProcessor();
                }

                @Override
                public void hideAmEndProcessor() {
                    ShareTargetSelect.this.hideAmEndProcessor();
                }
            });
        }

        // Every call reshows the overlay with the hint and re-enables its cancel button and staff
        // search.
        searchListView.showWithHint(getString(R.string.hint_search_btn));
        searchListView.setCancelVisible(true);
        searchListView.setStaffSearchEnabled(true);
    }

    void showAmEndProcessor() {
        // The content is restored to full size and pinned to the parent's top, the friends cache
        // is cleared, and the search entry is shown again. It uses linearLayout, so it needs
        // startSearch to have run first.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        linearLayout.setLayoutParams(params);
        FriendsDBUtil.getInstance().clearCache();
        tvContactSearch.setVisibility(View.VISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    void hideAmEndProcessor() {
        // The new params drop the ALIGN_PARENT_TOP rule that showAmEndProcessor adds; like that
        // method, this needs linearLayout from startSearch.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        // the overlay's field takes the search line's place
        tvContactSearch.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        // Only the first event of a back key press is handled, so a held key does not repeat
        // onBackPressed; returning true skips the default key handling.
        if (keyCoder == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCoder, event);
    }

    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.lv_conversation);
        // The adapter is given the selection parameters, which is another reason they must be set
        // before onCreate reaches this call.
        conversationListAdapter = new ShareSingleTargetListAdapter(this, listView, mSelectParameters);
        listView.setAdapter(conversationListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.i(TAG, "ShareTargetSelect::initListView::onItemClick position->" + position);
                // 该类型的条目不响应点击
                if (conversationListAdapter.getItemViewType(position) == 1) {
                    return;
                }
                // View type 0 opens the employee conversation picker, and types 6 and 3 open
                // ShareTargetNewSelectActivity. Type 7 opens the phone contact picker with the
                // string callback, and any other type selects the tapped row right here.
                if (conversationListAdapter.getItemViewType(position) == 0) {
                    Intent it = new Intent();
                    Bundle b = new Bundle();
                    it.putExtras(b);
                    it.setClass(ShareTargetSelect.this, ShareTargetNewConversationForEmployee.class);
                    it.putExtra("parameters", mSelectParameters);
                    setSelectCallBackBeforeStartOtherActivity(it,false);
                } else if (conversationListAdapter.getItemViewType(position) == 6 ||
                        conversationListAdapter.getItemViewType(position) == 3) {
                    Intent intent = new Intent(ShareTargetSelect.this, ShareTargetNewSelectActivity.class);
                    intent.putExtra("parameters", mSelectParameters);
                    // For type 3 the origin starts at 3 and becomes 2 if any activity in the
                    // inherited activities collection is a Share. Because the value is positive,
                    // ShareTargetNewSelectActivity shows its app list.
                    if(conversationListAdapter.getItemViewType(position) == 3){
                        int forwardAppFrom = 3;//聊天主页分享应用
                        for (BaseBridgeActivity activity : activities) {
                            if (activity instanceof Share) {
                                forwardAppFrom = 2;//分享应用入口
                                break;
                            }
                        }
                        intent.putExtra("forward_to_app_from", forwardAppFrom);
                    }
                    setSelectCallBackBeforeStartOtherActivity(intent, false);
                } else if (conversationListAdapter.getItemViewType(position) == 7){
                    Intent it = new Intent(ShareTargetSelect.this, PhoneContactActivity.class);
                    it.putExtra("parameters", mSelectParameters);
                    setSelectCallBackBeforeStartOtherActivity(it, true);
                } else{
                    ShareSingleTargetListAdapter.ItemTag tag = (ShareSingleTargetListAdapter.ItemTag) view.getTag();
                    // The reported id depends on the row's chat type: gid for types 2 and 6,
                    // contactId for every other type including 7. The chat type itself is passed
                    // as the select type.
                    int type = tag.chatType;
                    long info = type == 7 ? tag.contactId: type == 2?
                            tag.gid : type == 6 ? tag.gid: tag.contactId;
                    select(info, type);
                }
            }
        });
    }

    /** 选人聊天之后，如果还有activity需要返回选择到的值 */
    void setSelectCallBackBeforeStartOtherActivity(final Intent intent, boolean isPhoneNumSelect){
        // The callback type follows the picker: strings for phone numbers, Longs for everything
        // else. Either callback is set before startActivity at the end.
        if (isPhoneNumSelect){
            setSelectCallback(new SelectCallback<String>() {
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }

                @Override
                public void onSelectFinish(Activity[] previousActivities, SparseArray<List<String>> selectedPhoneNum) {
                    // A null caller array counts as empty. The new array copies the callers and
                    // appends this activity, so [A, B] becomes [A, B, this] and the selector gets
                    // every screen in the chain.
                    if (previousActivities == null) {
                        previousActivities = new Activity[0];
                    }
                    Activity[] activities = new Activity[previousActivities.length + 1];
                    System.arraycopy(previousActivities, 0, activities, 0, activities.length - 1);
                    activities[activities.length - 1] = ShareTargetSelect.this;

                    // The phone-number result is forwarded without the single-target limit check
                    // that select applies; only the selector's presence is checked.
                    if (selectActivity != null) {
                        if (selectActivity.getSelectCallback() == null) {
                            ShareLogic.getInstance().selectVCardTarget(selectActivity);
                        }
                        selectActivity.onSelectPhoneNumFinish(activities, selectedPhoneNum);
                    }
                }
            });
        } else{
            setSelectCallback(new SelectCallback<Long>() {
                @Override
                public int describeContents() {
                    return 0;
                }
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                }

                @Override
                public void onSelectFinish(Activity[] previousActivities, SparseArray<List<Long>> selectedIds) {

                    // This builds the chain the same way as the phone variant and forwards the id
                    // map to onSelectFinish, again without a limit check.
                    if (previousActivities == null) {
                        previousActivities = new Activity[0];
                    }
                    Activity[] activities = new Activity[previousActivities.length + 1];
                    System.arraycopy(previousActivities, 0, activities, 0, activities.length - 1);
                    activities[activities.length - 1] = ShareTargetSelect.this;

                    if (selectActivity != null) {
                        if (selectActivity.getSelectCallback() == null) {
                            ShareLogic.getInstance().selectVCardTarget(selectActivity);
                        }
                        selectActivity.onSelectFinish(activities, selectedIds);
                    }
                }
            });
        }
        // Started only after the matching callback has been set above.
        startActivity(intent);
    }


    //认证状态变化后重新搜索员工
    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        // A null event, or an overlay that was never opened, makes this a no-op; otherwise the
        // staff search is rerun.
        if (event != null && searchListView != null) {
            searchListView.searchStaff();
        }
    }
}
