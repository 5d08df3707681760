/*
 * Backs the global search list: each row is a string map in a SparseArray, drawn in ascending key
 * order, and its match_TYPE picks one of 16 view types and the create*View method that builds or
 * reuses a holder-tagged row. Most updates copy the key table with copyResults, merge new rows,
 * clear the old array and install the copy, then post a count event and call notifyDataSetChanged.
 * replaceResults keeps the key ranges from 18502, 41503 and 40002 across refreshes. Click handlers
 * open detail screens, call menus or eapp callbacks, and report positions computed by getSectionOf
 * and getCardPosition.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.GlobalSearchEappActivity;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.activities.SpecialFriendData;
import com.baidu.hi.activities.TopicData;
import com.baidu.hi.bean.event.GlobalSearchUiCountChangeEvent;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.eapp.db.EappCategoryDBUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.AppAgentState;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.data.bean.FileListItem;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.search.highlight.SearchHighlighter;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.UnifiedSearchReport;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;
import com.baidu.hi.widget.IconRoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most rows are inflated with a null parent, so the root layout attributes of their layouts are
 * not applied and the list gives each row default params; file and phone-contact rows pass the
 * parent instead.
 */
@SuppressLint("InflateParams")
public class GlobalSearchAdapter extends BaseAdapter {

    // 是否显示好友的在线状态图标
    private boolean showStatusIcon = true;

    // 是否隐藏发起电话图标
    private boolean hidePhoneIcon = false;

    // 是否可以发起普通电话
    boolean allowPhoneCall = true;

    // 用以在UI 上显示高亮内容
    private final int highlightColor = Color.parseColor("#007aff");

    /**
     * Used for resources, inflation and starting screens; the vcard action casts it to Activity,
     * and the eapp header and eapp row controls check whether it is a GlobalSearchEappActivity, so
     * the adapter needs an Activity context.
     */
    final Context context;

    /**
     * Corp flag drawn to the right of a group, topic or roam-message name when its corp id is
     * positive; its bounds are set once in the constructor because setCompoundDrawables draws
     * nothing without them.
     */
    private final Drawable flagDrawable;

    /**
     * Day strings taken once at construction and compared with each file's yyyy-MM-dd create date
     * in createFileView; they are never refreshed, so the today and yesterday labels count from
     * the day the adapter was made.
     */
    private final String today;
    private final String yesterday;
    private final String dayBeforeYesterday;
    private final LayoutInflater mInflater;
    /**
     * Row table read by every method: position n is the row at the n-th smallest key, and a null
     * value is drawn as a section separator. The setters replace this reference and clear the
     * previous array, so a caller holding an old array sees it emptied.
     */
    SparseArray<HashMap<String, String>> resultArray;

    /**
     * Set by setShowLocalResults; turning it off also swaps in an empty row table there.
     */
    private boolean showLocalResults = true;

    private boolean compactMode = false;

    /**
     * Keeps the caller's array itself, not a copy, so the later setters clear that same array in
     * place before installing their own.
     */
    public GlobalSearchAdapter(Context context, SparseArray<HashMap<String, String>> resultArray) {
        this.context = context;
        flagDrawable = this.context.getResources().getDrawable(R.drawable.e_flag_icon);
        flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
        today = DateUtils.getToday();
        yesterday = DateUtils.getYesterday();
        dayBeforeYesterday = DateUtils.getDayBeforeYesterday();
        mInflater = LayoutInflater.from(this.context);

        this.resultArray = resultArray;
    }

    /**
     * Read on the next bind of a friend row; no notify is sent, so rows already on screen keep
     * their phone icon until they are redrawn.
     */
    public void setHidePhoneIcon(boolean hidePhoneIcon) {
        this.hidePhoneIcon = hidePhoneIcon;
    }

    /**
     * Must be set before eapp rows are bound in a GlobalSearchEappActivity with an authed corp,
     * because the row and add-button handlers there call it directly.
     */
    public void setActionListener(EappActionListener eappActionListener) {
        this.eappActionListener = eappActionListener;
    }

    EappActionListener eappActionListener;

    /**
     * Eapp row callbacks; position is the adapter position captured when the row was bound.
     */
    public interface EappActionListener {

        void onAddClick(View v, int position);

        void onItemClick(View v, int position);
    }

    /**
     * When false, call menus leave out the phone-number entry and the vcard export and keep voip
     * and the hibox transfer; the flag is read on each tap, not at bind time.
     */
    public void setAllowPhoneCall(boolean allowPhoneCall) {
        this.allowPhoneCall = allowPhoneCall;
    }

    /**
     * 刷新列表，保留原有三段固定区间的结果
     */
    public synchronized void replaceResults(SparseArray<HashMap<String, String>> resultArrayIn) {
        // Carries three fixed key ranges from the current rows into the new set: the 50 keys from
        // 18502 (the range updateSection clears for setStaffResults), the 5 from 41503 (the rows
        // updateGroup, updateTopic and updateFriend search) and the 10 from 40002 (the slots
        // setEappResult writes). A friend row at key 200 is dropped unless resultArrayIn has it,
        // while a staff row at 18505 stays.
        SparseArray<HashMap<String, String>> copyArray = copyResults();
        if (copyArray != null) {
            for (int i = 0; i < 50; i++) {
                HashMap<String, String> item = copyArray.get(18502 + i);
                if (item != null) {
                    // append falls back to put when the key is not above the current last key, so
                    // a kept row replaces an incoming row at the same key; the copy wins.
                    resultArrayIn.append(18502 + i, item);
                }
            }
            for (int i = 0; i < 5; i++) {
                HashMap<String, String> time = copyArray.get(41503 + i);
                if (time != null) {
                    resultArrayIn.append(41503 + i, time);
                }
            }
            for (int i = 0; i < 10; i++) {
                HashMap<String, String> item = copyArray.get(40002 + i);
                if (item != null) {
                    resultArrayIn.append(40002 + i, item);
                }
            }
        }
        // The old array is emptied, but its maps live on in the new set; rows are shared between
        // the tables, not copied.
        if (resultArray != null) {
            resultArray.clear();
        }
        resultArray = resultArrayIn;
        // The count event goes out before the list redraws, as on every full replacement.
        notifyCountChanged();
        notifyDataSetChanged();
    }

    /**
     * 刷新Eapp列表
     */
    public synchronized void setEappResult(SparseArray<HashMap<String, String>> resultArrayIn) {
        LogUtil.I("GlobalSearchAdapter", "EAPPSearch::notifyEappDataChange:: ");
        // Null or empty input returns early, so this method can add or replace eapp rows but never
        // empties the eapp slots.
        if (resultArrayIn == null || resultArrayIn.size() == 0) {
            return;
        }
        // The input is read by count, not by its keys: slots 40002 to 40002+size-1 are looked up,
        // so its rows must sit densely from 40002. An input of size 3 keyed 40002, 40003 and 40012
        // fills only the first two slots and empties 40004.
        final int eappListSize = resultArrayIn.size();
        SparseArray<HashMap<String, String>> tempEappArray = copyResults();
        if (eappListSize == 0) {
            tempEappArray.remove(40002);
        }
        // With no rows installed the copy is null, nothing is merged and resultArray stays null.
        if (tempEappArray != null) {
            for (int i = 0; i < eappListSize; i++) {
                HashMap<String, String> textItem = resultArrayIn.get(40002 + i);
                // Each slot in range is removed before the new row goes in, so a slot the input
                // leaves empty loses its old row instead of keeping it.
                tempEappArray.remove(40002 + i);
                if (textItem != null) {
                    tempEappArray.append(40002 + i, textItem);
                }
            }
        }
        if (resultArray != null) {
            resultArray.clear();
        }
        resultArray = tempEappArray;
        notifyCountChanged();
        notifyDataSetChanged();
    }

    /**
     * 更新当前页中的漫游消息的信息
     *
     * @param roamMsgResults 漫游消息的Map
     */
    public synchronized void setRoamMsgResult(SparseArray<HashMap<String, String>> roamMsgResults) {
        // With no rows installed the copy is null and resultArray stays null; otherwise no key
        // range is cleared first, so earlier roam rows at keys absent from the input remain.
        SparseArray<HashMap<String, String>> tempRoamMsgArray = copyResults();
        if (tempRoamMsgArray != null) {
            // Each non-null row is put at its own key, replacing whatever was there, and null rows
            // are skipped. Unlike updateSection, the input array is left intact.
            if (roamMsgResults != null && roamMsgResults.size() > 0) {
                for (int i = 0; i < roamMsgResults.size(); i++) {
                    int key = roamMsgResults.keyAt(i);
                    HashMap<String, String> familyInfo = roamMsgResults.get(key);
                    LogUtil.i("GlobalSearchAdapter", "notifyRoamMsgDataChange::roamMsgInfo->" + familyInfo);
                    if (familyInfo != null) {
                        tempRoamMsgArray.put(key, familyInfo);
                    }
                }
            }
        }
        if (resultArray != null) {
            resultArray.clear();
        }
        resultArray = tempRoamMsgArray;
        notifyCountChanged();
        notifyDataSetChanged();
    }

    /**
     * 更新当前页中的群的信息，有该群就分别修改其里面的群名称,群头像
     *
     * @param group 改变了的群实体
     * @return true:找到了；false:没找到
     */
    public synchronized boolean updateGroup(Group group) {
        // Searches only the five keys from 41503 and stops at the first row whose gid equals
        // group.gid; rows at other keys are never matched.
        if (group == null) {
            return false;
        }
        SparseArray<HashMap<String, String>> tempGroupArray = copyResults();
        if (tempGroupArray != null) {
            for (int i = 0; i < 5; i++) {
                HashMap<String, String> groupInfo = tempGroupArray.get(41503 + i);
                if (groupInfo != null) {
                    String gid = groupInfo.get("gid");
                    if (!TextUtils.isEmpty(gid)) {
                        // Long.valueOf parses the gid string and throws NumberFormatException on
                        // non-numeric text; the comparison is by value because the long operand
                        // unboxes the Long.
                        if (Long.valueOf(gid) == group.gid) {
                            LogUtil.i("GlobalSearchAdapter", "notifyRoamMsgGroupDataChange::找到了");
                            // corpId is written whenever it is non-zero, while head and name are
                            // only filled when the row lacks them, so values from the search
                            // result win.
                            if (group.corpId != 0) {
                                groupInfo.put("corpId", String.valueOf(group.corpId));
                            }
                            if (!groupInfo.containsKey("head")) {
                                groupInfo.put("head", group.getHeadFileName());
                            }
                            if (!groupInfo.containsKey("name")) {
                                groupInfo.put("name", group.getDisplayName());
                            }
                            // The map was edited in place and is shared with resultArray, which is
                            // how the change reaches the screen; tempGroupArray itself is never
                            // installed. No notify is sent here; addUnExistItems sends one.
                            tempGroupArray.put(41503 + i, groupInfo);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 更新当前页中的话题的信息，有该话题就分别修改其里面的话题名称,群头像
     *
     * @return true:找到了；false:没找到
     */
    public synchronized boolean updateTopic(Topic topic) {
        // Works like updateGroup but matches topic.tid against the row's gid key in the same five
        // slots from 41503, filling now_num from topic.notifyFlag and head and name only when they
        // are absent.
        if (topic == null) {
            return false;
        }
        SparseArray<HashMap<String, String>> tempGroupArray = copyResults();
        if (tempGroupArray != null) {
            for (int i = 0; i < 5; i++) {
                HashMap<String, String> topicMap = tempGroupArray.get(41503 + i);
                if (topicMap != null) {
                    String gid = topicMap.get("gid");
                    if (!TextUtils.isEmpty(gid)) {
                        if (Long.valueOf(gid) == topic.tid) {
                            LogUtil.i("GlobalSearchAdapter", "notifyRoamMsgTopicDataChange::找到了");
                            if (!topicMap.containsKey("now_num")) {
                                topicMap.put("now_num", String.valueOf(topic.notifyFlag));
                            }
                            if (!topicMap.containsKey("head")) {
                                topicMap.put("head", topic.getHeadFileName());
                            }
                            if (!topicMap.containsKey("name")) {
                                topicMap.put("name", topic.getDisplayName());
                            }
                            tempGroupArray.put(41503 + i, topicMap);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 更新当前页中的好友的信息，有该好友就分别修改其里面的名称,头像
     *
     * @param friend 改变了的好友实体
     * @return true:找到了；false:没找到
     */
    public synchronized boolean updateFriend(Friend friend) {
        // Works like updateGroup but matches the row's suid against friend.imId, filling name from
        // getShowName and head from getHeadMd5 only when missing; the map changes in place and no
        // notify is sent.
        if (friend == null) {
            return false;
        }
        SparseArray<HashMap<String, String>> tempFriendArray = copyResults();
        if (tempFriendArray != null) {
            for (int i = 0; i < 5; i++) {
                HashMap<String, String> topicFriendsMap = tempFriendArray.get(41503 + i);
                if (topicFriendsMap != null) {
                    String gid = topicFriendsMap.get("suid");
                    if (!TextUtils.isEmpty(gid)) {
                        if (Long.valueOf(gid) == friend.imId) {
                            LogUtil.i("GlobalSearchAdapter", "notifyRoamMsgDoubleDataChange::找到了");
                            if (!topicFriendsMap.containsKey("name")) {
                                topicFriendsMap.put("name", friend.getShowName());
                            }
                            if (!topicFriendsMap.containsKey("head")) {
                                topicFriendsMap.put("head", friend.getHeadMd5());
                            }
                            tempFriendArray.put(41503 + i, topicFriendsMap);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 从List<Friend> List<Group> List<Topic> 里面更新SearchReuslt数据
     */
    public synchronized void addUnExistItems(List<Friend> friendList, List<Group> groupList,
                                             List<Topic> topicList) {
        // No rows are added: each entity only fills missing fields of a matching row in the 41503
        // slots, and entities with no match are dropped. Each non-empty list is cleared
        // afterwards, so the caller's lists are consumed.
        if (friendList != null) {
            if (friendList.size() > 0) {
                for (int i = 0; i < friendList.size(); i++) {
                    Friend friend = friendList.get(i);
                    updateFriend(friend);
                }
                friendList.clear();
            }
        }
        if (groupList != null) {
            if (groupList.size() > 0) {
                for (int i = 0; i < groupList.size(); i++) {
                    Group group = groupList.get(i);
                    updateGroup(group);
                }
                groupList.clear();
            }
        }
        if (topicList != null) {
            if (topicList.size() > 0) {
                for (int i = 0; i < topicList.size(); i++) {
                    Topic topic = topicList.get(i);
                    updateTopic(topic);
                }
                topicList.clear();
            }
        }
        // One notify covers all the edits; no count event is posted, since the number of rows does
        // not change.
        notifyDataSetChanged();
    }

    /**
     * Empties the installed array in place and keeps the same object, so getSearchResults still
     * returns it; no count event is posted.
     */
    public void resetResult() {
        if (resultArray != null) {
            resultArray.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * 设置结果分组
     *
     * @param resultArrayIn 结果分组
     */
    public void setResults(SparseArray<HashMap<String, String>> resultArrayIn) {
        // Passing the installed array itself clears it first and leaves an empty list, so callers
        // must hand in a different array. Null installs no rows and getCount then returns 0.
        if (resultArray != null) {
            resultArray.clear();
        }
        resultArray = resultArrayIn;
        notifyCountChanged();
        notifyDataSetChanged();
    }

    /**
     * The local results of a new query replace all rows.
     */
    public void setLocalResult(SparseArray<HashMap<String, String>> resultArrayIn) {
        setResults(resultArrayIn);
    }

    /**
     * setMatcher and updateResults behave exactly as setResults, including the clear of the old
     * array and the count event.
     */
    public void setMatcher(SparseArray<HashMap<String, String>> resultArrayIn) {
        setResults(resultArrayIn);
    }

    public void updateResults(SparseArray<HashMap<String, String>> resultArrayIn) {
        setResults(resultArrayIn);
    }

    /**
     * Empties the rows; unlike {@link #clear()} it needs no rows installed.
     */
    public void clearResults() {
        if (resultArray != null) {
            clear();
        }
    }

    /**
     * @return a copy of the rows' key table, sharing the rows
     */
    public SparseArray<HashMap<String, String>> getResultMatcher() {
        return copyResults();
    }

    /**
     * @return the rows themselves, for a search that adds its matches to them
     */
    public SparseArray<HashMap<String, String>> getSearchResults() {
        // Creates and installs an empty array when none exists, so the caller always gets the live
        // table; rows it adds show only after a notify, which this method does not send.
        if (resultArray == null) {
            resultArray = new SparseArray<>();
        }
        return resultArray;
    }

    /**
     * false drops the local rows given so far, so that only the rows set later (e.g. the staff
     * results) show.
     */
    public void setShowLocalResults(boolean showLocalResults) {
        // Turning it off installs a fresh empty array without clearing the old one and posts no
        // count event; turning it back on restores nothing, and rows return only through a later
        // setter.
        this.showLocalResults = showLocalResults;
        if (!showLocalResults) {
            resultArray = new SparseArray<>();
            notifyDataSetChanged();
        }
    }

    public boolean isShowLocalResults() {
        return showLocalResults;
    }

    /**
     * Compact mode is set once, when the adapter is made for the search overlay.
     */
    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public boolean isCompactMode() {
        return compactMode;
    }

    /**
     * 返回结果是否为空
     *
     * @return true 为空, false 不为空
     */
    public boolean isResultEmpty() {
        return resultArray == null || resultArray.size() == 0;
    }

    /**
     * 返回结果的总数量
     *
     * @return 结果的总数量
     */
    private int getResultCount() {
        return resultArray == null ? 0 : resultArray.size();
    }

    /**
     * 判断指定位置item的下面是否显示分隔线
     *
     * @param position 位置
     * @return 如果position不是最后一个并且后面不是分隔item,则返回true，否则返回false。
     */
    private boolean shouldShowDivider(int position) {
        // No divider under the last row, nor above a separator (type 3) or roam tail (type 11).
        // With rows friend, friend, separator, group, position 0 shows one and positions 1 and 3
        // do not.
        return position != getResultCount() - 1
                && getItemViewType(position + 1) != 3 && getItemViewType(position + 1) != 11;
    }

    /**
     * 判断指定位置item是否非首行
     *
     * @param position 位置
     * @return 如果position不是第一个,则返回true，否则返回false。
     */
    private boolean isNotFirst(int position) {
        return position > 0;
    }

    /**
     * 更新当前页中的漫游消息的信息
     *
     * @param roamMsgResults 漫游消息的Map
     */
    public synchronized void setStaffResults(SparseArray<HashMap<String, String>> roamMsgResults) {
        // Replaces the staff section: updateSection deletes keys 18502 to 18551, then puts every
        // input row and consumes the input array.
        updateSection(18502, roamMsgResults);
    }

    public synchronized void updateSection(int sectionStart, SparseArray<HashMap<String, String>> results) {
        if (results == null) {
            return;
        }
        // Starts a new table with room for 113 rows when none is installed; otherwise it deletes
        // the 50 keys from sectionStart so that results which are gone disappear. For sectionStart
        // 18502 that is 18502 to 18551.
        SparseArray<HashMap<String, String>> copyArray = copyResults();
        if (copyArray == null) {
            copyArray = new SparseArray<>(113);
        } else {
            for (int i = 0; i < 50; i++) {
                copyArray.delete(sectionStart + i);
            }
        }

        // Every input row is put at its own key, even a key outside the cleared range, where it
        // replaces whatever was there.
        for (int i = 0; i < results.size(); i++) {
            copyArray.put(results.keyAt(i), results.get(results.keyAt(i)));
        }
        // The input is cleared after the merge, so callers must not reuse it; the maps themselves
        // stay in the installed table.
        results.clear();
        if (resultArray != null) {
            resultArray.clear();
        }
        resultArray = copyArray;
        notifyCountChanged();
        notifyDataSetChanged();
    }

    /**
     * Posted on every call that installs a new row set. resetResult, clear and addUnExistItems do
     * not post it.
     */
    private void notifyCountChanged() {
        HiApplication.getInstance().postBusEvent(new GlobalSearchUiCountChangeEvent());
    }

    public synchronized void addData(SparseArray<HashMap<String, String>> roamMsgResults) {
        // Requires rows to be installed, because the copy is used without a null check. Nothing is
        // deleted first: input rows replace equal keys, other rows stay, and the input array is
        // then cleared.
        SparseArray<HashMap<String, String>> tempRoamMsgArray = copyResults();
        for (int i = 0; i < roamMsgResults.size(); i++) {
            tempRoamMsgArray.put(roamMsgResults.keyAt(i), roamMsgResults.get(roamMsgResults.keyAt(i)));
        }
        roamMsgResults.clear();
        if (resultArray != null) {
            resultArray.clear();
        }
        resultArray = tempRoamMsgArray;
        notifyCountChanged();
        notifyDataSetChanged();
    }

    /**
     * 判断是否有漫游消息的结果
     *
     * @return true有，false无
     */
    public boolean hasStaffResults() {
        // Only key 18502 is checked, the first slot of the range setStaffResults clears. A
        // section whose rows start at a higher key is not seen here. resultArray must be non-null.
        return resultArray.indexOfKey(18502) >= 0;
    }

    /**
     * 复制结果信息
     */
    public synchronized SparseArray<HashMap<String, String>> copyResults() {
        // Shallow: keys and map references are copied but not the maps, so editing a row map
        // through the copy also changes the row on screen. Returns null, not an empty array, when
        // nothing is installed.
        SparseArray<HashMap<String, String>> tempResultsMap = resultArray;
        if (resultArray == null) {
            return null;
        }
        SparseArray<HashMap<String, String>> newResultsMap = new SparseArray<>();
        for (int i = 0; i < tempResultsMap.size(); i++) {
            newResultsMap.put(tempResultsMap.keyAt(i),
                    tempResultsMap.valueAt(i)
            );
        }
        return newResultsMap;
    }

    @Override
    public int getCount() {
        return resultArray == null ? 0 : resultArray.size();
    }

    @Override
    public Object getItem(int position) {
        // position counts rows in key order, not keys: with keys 10, 40002 and 41503, position 1
        // is the row at 40002.
        return resultArray == null ? null : resultArray.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separators, null rows and rows with an unknown match_TYPE (all type 3) are not
        // clickable; every other type, the roam tail included, is.
        return getItemViewType(position) != 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Every non-null row needs a match_TYPE, because a switch on a null String throws
        // NullPointerException. Header values such as type_friends_divide, and any unknown value,
        // fall to the default and are drawn as separators.
        if (resultArray.valueAt(position) == null) {
            return 3;
        }
        switch (resultArray.valueAt(position).get("match_TYPE")) {
            case "type_friends":
                return 0;

            case "type_groups":
                return 1;
            case "type_search_groups":
                return 2;

            case "type_topics":
                return 5;

            case "type_search_topics":
                return 6;

            case "type_staffs":
                return 4;

            case "type_public":
                return 8;

            case "type_staffs_with_headMAP_TYPE_FRIENDSer":
                return 9;

            case "type_roam_msg":
                return 10;

            case "type_roam_msg_divide_end":
                return 11;

            case "type_eapp":
                return 12;

            case "type_meetings":
                return 7;
            case "type_file":
                return 13;
            case "type_hi_phone_contact":
                return 14;
            case "type_local_phone_contact":
                return 15;
            default:
                return 3;
        }
    }

    /**
     * Counts type_eapp rows over the whole table; the eapp header uses the count on the eapp
     * search screen.
     */
    private int countEappResults() {
        int count = 0;
        for (int i = 0; i < resultArray.size(); i++) {
            if (resultArray.valueAt(i) != null && "type_eapp".equals(resultArray.valueAt(i).get("match_TYPE"))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed the largest type getItemViewType returns (15), since AbsListView keeps one
        // recycle bin per type index.
        return 16;
    }

    /**
     * 获取View的类型，供判断是否可重用
     */
    private int resolveViewType(View view) {
        // Tells which type a recycled view was built for, read from its tag; each create*View
        // inflates a new view when this differs from the wanted type. Shared holder classes carry
        // their own viewType (1 or 2, 4 or 7, 5 or 6), so those pairs never swap views, and any
        // tag not listed gives -1, which matches no type.
        if (view.getTag() instanceof FriendHolder) {
            return 0;
        }
        if (view.getTag() instanceof GroupHolder) {
            return ((GroupHolder) view.getTag()).viewType;
        }
        if (view.getTag() instanceof SeparatorHolder) {
            return 3; // separator type
        }
        if (view.getTag() instanceof StaffHeaderHolder) {
            return 9;
        }
        if (view.getTag() instanceof StaffListHolder) {
            return ((StaffListHolder) view.getTag()).viewType;
        }
        if (view.getTag() instanceof PublicHolder) {
            return 8;
        }
        if (view.getTag() instanceof TopicHolder) {
            return ((TopicHolder) view.getTag()).viewType;
        }
        if (view.getTag() instanceof RoamMsgHolder) {
            return 10;
        }
        if (view.getTag() == null) {
            return 11;
        }

        if (view.getTag() instanceof EappHolder) {
            return 12;
        }
        if (view.getTag() instanceof FileHolder) {
            return 13;
        }
        return -1;
    }

    /**
     * 根据位置判断分隔线是否可见
     */
    private void updateDividerVisibility(View divider, int position) {
        // A null divider is skipped; file, phone-contact and roam-tail rows pass null.
        if (divider != null) {
            if (shouldShowDivider(position)) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 朋友列表项
     */
    public static final class FriendHolder extends BaseHolder {
        ImageView headImage;
        ImageView statusImage;
        TextView displayName;
        TextView signature;
        ImageView phoneIcon;
        View divider;
    }

    /**
     * 群组或讨论组列表项
     */
    public static final class GroupHolder extends BaseHolder {
        ImageView headImage;
        TextView displayName;
        TextView signature;
        View divider;
        /**
         * The type, 1 or 2, this view was built for; resolveViewType returns it so group and
         * search-group rows keep separate views.
         */
        final int viewType;

        /**
         * @param viewType 群/讨论组类型
         */
        GroupHolder(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * 搜索分隔条
     */
    static final class SeparatorHolder {
        TextView separatorLeft;
        TextView separatorRight;
        View separatorView;
        View divider;
    }

    /**
     * 百度员工列表项（带标题行）
     */
    static final class StaffHeaderHolder extends BaseHolder {
        ImageView headImage;
        TextView username;
        TextView dept;
        TextView email;
        ImageView phoneIcon;
        View divider;
    }

    /**
     * 百度员工列表项（不带标题行）
     */
    public static final class StaffListHolder extends BaseHolder {
        ImageView headImage;
        TextView username;
        TextView dept;
        TextView email;
        ImageView phoneIcon;
        View divider;
        /**
         * Set only in the staff branch of createMeetingView; meeting rows leave them null.
         */
        public String baiduId;
        public String staffName;
        public String headUrl;
        /**
         * Ids the staff search result doesn't carry (the row map has none of them): they stay null,
         * and the screens that read them pass null on, as for any other result type.
         */
        public String headMd5;
        public String bdPuid;
        public String hiCode;
        public String passportId;
        /**
         * 4 for staff rows and 7 for meeting rows; both share one layout, and this value keeps
         * them from reusing each other's views.
         */
        final int viewType;

        StaffListHolder(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * 官方帐户列表项
     */
    public static final class PublicHolder extends BaseHolder {
        ImageView headImage;
        TextView displayName;
        ImageView eflagIcon;
        View divider;
    }

    /**
     * 话题列表项
     */
    public static final class TopicHolder extends BaseHolder {
        ImageView headImage;
        TextView displayName;
        TextView signature;
        View divider;

        /**
         * 5 for topics and 6 for search topics, read back by resolveViewType.
         */
        final int viewType;

        TopicHolder(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * 漫游消息列表项
     */
    public static final class RoamMsgHolder extends BaseHolder {
        public String name;
        ImageView avatar;
        TextView displayName;
        TextView memberNum;
        TextView message;
        TextView lastMessageTime;
        View divider;

        /**
         * Filled on each bind for code that reads the tag; msgId2 and baseMsgId are set only when
         * the row holds a single message (count "1"), so for other rows they keep whatever a
         * reused holder had.
         */
        public String count;
        public String chatId;
        public long imid;
        public int chatType;
        public long msgId2;
        public long baseMsgId;
        public String query;
    }

    /**
     * 漫游消息列表尾项
     */
    public static final class RoamMsgTailHolder extends BaseHolder {
        TextView displayName;

        /**
         * 加载更多类型
         */
        public String loadMoreType;

    }

    /**
     * 应用列表项
     */
    public static final class EappHolder extends BaseHolder {
        /**
         * The add button's tag is this holder, so code that receives the button can reach the
         * row's mId.
         */
        ImageView avatar;
        TextView displayName;
        TextView message;
        View divider;

        /* 添加应用的下载标志 */
        RelativeLayout downloadContainer;
        TextView downloadInfo;
        Button downloadButton;
        ProgressBar progressBar;
        RelativeLayout downloadLayout;

        ImageView newIcon;

        /* eapp的mId */
        public String mId;

    }

    /**
     * 文件列表项
     */
    public static final class FileHolder extends BaseHolder {
        /**
         * Rebuilt from the row map on every bind by createFileView.
         */
        public FileListItem fileListItem;
        IconRoundImageView iconImg;
        TextView nameText;
        TextView infoTxt;
        ImageView operationIcon;
        TextView uploadText;
        TextView searchNameText;
        TextView timeText;
        RelativeLayout itemLayout;
    }

    /**
     * 电话列表项
     */
    public static final class PhoneContactHolder extends BaseHolder {
        CircleImageView avatar;
        TextView displayName;
        TextView phoneNumText;
        ImageView callButton;
        /**
         * The shown name (the number when the row has no name) and the number, set on each bind.
         */
        public String phoneNum;
        public String name;
    }

    /**
     * 基础holder类型
     */
    public static class BaseHolder {
        /**
         * id, type and targetKey are set by most create*View methods; extraData gets a new HashMap
         * copied from the row on every bind, so editing it leaves the row intact.
         */
        public long id;
        public String type;
        public String targetKey;
        public HashMap<String, String> extraData = new HashMap<>();
    }

    /**
     * 生成朋友列表项
     */
    private View createFriendView(int type, int position, View convertView) {
        FriendHolder friendViewHolder;
        View divider;
        // convertView is reused only when resolveViewType says it was built as the same type;
        // otherwise a new view is inflated with a null parent and tagged with a fresh holder.
        if (convertView == null || resolveViewType(convertView) != type) {
            friendViewHolder = new FriendHolder();
            convertView = mInflater.inflate(R.layout.global_search_friend_list_item, null);
            friendViewHolder.headImage = (ImageView) convertView.findViewById(R.id.friend_head);
            friendViewHolder.statusImage = (ImageView) convertView.findViewById(R.id.friend_status);
            friendViewHolder.displayName = (TextView) convertView.findViewById(R.id.friend_display_name);
            friendViewHolder.signature = (TextView) convertView.findViewById(R.id.friend_signature);
            friendViewHolder.phoneIcon = (ImageView) convertView.findViewById(R.id.friends_phone);
            divider = friendViewHolder.divider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(friendViewHolder);
        } else {
            friendViewHolder = (FriendHolder) convertView.getTag();
            divider = friendViewHolder.divider;
        }
        Object tag = convertView.getTag();
        // Copies the row into extraData on every bind, so a reused view never carries the previous
        // row's data.
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        final HashMap<String, String> friendMap = resultArray.valueAt(position);
        // _id, status and terminal_type must be numeric strings; parseLong and parseInt throw on a
        // missing or non-numeric value.
        final long friendId = Long.parseLong(friendMap.get("_id"));
        boolean specialFriend = ContactManager.getInstance().isSpecialFriend(friendId);
        int status = Integer.parseInt(friendMap.get("status"));
        // Until the app status is LOGIN_READLY, every friend gets status 5, which bindFriendHead
        // dims.
        if (HiApplication.getAppStatus2() != HiApplication.AppStatus.LOGIN_READLY) {
            status = 5;
        }
        final boolean isUnknownFriend = ContactLogic.isUnknownFriend(friendId);
        int terminalType = Integer.parseInt(friendMap.get("terminal_type"));

        final String headId = friendMap.get("head_md5");
        final String matchFields = friendMap.get("match_fields");
        final String matchIndex = friendMap.get("match_indexs"); // 当前所有字段高亮内容
        final String[] matchIndexArray;
        final int matchArrayLen;
        // match_indexs holds ranges as start-end pairs joined by ':'. For example, '0-2:5-7'
        // highlights characters 0 to 1 and 5 to 6, because setSpan's end is exclusive.
        if (StringUtil.isNotBlank(matchIndex)) {
            matchIndexArray = matchIndex.split(":");
            matchArrayLen = matchIndexArray.length;
        } else {
            matchIndexArray = null;
            matchArrayLen = 0;
        }

        final String monickername = friendMap.get("monickername");
        final String staffDetail = friendMap.get("staff_detail");
        final String nickname = friendMap.get("nickname");
        final String baiduid = friendMap.get("baiduid");
        final String email = friendMap.get("email");
        final String phone = friendMap.get("staff_mobile");
        final String static_phone = friendMap.get("staff_tel");
        final String baiduidTemp
                = HiApplication.context.getResources().getString(R.string.global_search_baiduId_prefix) + baiduid;
        final String self_describe = friendMap.get("personal_comment");
        // Length of the prefix put before baiduid in baiduidTemp; match ranges on baiduid are
        // shifted by it, so with a 3-character prefix the range 0-2 becomes 3-5.
        final int offset = HiApplication.context.getResources().getString(R.string.global_search_baiduId_prefix)
                .length();
        final String displayNameSource;
        if (friendViewHolder.headImage != null) {
            friendViewHolder.headImage.setTag(R.id.tag_imageview_id, friendId);
        }

        if (showStatusIcon) {
            if (friendViewHolder.statusImage != null) {
                friendViewHolder.statusImage.setVisibility(View.VISIBLE);
            }
            // The status goes in as bindFriendHead's viewType, which only decides whether the head
            // is dimmed.
            bindFriendHead(friendViewHolder.headImage, friendId, headId, status, position);
        } else {
            if (friendViewHolder.statusImage != null) {
                friendViewHolder.statusImage.setVisibility(View.GONE);
            }
            bindFriendHead(friendViewHolder.headImage, friendId, headId, 1, position);
        }

        // Special friends override the binding above: the status icon is hidden and the head is
        // bound a second time with status 1, so it is never dimmed.
        if (specialFriend) {
            friendViewHolder.statusImage.setVisibility(View.GONE);
            bindFriendHead(friendViewHolder.headImage, friendId, headId, 1, position);
        }

        // 联系人上的状态图标
        int statusIcon = -1;
        // Status icon: unknown friends get the block icon, and the signed-in user's own row uses
        // their current userStatus. For others, status 1 means online on terminals 0, 1 or 2 and
        // the phone icon on terminal 4; anything else goes through getStatusIcon(status). Terminal
        // 4 with status 1 gives iv_status_phone; terminal 3 with status 1 gives getStatusIcon(1).
        if (isUnknownFriend) {
            ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.iv_status_block, friendViewHolder.statusImage);
        } else if (AccountUtil.getInstance().getImid() == friendId) {
            statusIcon = ContactManager.getStatusIcon(AccountUtil.getInstance().getNowUser().userStatus);
        } else {
            if (!((terminalType == 0 || terminalType == 1) && status == 1)) {
                if (terminalType == 4 && status == 1) {
                    statusIcon = R.drawable.iv_status_phone;
                } else if (terminalType == 2 && status == 1) {
                    statusIcon = R.drawable.iv_status_online;
                } else {
                    statusIcon = ContactManager.getStatusIcon(status);
                }
            } else {
                statusIcon = R.drawable.iv_status_online;
            }
        }
        // A 0 from getStatusIcon means no icon and falls back to the offline icon.
        if (statusIcon != 0) {
            ImageLoader2.getInstance().loadDefaultPlaceholder(statusIcon, friendViewHolder.statusImage);
        } else {
            statusIcon = R.drawable.iv_status_offline;
            ImageLoader2.getInstance().loadDefaultPlaceholder(statusIcon, friendViewHolder.statusImage);
        }
        // 联系人显示信息
        if (StringUtil.isNotBlank(monickername)) {
            displayNameSource = "monickername";

            if (friendViewHolder.displayName != null) {
                friendViewHolder.displayName.setText(monickername);
            } else {
                LogUtil.e("GlobalSearchAdapter", "viewHolder.friendDisplayName is null.\n"
                        + "convertView id is " + convertView.getId() + ".\n"
                        + "viewHolder.friendHead is " + friendViewHolder.headImage
                        + ".\n");
            }
        } else if (StringUtil.isNotBlank(staffDetail)) {
            displayNameSource = "staff_detail";
            if (friendViewHolder.displayName != null) {
                friendViewHolder.displayName.setText(staffDetail);
            }
        } else if (StringUtil.isNotBlank(nickname)) {
            displayNameSource = "nickname";
            if (friendViewHolder.displayName != null) {
                friendViewHolder.displayName.setText(nickname);
            }
        } else {
            displayNameSource = "baiduid";
            if (friendViewHolder.displayName != null) {
                friendViewHolder.displayName.setText(baiduid);
            }
        }
        // A match on the shown name is highlighted in place, with the personal comment as
        // signature; a match on another field puts that field, highlighted, on the signature line.
        // With monickername set and a nickname match, the name shows monickername and the
        // signature shows the highlighted nickname.
        if ("monickername".equals(matchFields)) { // 关键字匹配到的为名字
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(monickername);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }
            // 设置真实的值
            if (friendViewHolder.displayName != null) {
                friendViewHolder.displayName.setText(stringBuilder);
            }

            if (StringUtil.isNotBlank(self_describe)) {
                friendViewHolder.signature.setText(self_describe);
                friendViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                friendViewHolder.signature.setVisibility(View.GONE);
            }
        } else if ("staff_detail".equals(matchFields)) {
            if (matchFields.equals(displayNameSource)) { // 要突出显示的和默认的名字一样
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(staffDetail);
                // 依次对所有高亮进行设置
                if (matchIndexArray != null) {
                    for (int j = 0; j < matchArrayLen; j++) {
                        String[] indexPair = matchIndexArray[j].split("-");
                        if (indexPair.length >= 2) {
                            int start = Integer.valueOf(indexPair[0]);
                            int end = Integer.valueOf(indexPair[1]);
                            stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                            );
                        }
                    }
                }
                // 设置真实的值
                if (friendViewHolder.displayName != null) {
                    friendViewHolder.displayName.setText(stringBuilder);
                }

                if (StringUtil.isNotBlank(self_describe)) {
                    friendViewHolder.signature.setText(self_describe);
                    friendViewHolder.signature.setVisibility(View.VISIBLE);
                } else {
                    friendViewHolder.signature.setVisibility(View.GONE);
                }
            } else { // 要突出显示的和默认的名字不一样
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(staffDetail);
                // 依次对所有高亮进行设置
                if (matchIndexArray != null) {
                    for (int j = 0; j < matchArrayLen; j++) {
                        String[] indexPair = matchIndexArray[j].split("-");
                        if (indexPair.length >= 2) {
                            int start = Integer.valueOf(indexPair[0]);
                            int end = Integer.valueOf(indexPair[1]);
                            stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                            );
                        }
                    }
                }

                if (StringUtil.isNotBlank(stringBuilder.toString())) {
                    friendViewHolder.signature.setText(stringBuilder);
                    friendViewHolder.signature.setVisibility(View.VISIBLE);
                } else {
                    friendViewHolder.signature.setVisibility(View.GONE);
                }
            }
        } else if ("nickname".equals(matchFields)) { // 关键字匹配到的为昵称
            if (matchFields.equals(displayNameSource)) {
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(nickname);
                // 依次对所有高亮进行设置
                if (matchIndexArray != null) {
                    for (int j = 0; j < matchArrayLen; j++) {
                        String[] indexPair = matchIndexArray[j].split("-");
                        if (indexPair.length >= 2) {
                            int start = Integer.valueOf(indexPair[0]);
                            int end = Integer.valueOf(indexPair[1]);
                            stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                    }
                }
                // 设置真实的值
                if (friendViewHolder.displayName != null) {
                    friendViewHolder.displayName.setText(stringBuilder);
                }
                if (StringUtil.isNotBlank(self_describe)) {
                    friendViewHolder.signature.setText(self_describe);
                    friendViewHolder.signature.setVisibility(View.VISIBLE);
                } else {
                    friendViewHolder.signature.setVisibility(View.GONE);
                }
            } else {
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(nickname);
                // 依次对所有高亮进行设置
                if (matchIndexArray != null) {
                    for (int j = 0; j < matchArrayLen; j++) {
                        String[] indexPair = matchIndexArray[j].split("-");
                        if (indexPair.length >= 2) {
                            int start = Integer.valueOf(indexPair[0]);
                            int end = Integer.valueOf(indexPair[1]);
                            stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                            );
                        }
                    }
                }
                if (StringUtil.isNotBlank(stringBuilder.toString())) {
                    friendViewHolder.signature.setText(stringBuilder);
                    friendViewHolder.signature.setVisibility(View.VISIBLE);
                } else {
                    friendViewHolder.signature.setVisibility(View.GONE);
                }
            }
        } else if ("baiduid".equals(matchFields)) { // 关键字匹配到的为百度ID
            if (matchFields.equals(displayNameSource)) {
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(baiduid);
                // 依次对所有高亮进行设置
                if (matchIndexArray != null) {
                    for (int j = 0; j < matchArrayLen; j++) {
                        String[] indexPair = matchIndexArray[j].split("-");
                        if (indexPair.length >= 2) {
                            int start = Integer.valueOf(indexPair[0]);
                            int end = Integer.valueOf(indexPair[1]);
                            stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                            );
                        }
                    }
                }
                // 设置真实的值
                if (friendViewHolder.displayName != null) {
                    friendViewHolder.displayName.setText(stringBuilder);
                }
                if (StringUtil.isNotBlank(self_describe)) {
                    friendViewHolder.signature.setText(self_describe);
                    friendViewHolder.signature.setVisibility(View.VISIBLE);
                } else {
                    friendViewHolder.signature.setVisibility(View.GONE);
                }
                // A special friend matched on baiduid shows the prefixed baiduid as signature
                // instead of the personal comment; its visibility was set just above.
                if (specialFriend) {
                    friendViewHolder.signature.setText(baiduidTemp);
                }
            } else {
                // Shows baiduid with its prefix on the signature line, shifting each range by the
                // prefix length.
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(baiduidTemp);
                // 依次对所有高亮进行设置
                if (matchIndexArray != null) {
                    for (int j = 0; j < matchArrayLen; j++) {
                        String[] indexPair = matchIndexArray[j].split("-");
                        if (indexPair.length >= 2) {
                            int start = Integer.valueOf(indexPair[0]) + offset; // 加上前缀的长度
                            int end = Integer.valueOf(indexPair[1]) + offset;
                            stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                            );
                        }
                    }
                }
                if (StringUtil.isNotBlank(stringBuilder.toString())) {
                    friendViewHolder.signature.setText(stringBuilder);
                    friendViewHolder.signature.setVisibility(View.VISIBLE);
                } else {
                    friendViewHolder.signature.setVisibility(View.GONE);
                }

            }
        } else if (matchFields.equals("email")) { // 关键字匹配到的为邮箱
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(email);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }

            if (StringUtil.isNotBlank(stringBuilder.toString())) {
                friendViewHolder.signature.setText(stringBuilder);
                friendViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                friendViewHolder.signature.setVisibility(View.GONE);
            }

        } else if (matchFields.equals("phone")) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(phone);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }

            if (StringUtil.isNotBlank(stringBuilder.toString())) {
                friendViewHolder.signature.setText(stringBuilder);
                friendViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                friendViewHolder.signature.setVisibility(View.GONE);
            }

        } else if (matchFields.equals("staff_tel")) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(static_phone);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }

            if (StringUtil.isNotBlank(stringBuilder.toString())) {
                friendViewHolder.signature.setText(stringBuilder);
                friendViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                friendViewHolder.signature.setVisibility(View.GONE);
            }
        }

        // 隐藏打电话功能
        if (hidePhoneIcon) {
            friendViewHolder.phoneIcon.setVisibility(View.GONE);
        } else if (!specialFriend && friendId != AccountUtil.getInstance().getImid()) {
            friendViewHolder.phoneIcon.setVisibility(View.VISIBLE);
        } else {
            friendViewHolder.phoneIcon.setVisibility(View.GONE);
        }
        // 电话图标的OnClickListener
        friendViewHolder.phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dialString = context.getResources().getString(R.string.voice_call_dial);
                String voipString = context.getResources().getString(R.string.voice_call_voip_menu_item);
                String hiboxString = context.getResources().getString(R.string.transfer_to_hibox_call);
                String vcardString = context.getString(R.string.vcard_export);
                boolean needHiboxOption = false;
                // The hibox transfer entry needs both an authed current corp and the
                // contact_selector_bottom device-linkage extension.
                if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
                    if (EappLogic.getInstance().hasDeviceLinkageExtension("contact_selector_bottom")) {
                        needHiboxOption = true;
                    }
                }
                final String phoneToCall;
                // Highlight tags and dashes are stripped before dialing, so '12<em>34</em>-56'
                // becomes '123456'. The mobile number is preferred, and staff_tel is used
                // otherwise.
                if (StringUtil.isNotBlank(phone)) {
                    phoneToCall = phone.replace("<em>", "").replace("</em>", "").replace("-", "");
                } else if (StringUtil.hasNonBlankText(static_phone)) {
                    phoneToCall = static_phone.replace("<em>", "").replace("</em>", "").replace("-", "");
                } else {
                    phoneToCall = "";
                }


                // The menu is built as '#'-joined labels and then split, and the tapped label
                // picks the action. With a number and hibox it is number, voip, hibox, vcard; with
                // no number it is voip, then hibox. String.split drops the empty entry left by a
                // trailing '#', so voip alone gives one entry.
                StringBuilder sb_callItem = new StringBuilder();

                if (allowPhoneCall) {
                    if (StringUtil.isNotBlank(phoneToCall)) {
                        sb_callItem.append(phoneToCall).append("#");
                        sb_callItem.append(voipString).append("#");
                        if (needHiboxOption) {
                            sb_callItem.append(hiboxString).append("#");
                        }
                        sb_callItem.append(vcardString);
                    } else {
                        sb_callItem.append(voipString).append("#");
                        if (needHiboxOption) {
                            sb_callItem.append(hiboxString);
                        }
                    }
                } else {
                    sb_callItem.append(voipString).append("#");
                    if (needHiboxOption) {
                        sb_callItem.append(hiboxString);
                    }
                }

                final String[] callItem = sb_callItem.toString().split("#");

                AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int surePosition, long sureId) {
                        // 保存选择的将要拨打电话的好友
                        GlobalSearchLogic.getInstance().saveRecordIfNew(friendMap);
                        // The action is chosen by label text, checked in the order voip, vcard,
                        // number, hibox.
                        String callMenuName = callItem[surePosition];
                        if (callMenuName.equals(voipString)) {
                            InCallPresenter.getInstance().createDoubleCallById(friendId, 7);
                        } else if (callMenuName.equals(vcardString)) {
                            if (!TextUtils.isEmpty(phoneToCall)) {
                                try {
                                    // Builds a display name from the row's fields and passes it
                                    // with the email and both numbers to showContactMenu; any
                                    // exception is caught and only logged.
                                    String name = Friend.buildDisplayName(0L, monickername, staffDetail, "",
                                            nickname, baiduid);
                                    CommonUtils.showContactMenu((Activity) context,
                                            name,
                                            name,
                                            "",
                                            email,
                                            phoneToCall,
                                            static_phone);
                                } catch (ActivityNotFoundException e) {
                                    LogUtil.e("GlobalSearchAdapter", "No Activity found to handle Intent.");
                                } catch (Exception e) {
                                    LogUtil.e("GlobalSearchAdapter",
                                            "Send save contacts request intent exceptions.");
                                }
                            }
                        } else if (callMenuName.equals(phoneToCall)) {
                            // 后台去打电话，并等待对方接受
                            InCallPresenter.getInstance().startRecordCall(
                                    friendId,
                                    7,
                                    phoneToCall
                            );
                        } else if (callMenuName.equals(hiboxString)) {
                            transferToHibox(friendId);
                        }
                    }
                };
                // 搜索页，联系人打电话的埋点
                if (UnifiedSearchReport.isLoadMore()) {
                    UnifiedSearchReport.recordViewMoreOp(friendMap, position, 3);
                } else {
                    UnifiedSearchReport.recordShow(friendMap, getSectionOf(position),
                            getCardPosition(position)
                    );
                }
                // 弹出包含电话号码、voip、和取消的 itemList
                DialogLogic.getInstance().showListDialog(
                        context,
                        dialString,
                        callItem,
                        onItemClickListener
                );

            }
        });
        // id, type and targetKey on the holder identify the row for code that reads the view's
        // tag.
        friendViewHolder.id = friendId;
        friendViewHolder.type = "friends";
        friendViewHolder.targetKey = headId;
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * 将对方转接到Hibox
     *
     * @param imid 接收方的imid
     */
    void transferToHibox(final long imid) {
        // The first transfer (guide flag 0) shows a guide dialog, and only its left button sets
        // the flag to 1 and opens the chooser. Later calls open the chooser and report the entry
        // directly. In both paths transferMode is set before the chooser opens.
        if (PreferenceUtil.getDeviceLinkageGuid() == 0) {
            DialogLogic.getInstance().showTopDialog(
                    context.getString(R.string.transfer_to_hibox_guid_title),
                    context.getString(R.string.transfer_to_hibox_guid_msg),
                    context.getString(R.string.button_know2),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            PreferenceUtil.setDeviceLinkageGuid(1);
                            List<Long> imidList = new ArrayList<>();
                            imidList.add(imid);
                            DeviceLinkageLogic.transferMode = 5;
                            DeviceLinkageLogic.getInstance().showTransferChooser(context, imidList);
                            BusinessReport.reportHiboxEntry(1);
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }
                    });
        } else {
            List<Long> imidList = new ArrayList<>();
            imidList.add(imid);
            DeviceLinkageLogic.transferMode = 5;
            DeviceLinkageLogic.getInstance().showTransferChooser(context, imidList);
            BusinessReport.reportHiboxEntry(1);
        }
    }

    /**
     * 绑定好友的头像和点击事件。
     *
     * @param view     待绑定的ImageView。
     * @param friendId 好友Id。
     * @param head     头像文件名。
     * @param viewType 好友的在线状态，离线等状态下头像置灰。
     * @param position 在列表中的位置。
     */
    private void bindFriendHead(ImageView view, final long friendId, String head, final int viewType,
                                final int position) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the signed-in user's own head do nothing.
                    if (AccountUtil.getInstance().getImid() != friendId) {
                        // The id is read from the view's tag, which the create methods set before
                        // binding; a missing tag throws when unboxed, and an id of 0 opens
                        // nothing.
                        long id = (Long) v.getTag(R.id.tag_imageview_id);
                        if (id == 0) {
                            return;
                        } else {
                            //点击进自己的详情页面
                            Intent intent = null;
                            if (friendId == AccountUtil.getInstance().getImid()) {
                                intent = new Intent(HiApplication.context, SelfData.class);
                                intent.putExtra("info_type", 0);
                                intent.putExtra("im_id", id);
                                Activity currActivity = BaseActivity.getTopActivity();
                                if (currActivity != null) {
                                    currActivity.startActivity(intent);
                                }
                            } else {
                                // Special friends open SpecialFriendData, others open FriendData
                                // with info_type 1; the top activity starts the screen, and
                                // nothing opens if there is none.
                                if (ContactManager.getInstance().isSpecialFriend(id)) {
                                    intent = new Intent(BaseActivity.getTopActivity(), SpecialFriendData.class);
                                    intent.putExtra("im_id", id);
                                } else {
                                    intent = new Intent(HiApplication.context, FriendData.class);
                                    intent.putExtra("info_type", 1);
                                    intent.putExtra("im_id", id);
                                }

                                Activity currActivity = BaseActivity.getTopActivity();
                                if (currActivity != null) {
                                    currActivity.startActivity(intent);
                                }
                            }
                            // position is the one captured at bind time; the bounds check skips
                            // the report when the list has since become shorter.
                            if (position < resultArray.size()) {
                                //搜索页，联系人部分item的点击埋点
                                if (UnifiedSearchReport.isLoadMore()) {
                                    UnifiedSearchReport.recordViewMoreOp(
                                            resultArray.valueAt(position),
                                            position,
                                            6
                                    );
                                } else {
                                    UnifiedSearchReport.recordView(resultArray.valueAt(position),
                                            getSectionOf(position),
                                            getCardPosition(position)
                                    );
                                }
                            }
                        }
                    }
                }
            });
            view.setClickable(true);
            // 搜索页搜索好友到的灰色化头像设置方式
            if (viewType == 5
                    || viewType == 6
                    || viewType == 4
                    || HiApplication.getAppStatus2() == HiApplication.AppStatus.OFFLINE) {
                view.setAlpha(65);
            } else {
                view.setAlpha(255);
            }

            // The signed-in user's head comes from the current account rather than from the row.
            if (AccountUtil.getInstance().getImid() == friendId) {
                head = AccountUtil.getInstance().getNowUser().head;
            }
            ImageLoader2.getInstance().loadImage(head, R.drawable.default_headicon_online,
                    view, friendId, true, "friends");
        }
    }

    /**
     * 绑定群组点击事件。
     *
     * @param view     待绑定的ImageView。
     * @param friendId 群Id。
     */
    private void bindGroupHeadClick(ImageView view, final long friendId, final int position) {
        // The id comes from the view tag; 0 and the assistant id 1001 open nothing, and any other
        // id opens GroupInfo, started from the adapter's context.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    long id = (Long) v.getTag(R.id.tag_imageview_id);
                    if (id == 0 || id == 1001) {
                        return;
                    }
                    //点击进群或者讨论组的详情页面
                    Intent intent;
                    intent = new Intent(HiApplication.context, GroupInfo.class);
                    intent.putExtra("chat_intent_chatId", id);
                    context.startActivity(intent);

                    if (position < resultArray.size()) {
                        //搜索页，联系人部分item的点击埋点
                        if (UnifiedSearchReport.isLoadMore()) {
                            UnifiedSearchReport.recordViewMoreOp(
                                    resultArray.valueAt(position),
                                    position,
                                    6
                            );
                        } else {
                            UnifiedSearchReport.recordView(
                                    resultArray.valueAt(position),
                                    getSectionOf(position),
                                    getCardPosition(position)
                            );
                        }
                    }

                }
            });
        }
    }

    /**
     * 生成群组列表项
     */
    private View createGroupView(int type, int position, View convertView) {
        GroupHolder groupViewHolder;
        View divider;
        if (convertView == null || resolveViewType(convertView) != type) {
            groupViewHolder = new GroupHolder(type);
            convertView = mInflater.inflate(R.layout.global_search_group_list_item, null);
            groupViewHolder.headImage = (ImageView) convertView.findViewById(R.id.group_head);
            groupViewHolder.displayName = (TextView) convertView.findViewById(R.id.group_display_name);
            groupViewHolder.signature = (TextView) convertView.findViewById(R.id.group_signature);
            divider = groupViewHolder.divider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupHolder) convertView.getTag();
            divider = groupViewHolder.divider;
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        final HashMap<String, String> groupMap = resultArray.valueAt(position);
        final long groupId = Long.parseLong(groupMap.get("_id"));
        // The corp flag needs a Group from GroupLogic with a positive corpId; when getGroup
        // returns null, no flag is shown.
        Group group = GroupLogic.getInstance().getGroup(groupId);
        if (group != null && group.corpId > 0) {
            groupViewHolder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
        } else {
            groupViewHolder.displayName.setCompoundDrawables(null, null, null, null);
        }
        // The group number with its prefix, used when the match is on _id; offset below is the
        // prefix length, so a range 0-3 on the number lands at offset to offset+3.
        final String groupNumIncludePrefix = HiApplication.context.getResources()
                .getString(R.string.global_search_gid_prefix) + groupId;

        String matchFields = groupMap.get("match_fields");
        final String matchIndex = groupMap.get("match_indexs");

        // 当前所有字段高亮内容

        final String[] matchIndexArray;
        final int matchArrayLen;
        if (StringUtil.isNotBlank(matchIndex)) {
            matchIndexArray = matchIndex.split(":");
            matchArrayLen = matchIndexArray.length;
        } else {
            matchIndexArray = null;
            matchArrayLen = 0;
        }

        final String groupRemarkName = groupMap.get("remark");
        String groupName = groupMap.get("group_name");

        String groupHeadUrl = groupMap.get("head");

        String bulletin = groupMap.get("bulletin");
        // gid前缀的长度
        int offset = HiApplication.context.getResources().getString(R.string.global_search_gid_prefix).length();

        if (groupViewHolder.headImage != null) {
            groupViewHolder.headImage.setTag(R.id.tag_imageview_id, groupId);
        }
        bindGroupHeadClick(groupViewHolder.headImage, groupId, position);
        // normalizedHeadName is both the image key for loadGroupHead and the holder's targetKey.
        final String normalizedHeadName = Group.normalizeHeadName(groupHeadUrl);
        final String displayName = Group.getDisplayName(groupRemarkName, groupName);
        //如果是小助手
        if (groupId == 1001L) {
            groupViewHolder.headImage.setImageResource(R.drawable.ic_conversation_assistant);
        } else {
            loadGroupHead(groupId, normalizedHeadName, displayName, groupViewHolder.headImage);
        }

        // The remark wins over group_name as the shown name.
        if (StringUtil.isNotBlank(groupRemarkName)) {
            groupViewHolder.displayName.setText(groupRemarkName);
        } else if (StringUtil.isNotBlank(groupName)) {
            groupViewHolder.displayName.setText(groupName);
        }
        // A remark match highlights the name and shows the bulletin as signature. A group_name
        // match highlights group_name on the signature line when a remark is shown, or on the name
        // line when there is none. An _id match shows the prefixed number, highlighted, on the
        // signature line.
        if ("remark".equals(matchFields)) { // 关键字匹配到的为群备注
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(groupRemarkName);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]); // 依次取出所有开始和结束
                        int end = Integer.valueOf(indexPair[1]);
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }
            // 设置真实的值
            groupViewHolder.displayName.setText(stringBuilder);
            if (StringUtil.isNotBlank(bulletin)) {
                groupViewHolder.signature.setText(bulletin);
                groupViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.signature.setVisibility(View.GONE);
            }
        } else if ("group_name".equals(matchFields) && StringUtil.isNotBlank(groupRemarkName)) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(groupName);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }

            if (StringUtil.isNotBlank(stringBuilder.toString())) {
                groupViewHolder.signature.setText(stringBuilder);
                groupViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.signature.setVisibility(View.GONE);
            }
        } else if ("group_name".equals(matchFields) && StringUtil.isNull(groupRemarkName)) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(groupName);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }
            // 设置真实的值
            groupViewHolder.displayName.setText(stringBuilder);
            if (StringUtil.isNotBlank(bulletin)) {
                groupViewHolder.signature.setText(bulletin);
                groupViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.signature.setVisibility(View.GONE);
            }
        } else if ("_id".equals(matchFields)) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(groupNumIncludePrefix);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]) + offset;
                        int end = Integer.valueOf(indexPair[1]) + offset;
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }
            if (StringUtil.isNotBlank(stringBuilder.toString())) {
                groupViewHolder.signature.setText(stringBuilder);
                groupViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.signature.setVisibility(View.GONE);
            }
        }

        groupViewHolder.id = groupId;

        groupViewHolder.type = "groups";
        groupViewHolder.targetKey = normalizedHeadName;
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * 群组搜索项
     */
    @SuppressLint("SetTextI18n")
    private View createSearchGroupView(int type, int position, View convertView) {
        GroupHolder groupViewHolder;
        View divider;
        if (convertView == null || resolveViewType(convertView) != type) {
            groupViewHolder = new GroupHolder(type);
            convertView = mInflater.inflate(R.layout.global_search_group_list_item, null);
            groupViewHolder.headImage = (ImageView) convertView.findViewById(R.id.group_head);
            groupViewHolder.displayName = (TextView) convertView.findViewById(R.id.group_display_name);
            groupViewHolder.signature = (TextView) convertView.findViewById(R.id.group_signature);
            divider = groupViewHolder.divider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupHolder) convertView.getTag();
            divider = groupViewHolder.divider;
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        final HashMap<String, String> groupMap = resultArray.valueAt(position);
        // _id and match_level must be numeric strings, or parsing throws.
        final long groupId = Long.parseLong(groupMap.get("_id"));
        String groupName = groupMap.get("group_name");
        String groupHeadUrl = groupMap.get("picmd5");
        final String matchMemberName = groupMap.get("match_member");
        final int matchLevel = Integer.parseInt(groupMap.get("match_level"));
        Group group = GroupLogic.getInstance().getGroup(groupId);
        if (group != null && group.corpId > 0) {
            groupViewHolder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
        } else {
            groupViewHolder.displayName.setCompoundDrawables(null, null, null, null);
        }
        if (groupViewHolder.headImage != null) {
            groupViewHolder.headImage.setTag(R.id.tag_imageview_id, groupId);
        }
        bindGroupHeadClick(groupViewHolder.headImage, groupId, position);
        final String normalizedHeadName = Group.normalizeHeadName(groupHeadUrl);
        //如果是小助手
        if (groupId == 1001L) {
            groupViewHolder.headImage.setImageResource(R.drawable.ic_conversation_assistant);
            final String matchIndex = groupMap.get("match_indexs");
            final String[] matchIndexArray;
            final int matchArrayLen;
            if (StringUtil.isNotBlank(matchIndex)) {
                matchIndexArray = matchIndex.split(":");
                matchArrayLen = matchIndexArray.length;
            } else {
                matchIndexArray = null;
                matchArrayLen = 0;
            }
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(groupName);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }
            groupViewHolder.displayName.setText(stringBuilder);
            groupViewHolder.signature.setVisibility(View.GONE);
        } else {
            // The plain text of buildHighlight's result, without spans, is the name given to
            // loadGroupHead; the spanned form goes on the name line.
            loadGroupHead(groupId, normalizedHeadName, SearchHighlighter.buildHighlight(groupName).toString(),
                    groupViewHolder.headImage);
            groupViewHolder.displayName.setText(SearchHighlighter.buildHighlight(groupName));
            groupViewHolder.signature.setVisibility(View.VISIBLE);
            // match_level 100 highlights the whole group number after the '群号码：' label, so for
            // group 123 the span runs from 4 to 7. Any other level shows the matched member name
            // after '群成员：' when there is one, else the plain number.
            switch (matchLevel) {
                case 100: {
                    SpannableStringBuilder spanText = new SpannableStringBuilder("群号码：");
                    int offset = spanText.length();
                    spanText.append(String.valueOf(groupId));
                    spanText.setSpan(
                            new ForegroundColorSpan(highlightColor),
                            offset,
                            spanText.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    );
                    groupViewHolder.signature.setText(spanText);
                }
                break;
                default: {
                    if (StringUtil.hasNonBlankText(matchMemberName)) {
                        SpannableStringBuilder spanText = new SpannableStringBuilder("群成员：");
                        spanText.append(SearchHighlighter.buildHighlight(matchMemberName));
                        groupViewHolder.signature.setText(spanText);
                    } else {
                        groupViewHolder.signature.setText("群号码：" + groupId);
                    }
                }
                break;
            }
        }

        groupViewHolder.id = groupId;
        // No targetKey is set for search-group rows, so it stays null on their holders.
        groupViewHolder.type = "search_groups";
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * 生成百度员工列表项（带标题行）
     */
    private View createStaffView(int type, int position, View convertView) {
        // Type 9 rows: a staff result in the header layout, with name, department and email
        // highlighted from the row's text.
        StaffHeaderHolder staffHeaderHolder;
        View divider;
        if (convertView == null || resolveViewType(convertView) != type) {
            staffHeaderHolder = new StaffHeaderHolder();
            convertView = mInflater.inflate(R.layout.global_search_staff_with_header_list_item, null);
            staffHeaderHolder.headImage = (ImageView) convertView.findViewById(R.id.staff_head);
            staffHeaderHolder.username = (TextView) convertView.findViewById(R.id.staff_username);
            staffHeaderHolder.dept = (TextView) convertView.findViewById(R.id.staff_dept);
            staffHeaderHolder.email = (TextView) convertView.findViewById(R.id.staff_email);
            staffHeaderHolder.phoneIcon = (ImageView) convertView.findViewById(R.id.staffs_phone);
            staffHeaderHolder.divider = convertView.findViewById(R.id.item_divider);
            divider = staffHeaderHolder.divider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(staffHeaderHolder);
        } else {
            staffHeaderHolder = (StaffHeaderHolder) convertView.getTag();
            divider = staffHeaderHolder.divider;
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        final HashMap<String, String> staffMap = resultArray.valueAt(position);
        staffHeaderHolder.username.setText(SearchHighlighter.buildHighlight(staffMap.get("name")));
        staffHeaderHolder.dept.setText(SearchHighlighter.buildHighlight(staffMap.get("dept")));
        staffHeaderHolder.email.setText(SearchHighlighter.buildHighlight(staffMap.get("email")));
        final String mobile = staffMap.get("mobile");
        // Without a mobile, the phone icon is hidden and disabled and its listener cleared, so a
        // reused view cannot dial the previous row's number.
        if (mobile == null || mobile.length() <= 0) {
            staffHeaderHolder.phoneIcon.setVisibility(View.GONE);
            staffHeaderHolder.phoneIcon.setEnabled(false);
            staffHeaderHolder.phoneIcon.setClickable(false);
            staffHeaderHolder.phoneIcon.setOnClickListener(null);
        } else {
            staffHeaderHolder.phoneIcon.setVisibility(View.VISIBLE);
            staffHeaderHolder.phoneIcon.setEnabled(true);
            staffHeaderHolder.phoneIcon.setClickable(true);
            staffHeaderHolder.phoneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 员工手机拨打
                    StatEventReportUtil.reportGlobalSearchStaffPhone();
                    // CallHandler is told about the system call before the dialer opens.
                    CallHandler.getInstance().startSystemCall();
                    SystemIntentUtil.dialNumber(context, mobile);
                    // 搜索页，员工部分item打电话的埋点
                    if (UnifiedSearchReport.isLoadMore()) {
                        UnifiedSearchReport.recordViewMoreOp(staffMap, position, 3);
                    } else {
                        UnifiedSearchReport.recordShow(staffMap, getSectionOf(position),
                                getCardPosition(position)
                        );
                    }
                }
            });
        }

        // uid must be a numeric string.
        staffHeaderHolder.id = Long.parseLong(staffMap.get("uid"));
        staffHeaderHolder.type = "staffs";
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * 员工或会议室列表项
     */
    private View createMeetingView(int type, int position, View convertView) {

        // Types 4 (staff) and 7 (meeting) share this layout and holder class; the type decides
        // which row keys are read.
        StaffListHolder staffViewHolder;
        View divider;
        if (convertView == null || resolveViewType(convertView) != type) {
            staffViewHolder = new StaffListHolder(type);
            convertView = mInflater.inflate(R.layout.global_search_staff_with_header_list_item, null);
            staffViewHolder.headImage = (ImageView) convertView.findViewById(R.id.staff_head);
            staffViewHolder.username = (TextView) convertView.findViewById(R.id.staff_username);
            staffViewHolder.dept = (TextView) convertView.findViewById(R.id.staff_dept);
            staffViewHolder.email = (TextView) convertView.findViewById(R.id.staff_email);
            staffViewHolder.phoneIcon = (ImageView) convertView.findViewById(R.id.staffs_phone);
            divider = staffViewHolder.divider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(staffViewHolder);
        } else {
            staffViewHolder = (StaffListHolder) convertView.getTag();
            divider = staffViewHolder.divider;
        }
        if (4 == type) {
            final HashMap<String, String> staffMap = resultArray.valueAt(position);
            long imId = Long.parseLong(staffMap.get("uid"));
            staffViewHolder.username.setText(SearchHighlighter.buildHighlight(staffMap.get("name")));
            staffViewHolder.dept.setText(SearchHighlighter.buildHighlight(staffMap.get("dept")));
            staffViewHolder.email.setText(SearchHighlighter.buildHighlight(staffMap.get("email")));
            ImageLoaderManager.getInstance().displayHeadiconOnline(staffMap.get("headUrl"),
                    staffViewHolder.headImage);
            staffViewHolder.phoneIcon.setVisibility(View.VISIBLE);
            staffViewHolder.phoneIcon.setEnabled(true);
            staffViewHolder.phoneIcon.setClickable(true);
            // Staff rows always show the phone icon and allow the vcard export in the menu.
            bindStaffPhoneClick(imId, staffMap, staffViewHolder, true);
            staffViewHolder.id = imId;
            staffViewHolder.staffName = staffMap.get("name");
            staffViewHolder.baiduId = staffMap.get("username");
            staffViewHolder.headUrl = staffMap.get("headUrl");
            staffViewHolder.type = "staffs";
            staffViewHolder.targetKey = staffMap.get("headUrl");
        } else {
            final HashMap<String, String> staffMap = resultArray.valueAt(position);
            long meetingId = Long.parseLong(staffMap.get("_id"));
            // When StringUtil.isNull holds for imid, it counts as 0, which leaves voip and hibox
            // out of the menu.
            long imId = Long.parseLong(StringUtil.isNull(staffMap.get("imid")) ? "0" : staffMap.get("imid"));
            String meetingName = staffMap.get("name");
            String meetingAddress = staffMap.get("address");
            String meetingPhone = staffMap.get("phone");
            staffViewHolder.headImage.setImageResource(R.drawable.meeting_head);
            staffViewHolder.username.setText(SearchHighlighter.buildHighlight(meetingName));
            staffViewHolder.email.setText(SearchHighlighter.buildHighlight(meetingAddress));
            // The phone icon shows when the meeting has a phone or a positive imid; with neither
            // it is hidden.
            if (!StringUtil.hasNonBlankText(meetingPhone) && imId <= 0) {
                staffViewHolder.phoneIcon.setVisibility(View.GONE);
            } else {
                staffViewHolder.phoneIcon.setVisibility(View.VISIBLE);
                bindStaffPhoneClick(imId, staffMap, staffViewHolder, false);
            }
            staffViewHolder.id = meetingId;
            staffViewHolder.type = "meetings";
        }
        final Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder baseHolder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            baseHolder.extraData = new HashMap<>(value);
        }
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * 绑定员工或会议室电话图标的点击事件
     *
     * @param imId       对方的imid，大于0时可发起voip和转接
     * @param staffMap   列表项数据
     * @param holder     列表项holder
     * @param allowVcard 是否提供导出名片
     */
    private void bindStaffPhoneClick(final long imId, final HashMap<String, String> staffMap,
                                     StaffListHolder holder, final boolean allowVcard) {
        final String mobile = staffMap.get("mobile");
        // The phone field is taken as the plain text of its highlight, so it carries no markup.
        final String staticPhone = SearchHighlighter.buildHighlight(staffMap.get("phone")).toString();
        holder.phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String dialString = context.getString(R.string.voice_call_dial);
                final String voipString = context.getString(R.string.voice_call_voip_menu_item);
                final String hiboxString = context.getResources().getString(R.string.transfer_to_hibox_call);
                final String vcardString = context.getString(R.string.vcard_export);
                boolean needHiboxOption = CorpLogic.getInstance().isCurrentCorpAuthed()
                        && EappLogic.getInstance().hasDeviceLinkageExtension("contact_selector_bottom");
                String phone = null;
                // The mobile number, with highlight tags and dashes stripped, is preferred; the
                // static phone is used when it is blank.
                if (StringUtil.isNotBlank(mobile)) {
                    phone = mobile.replace("<em>", "").replace("</em>", "").replace("-", "");
                }
                if (!StringUtil.isNotBlank(phone)) {
                    phone = staticPhone;
                }
                // Menu entries by condition: the number when calls are allowed and one exists,
                // voip and hibox only when imId > 0, and vcard only with allowVcard and a number.
                // A meeting with a phone and imId 0 gets just the number; if calls are also off,
                // the split leaves a single empty entry.
                StringBuilder sb_callItem = new StringBuilder();
                if (allowPhoneCall && StringUtil.isNotBlank(phone)) {
                    sb_callItem.append(phone).append("#");
                }
                if (imId > 0) {
                    sb_callItem.append(voipString).append("#");
                }
                if (needHiboxOption && imId > 0) {
                    sb_callItem.append(hiboxString).append("#");
                }
                if (allowVcard && allowPhoneCall && StringUtil.isNotBlank(phone)) {
                    sb_callItem.append(vcardString);
                }
                final String[] callItem = sb_callItem.toString().split("#");
                final String phoneToCall = phone;

                AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int surePosition, long sureId) {
                        // 保存选择的将要拨打电话的记录
                        GlobalSearchLogic.getInstance().saveRecordIfNew(staffMap);
                        String callMenuName = callItem[surePosition];
                        if (callMenuName.equals(voipString)) {
                            InCallPresenter.getInstance().createDoubleCallById(imId, 7);
                        } else if (callMenuName.equals(vcardString)) {
                            if (!TextUtils.isEmpty(phoneToCall)) {
                                try {
                                    String name;
                                    // Name, department and email are stripped of highlight tags
                                    // before export; a missing key gives an empty string.
                                    if (staffMap.containsKey("name")) {
                                        name = staffMap.get("name").replaceAll("<em>", "").replaceAll("</em>", "");
                                    } else {
                                        name = "";
                                    }
                                    String dept = staffMap.containsKey("dept")
                                            ? staffMap.get("dept").replaceAll("<em>", "").replaceAll("</em>", "")
                                            : "";
                                    String email = staffMap.containsKey("email")
                                            ? staffMap.get("email").replaceAll("<em>", "").replaceAll("</em>", "")
                                            : "";
                                    String static_tel = staticPhone.replaceAll("<em>", "")
                                            .replaceAll("</em>", "").replaceAll("-", "");
                                    CommonUtils.showContactMenu((Activity) context,
                                            name,
                                            name,
                                            dept,
                                            email,
                                            phoneToCall,
                                            static_tel);
                                } catch (ActivityNotFoundException e) {
                                    LogUtil.e("GlobalSearchAdapter", "No Activity found to handle Intent.");
                                } catch (Exception e) {
                                    LogUtil.e("GlobalSearchAdapter",
                                            "Send save contacts request intent exceptions.");
                                }
                            }
                        } else if (callMenuName.equals(phoneToCall)) {
                            InCallPresenter.getInstance().startRecordCall(imId, 7, phoneToCall);
                        } else if (callMenuName.equals(hiboxString)) {
                            transferToHibox(imId);
                        }
                    }
                };
                // Positions for the report are looked up from the map by identity, since no
                // position is captured in this listener.
                if (UnifiedSearchReport.isLoadMore()) {
                    UnifiedSearchReport.recordViewMoreOp(staffMap, getSectionPositionOf(staffMap), 3);
                } else {
                    UnifiedSearchReport.recordShow(staffMap, getTypePositionOf(staffMap),
                            getSectionPositionOf(staffMap));
                }
                DialogLogic.getInstance().showListDialog(
                        context,
                        dialString,
                        callItem,
                        onItemClickListener
                );
            }
        });
    }

    /**
     * 生成官方帐户列表项
     */
    private View createPublicView(int type, int position, View convertView) {
        PublicHolder publicViewHolder;
        View divider;
        if (convertView == null || resolveViewType(convertView) != type) {
            publicViewHolder = new PublicHolder();
            convertView = mInflater.inflate(R.layout.global_search_public_list_item, null);
            publicViewHolder.headImage = (ImageView) convertView.findViewById(R.id.public_head);
            publicViewHolder.displayName = (TextView) convertView.findViewById(R.id.public_display_name);
            publicViewHolder.eflagIcon = (ImageView) convertView.findViewById(R.id.public_eflag_icon);
            divider = publicViewHolder.divider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(publicViewHolder);
        } else {
            publicViewHolder = (PublicHolder) convertView.getTag();
            divider = publicViewHolder.divider;
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        final HashMap<String, String> publicMap = resultArray.valueAt(position);
        final String matchIndex = publicMap.get("match_indexs");
        final String[] matchIndexArray;
        final int matchArrayLen;
        if (StringUtil.isNotBlank(matchIndex)) {
            matchIndexArray = matchIndex.split(":");
            matchArrayLen = matchIndexArray.length;
        } else {
            matchIndexArray = null;
            matchArrayLen = 0;
        }
        // The name is highlighted from match_indexs ranges, with the end exclusive.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(publicMap.get("name"));
        // 依次对所有高亮进行设置
        if (matchIndexArray != null) {
            for (int j = 0; j < matchArrayLen; j++) {
                String[] indexPair = matchIndexArray[j].split("-");
                if (indexPair.length >= 2) {
                    // 依次取出所有开始和结束
                    int start = Integer.valueOf(indexPair[0]);
                    int end = Integer.valueOf(indexPair[1]);
                    stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    );
                }
            }
        }
        String corpId = publicMap.get("corp_id");
        // The corp icon shows only for a positive corp_id; a non-numeric value makes parseLong
        // throw.
        if (TextUtils.isEmpty(corpId) || Long.parseLong(corpId) <= 0) {
            publicViewHolder.eflagIcon.setVisibility(View.GONE);
        } else {
            publicViewHolder.eflagIcon.setVisibility(View.VISIBLE);
        }
        publicViewHolder.displayName.setText(stringBuilder);
        String picmd5 = publicMap.get("head_url");
        publicViewHolder.headImage.setAlpha(255);
        ImageLoaderManager.getInstance().displayHeadiconPublic(picmd5, publicViewHolder.headImage);

        // _id must be numeric; head_url is both the image key and the targetKey.
        publicViewHolder.id = Long.parseLong(publicMap.get("_id"));
        publicViewHolder.type = "public";
        publicViewHolder.targetKey = picmd5;
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * 生成话题列表项
     */
    private View createTopicView(int type, int position, View convertView) {
        // Types 5 (topics) and 6 (search topics) share the group layout; each branch below reads
        // its own row keys.
        TopicHolder topicViewHolder;
        View divider;
        if (convertView == null || resolveViewType(convertView) != type) {
            topicViewHolder = new TopicHolder(type);
            convertView = mInflater.inflate(R.layout.global_search_group_list_item, null);
            topicViewHolder.headImage = (ImageView) convertView.findViewById(R.id.group_head);
            topicViewHolder.displayName = (TextView) convertView.findViewById(R.id.group_display_name);
            topicViewHolder.signature = (TextView) convertView.findViewById(R.id.group_signature);
            divider = topicViewHolder.divider = convertView.findViewById(R.id.item_divider);

            convertView.setTag(topicViewHolder);
        } else {
            topicViewHolder = (TopicHolder) convertView.getTag();
            divider = topicViewHolder.divider;
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        if (5 == type) {
            final HashMap<String, String> topicMap = resultArray.valueAt(position);
            final long topicId = Long.parseLong(topicMap.get("_id"));
            final String memberName = topicMap.get("topic_member_display_name");
            String topicMemberDisplayName = "";

            // The member line exists only when the row names a matched member, and then reads the
            // prefix followed by the name.
            if (StringUtil.isNotBlank(memberName)) {
                topicMemberDisplayName = HiApplication.context.getResources()
                        .getString(R.string.global_search_tid_prefix) + memberName;
            }

            final String matchIndex = topicMap.get("match_indexs"); // 当前所有字段高亮内容
            final String[] matchIndexArray;
            final int matchArrayLen;
            if (StringUtil.isNotBlank(matchIndex)) {
                matchIndexArray = matchIndex.split(":");
                matchArrayLen = matchIndexArray.length;
            } else {
                matchIndexArray = null;
                matchArrayLen = 0;
            }

            final String matchMemberIndex = topicMap.get("topic_member_match_indexs"); // 话题匹配成员的高亮内容
            final String[] matchMemberIndexArray;
            final int matchMemberArrayLen;
            if (StringUtil.isNotBlank(matchMemberIndex)) {
                matchMemberIndexArray = matchMemberIndex.split(":");
                matchMemberArrayLen = matchMemberIndexArray.length;
            } else {
                matchMemberIndexArray = null;
                matchMemberArrayLen = 0;
            }

            String nickname = topicMap.get("name");
            String headUrl = topicMap.get("head");
            // 成员前缀的长度
            int offset = HiApplication.context.getResources().getString(R.string.global_search_tid_prefix).length();

            // The head's tag carries the topic id for its click, which opens TopicData unless the
            // id is 0.
            if (topicViewHolder.headImage != null) {
                topicViewHolder.headImage.setTag(R.id.tag_imageview_id, topicId);
                loadTopicHeadWithClick(topicViewHolder.headImage, topicId, headUrl,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                long id = (Long) v.getTag(R.id.tag_imageview_id);
                                if (id == 0) {
                                    return;
                                }
                                Intent intent = new Intent(context, TopicData.class);
                                intent.putExtra("im_id", id);
                                context.startActivity(intent);
                                if (UnifiedSearchReport.isLoadMore()) {
                                    UnifiedSearchReport.recordViewMoreOp(
                                        topicMap,
                                        position,
                                        6
                                    );
                                } else {
                                    UnifiedSearchReport.recordView(topicMap,
                                            getSectionOf(position),
                                            getCardPosition(position)
                                    );
                                }
                            }
                        }
                );
            }
            // A name without match ranges is shown plain.
            if (matchIndexArray != null) { // 有名字的高亮内容
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(nickname);
                // 依次对所有高亮进行设置
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
                // 设置真实的值
                topicViewHolder.displayName.setText(stringBuilder);
            } else {
                topicViewHolder.displayName.setText(nickname);
            }
            // The corp flag needs a topic from getTopicOrFetch with a positive corpId.
            Topic topic = TopicLogic.getInstance()
                    .getTopicOrFetch(Long.parseLong(topicMap.get("_id")));
            if (topic != null && topic.corpId > 0) {
                topicViewHolder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
            } else {
                topicViewHolder.displayName.setCompoundDrawables(null, null, null, null);
            }
            // Member match ranges are shifted by the prefix length, so with a 2-character prefix
            // the range 0-2 becomes 2-4, the first two characters of the member name.
            if (matchMemberIndexArray != null) {
                //对话题的匹配成员高亮
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(topicMemberDisplayName);
                for (int j = 0; j < matchMemberArrayLen; j++) {
                    String[] matchMemberIndexPair = matchMemberIndexArray[j].split("-");
                    if (matchMemberIndexPair.length >= 2) {
                        int start = Integer.valueOf(matchMemberIndexPair[0]) + offset; // 依次取出所有开始和结束
                        int end = Integer.valueOf(matchMemberIndexPair[1]) + offset;
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
                topicViewHolder.signature.setText(stringBuilder);
                topicViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared as well as hidden, so a reused view holds no old member
                // line.
                topicViewHolder.signature.setText("");
                topicViewHolder.signature.setVisibility(View.GONE);
            }
            topicViewHolder.id = topicId;
            topicViewHolder.type = "topics";
            topicViewHolder.targetKey = headUrl;
        } else {
            // Search topics get their name and member text from buildHighlight rather than from
            // index ranges, and set no targetKey.
            final HashMap<String, String> topicMap = resultArray.valueAt(position);
            final long topicId = Long.parseLong(topicMap.get("_id"));
            String topicName = topicMap.get("name");
            String headDownLoadUrl = topicMap.get("picmd5");
            final String matchMemberName = topicMap.get("match_member");
            Topic topic = TopicLogic.getInstance()
                    .getTopicOrFetch(Long.parseLong(topicMap.get("_id")));
            if (topic != null && topic.corpId > 0) {
                topicViewHolder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
            } else {
                topicViewHolder.displayName.setCompoundDrawables(null, null, null, null);
            }
            if (topicViewHolder.headImage != null) {
                topicViewHolder.headImage.setTag(R.id.tag_imageview_id, topicId);
                loadTopicHeadWithClick(topicViewHolder.headImage, topicId, headDownLoadUrl,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                long id = (Long) v.getTag(R.id.tag_imageview_id);
                                if (id == 0) {
                                    return;
                                }
                                Intent intent = new Intent(context, TopicData.class);
                                intent.putExtra("im_id", id);
                                context.startActivity(intent);
                                if (UnifiedSearchReport.isLoadMore()) {
                                    UnifiedSearchReport.recordViewMoreOp(
                                        topicMap,
                                        position,
                                        6
                                    );
                                } else {
                                    UnifiedSearchReport.recordView(topicMap,
                                            getSectionOf(position),
                                            getCardPosition(position)
                                    );
                                }
                            }
                        }
                );
            }

            topicViewHolder.displayName.setText(SearchHighlighter.buildHighlight(topicName));
            if (StringUtil.hasNonBlankText(matchMemberName)) {
                SpannableStringBuilder spanText = new SpannableStringBuilder("成员：");
                spanText.append(SearchHighlighter.buildHighlight(matchMemberName));
                topicViewHolder.signature.setText(spanText);
                topicViewHolder.signature.setVisibility(View.VISIBLE);
            } else {
                topicViewHolder.signature.setVisibility(View.GONE);
            }
            topicViewHolder.id = topicId;
            topicViewHolder.type = "search_topics";
        }
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * 生成分组标题项
     */
    private View createSeparatorView(int type, int position, View convertView) {

        SeparatorHolder seperatorHolder;
        View divider;
        if (convertView == null || resolveViewType(convertView) != type) {
            seperatorHolder = new SeparatorHolder();
            convertView = mInflater.inflate(R.layout.global_search_separator, null);
            seperatorHolder.separatorLeft = (TextView) convertView.findViewById(R.id.separator);
            seperatorHolder.separatorRight = (TextView) convertView.findViewById(R.id.separator_right);
            // The right-hand text is cleared only on inflate; each header case below sets its
            // visibility.
            seperatorHolder.separatorRight.setText("");
            seperatorHolder.separatorView = convertView.findViewById(R.id.separator_view);
            divider = seperatorHolder.divider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(seperatorHolder);
        } else {
            seperatorHolder = (SeparatorHolder) convertView.getTag();
            divider = seperatorHolder.divider;
        }
        // SeparatorHolder is not a BaseHolder, so separators get no extraData.
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        // The spacer view above the header is hidden only on the first row of the list.
        if (isNotFirst(position)) {
            seperatorHolder.separatorView.setVisibility(View.VISIBLE);
        } else {
            seperatorHolder.separatorView.setVisibility(View.GONE);
        }
        HashMap<String, String> map = resultArray.valueAt(position);

        // A null row (a plain separator) gets empty left text, and the right-hand visibility is
        // left unchanged.
        if (map != null) {
            if ("type_friends_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.search_contact_txt);
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_groups_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.tab_group);
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_recent_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.search_global_label);
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_staffs_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.title_activity_bdstaff2);

                // The staff header shows the max-results hint on the right only when the row has
                // max_result_count.
                String staffCount = resultArray.valueAt(position).get("max_result_count");
                if (staffCount != null) {
                    seperatorHolder.separatorRight.setVisibility(View.VISIBLE);
                    seperatorHolder.separatorRight.setText(
                            String.format(
                                    context.getString(R.string.bdstaff_search_max_hint),
                                    staffCount
                            )
                    );
                } else {
                    seperatorHolder.separatorRight.setVisibility(View.GONE);
                }
            } else if ("type_topics_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.tab_topic);
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_public_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.tab_public);
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_web_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText("阿拉丁搜索");
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_roam_msg_divide_begin".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.roam_msg_search_chat_history);
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_eapp_divide".equals(map.get("match_TYPE"))) {
                // On the eapp search screen the header shows the number of eapp rows in the whole
                // table; elsewhere it shows the tab name.
                if (context instanceof GlobalSearchEappActivity) {
                    int count = countEappResults();
                    String viewText = context.getString(R.string.eapp_search_num, count);
                    seperatorHolder.separatorLeft.setText(viewText);
                } else {
                    seperatorHolder.separatorLeft.setText(R.string.tab_eapp);
                }
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_meetings_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.meeting_search_devide);
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_hi_phone_contact_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.phone_contact_title);
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            } else if ("type_local_phone_contact_divide".equals(map.get("match_TYPE"))) {
                seperatorHolder.separatorLeft.setText(R.string.local_phone_num);
                seperatorHolder.separatorRight.setVisibility(View.GONE);
            }
        } else {
            seperatorHolder.separatorLeft.setText("");
        }
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * 更新漫游消息
     */
    @SuppressLint("SetTextI18n")
    private View createRoamMsgView(int type, int position, View convertView) {
        RoamMsgHolder roamMsgHolder;
        View divider;
        if (convertView == null || resolveViewType(convertView) != type) {
            roamMsgHolder = new RoamMsgHolder();
            convertView = mInflater.inflate(R.layout.global_search_roam_msg_search, null);
            roamMsgHolder.displayName = (TextView) convertView.findViewById(R.id.tv_name);
            roamMsgHolder.memberNum = (TextView) convertView.findViewById(R.id.tv_memNum);
            roamMsgHolder.message = (TextView) convertView.findViewById(R.id.tv_message);
            roamMsgHolder.lastMessageTime = (TextView) convertView.findViewById(R.id.tv_lastMessageTime);
            roamMsgHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            divider = roamMsgHolder.divider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(roamMsgHolder);
        } else {
            roamMsgHolder = (RoamMsgHolder) convertView.getTag();
            divider = roamMsgHolder.divider;
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        final HashMap<String, String> messageMap = resultArray.valueAt(position);
        String count = messageMap.get("count");
        String time = "";
        // type picks the branch below (0, 1 or any other value) and must be numeric.
        int chatType = Integer.valueOf(messageMap.get("type"));
        String head = messageMap.get("head");
        String displayName = messageMap.get("name");
        // A count of "1" is a single matched message: its highlighted body and yyyy-MM-dd time are
        // shown and its ids kept on the holder. Any other count shows the related-messages text
        // with that count and no time.
        if ("1".equals(count)) {
            time = messageMap.get("msgTime");
            String s_msgid2 = messageMap.get("s_msgid2");
            String s_basemsgid = messageMap.get("s_basemsgid");
            String body = messageMap.get("body");
            // s_msgid2 and s_basemsgid must be numeric for single-message rows.
            roamMsgHolder.msgId2 = Long.valueOf(s_msgid2);
            roamMsgHolder.baseMsgId = Long.valueOf(s_basemsgid);
            roamMsgHolder.message.setText(SearchHighlighter.buildHighlightUnescaped(body));
            if (!TextUtils.isEmpty(time)) {
                roamMsgHolder.lastMessageTime.setText(
                        DateUtils.formatWithThreadLocalFormat(
                                Long.valueOf(time),
                                "yyyy-MM-dd"
                        )
                );
            } else {
                roamMsgHolder.lastMessageTime.setText("");
            }
        } else {
            String viewText = String.format(context.getString(R.string.roam_msg_search_related_msg), count);
            if (!TextUtils.isEmpty(viewText)) {
                roamMsgHolder.message.setText(viewText);
            }
            roamMsgHolder.lastMessageTime.setText("");
        }
        roamMsgHolder.chatType = chatType;
        // Type 0 keys the row by suid with a friend head. Type 1 keys it by gid with a group head,
        // plus the corp flag when corpId is positive. Any other type keys it by gid with a topic
        // head, '(now_num)' after the name, and the flag taken from the cached or fetched topic.
        if (chatType == 0) {
            final String imId = messageMap.get("suid");
            roamMsgHolder.imid = Long.valueOf(imId);
            ImageLoader2.getInstance().loadImage(head, R.drawable.default_headicon_online,
                    roamMsgHolder.avatar, Long.valueOf(imId), true,
                    "friends");
            roamMsgHolder.chatId = imId;
            roamMsgHolder.displayName.setCompoundDrawables(null, null, null, null);
            roamMsgHolder.memberNum.setText("");
        } else if (chatType == 1) {
            final String imId = messageMap.get("gid");
            roamMsgHolder.imid = Long.valueOf(imId);
            roamMsgHolder.chatId = imId;
            String corpId = messageMap.get("corpId");
            // An empty corpId gives no flag; a non-numeric one makes Integer.valueOf throw.
            if (TextUtils.isEmpty(corpId)) {
                roamMsgHolder.displayName.setCompoundDrawables(null, null, null, null);
            } else if (Integer.valueOf(corpId) > 0) {
                roamMsgHolder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
            } else {
                roamMsgHolder.displayName.setCompoundDrawables(null, null, null, null);
            }
            loadGroupHead(Long.valueOf(imId), head, displayName, roamMsgHolder.avatar);
            roamMsgHolder.memberNum.setText("");
        } else {
            final String imId = messageMap.get("gid");
            roamMsgHolder.imid = Long.valueOf(imId);
            roamMsgHolder.chatId = imId;
            final String nowNum = messageMap.get("now_num");
            roamMsgHolder.memberNum.setText("(" + nowNum + ")");
            loadTopicHead(roamMsgHolder.avatar, Long.valueOf(imId), head);
            Topic topic = TopicLogic.getInstance()
                    .getTopicOrFetch(Long.parseLong(imId));
            if (topic != null && topic.corpId > 0) {
                roamMsgHolder.displayName.setCompoundDrawables(null, null, flagDrawable, null);
            } else {
                roamMsgHolder.displayName.setCompoundDrawables(null, null, null, null);
            }
        }
        if (!TextUtils.isEmpty(displayName)) {
            roamMsgHolder.displayName.setText(displayName);
        }
        roamMsgHolder.type = "roam_msg";
        roamMsgHolder.name = displayName;
        roamMsgHolder.count = count;
        roamMsgHolder.query = messageMap.get("query");
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * eapp.
     */
    private View createEappView(int type, int position, View convertView) {
        EappHolder eappHolder;
        View divider;
        if (convertView == null || resolveViewType(convertView) != type) {
            eappHolder = new EappHolder();
            convertView = mInflater.inflate(R.layout.global_search_eapp_search, null);
            eappHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            eappHolder.displayName = (TextView) convertView.findViewById(R.id.tv_name);
            eappHolder.message = (TextView) convertView.findViewById(R.id.tv_message);
            eappHolder.divider = convertView.findViewById(R.id.item_divider);
            eappHolder.downloadContainer = (RelativeLayout) convertView.findViewById(R.id.download_layout);
            eappHolder.downloadLayout = (RelativeLayout) convertView.findViewById(R.id.download_button);
            eappHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.express_download_progress);
            eappHolder.downloadInfo = (TextView) convertView.findViewById(R.id.express_download_info);
            eappHolder.downloadButton = (Button) convertView.findViewById(R.id.express_download_btn);
            eappHolder.newIcon = (ImageView) convertView.findViewById(R.id.express_notification);
            divider = eappHolder.divider;
            // The add button is tagged with the holder so that code given the button can reach the
            // row.
            eappHolder.downloadButton.setTag(eappHolder);
            convertView.setTag(eappHolder);
        } else {
            eappHolder = (EappHolder) convertView.getTag();
            divider = eappHolder.divider;
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        final HashMap<String, String> eappMap = resultArray.valueAt(position);
        // A null row gets no content, only the divider update.
        if (eappMap != null) {
            String picMd5 = eappMap.get("logo");
            final String mId = eappMap.get("id");
            bindEappIcon(eappHolder.avatar, eappHolder.newIcon, picMd5, mId, position);
            String viewText = eappMap.get("desc");
            eappHolder.message.setText(viewText);

            // 当前所有字段高亮内容
            final String matchIndex = eappMap.get("match_indexs");
            final String[] matchIndexArray;
            final int matchArrayLen;
            if (!TextUtils.isEmpty(matchIndex)) {
                matchIndexArray = matchIndex.split(":");
                matchArrayLen = matchIndexArray.length;
            } else {
                matchIndexArray = null;
                matchArrayLen = 0;
            }
            String name = eappMap.get("name");
            eappHolder.mId = eappMap.get("id");
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(name);
            // 依次对所有高亮进行设置
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        // 依次取出所有开始和结束
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        // A range ending past the name stops the loop and skips any later ranges
                        // too: for the name 'Mail' and '0-2:3-6', only characters 0 and 1 are
                        // highlighted.
                        if (end > name.length()) {
                            break;
                        }
                        stringBuilder.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        );
                    }
                }
            }
            eappHolder.displayName.setText(stringBuilder);
            // 设置点击事件.
            if (context instanceof GlobalSearchEappActivity && CorpLogic.getInstance().isCurrentCorpAuthed()) {
                eappHolder.downloadContainer.setVisibility(View.VISIBLE);
                // 添加应用的下载操作。
                final EappEntity eappEntity = (EappEntity) EappDBUtil.getInstance().get(eappHolder.mId);
                AppAgentState agentState = eappEntity == null ? null : ActiveEappManager.getInstance()
                        .getAgentState(eappEntity.getAgentId());

                // 设置新配应用的New标志。
                if (eappEntity != null && eappEntity.isNew()) {
                    eappHolder.newIcon.setVisibility(View.VISIBLE);
                } else {
                    eappHolder.newIcon.setVisibility(View.GONE);
                }
                // A known agent state shows download progress; otherwise non-common apps show an
                // enabled hidden-state button and common apps show no button at all.
                if (agentState != null) {
                    eappHolder.downloadButton.setVisibility(View.GONE);
                    eappHolder.downloadLayout.setVisibility(View.VISIBLE);
                    eappHolder.progressBar.setProgress(agentState.getProgress());
                    eappHolder.progressBar.setVisibility(View.VISIBLE);
                    eappHolder.downloadInfo.setVisibility(View.VISIBLE);
                } else {
                    // 非常用应用显示“隐藏”状态的按钮
                    if (eappEntity != null && !eappEntity.isCommon()) {
                        eappHolder.progressBar.setVisibility(View.GONE);
                        eappHolder.downloadInfo.setVisibility(View.GONE);
                        eappHolder.downloadLayout.setVisibility(View.GONE);
                        eappHolder.downloadButton.setVisibility(View.VISIBLE);
                        eappHolder.downloadButton.setText(R.string.eapp_hidden);
                        eappHolder.downloadButton.setEnabled(true);
                    } else {
                        // 常用应用不显示按钮
                        eappHolder.progressBar.setVisibility(View.GONE);
                        eappHolder.downloadInfo.setVisibility(View.GONE);
                        eappHolder.downloadLayout.setVisibility(View.GONE);
                        eappHolder.downloadButton.setVisibility(View.GONE);
                        eappHolder.downloadButton.setText(R.string.eapp_added);
                        eappHolder.downloadButton.setEnabled(false);
                    }
                }

                // A row tap marks the entity as not new, hides the badge, calls onItemClick and
                // reports a click; the add button calls onAddClick and reports the same way.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (eappEntity != null) {
                            eappEntity.setNew(false);
                        }
                        eappHolder.newIcon.setVisibility(View.GONE);
                        eappActionListener.onItemClick(v, position);
                        UnifiedSearchReport.recordClick(
                            eappMap,
                            getSectionOf(position),
                            getCardPosition(position));
                    }
                });
                eappHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eappActionListener.onAddClick(v, position);
                        UnifiedSearchReport.recordClick(
                            eappMap,
                            getSectionOf(position),
                            getCardPosition(position));
                    }
                });
            }
        }
        updateDividerVisibility(divider, position);
        return convertView;
    }

    /**
     * 漫游消息的尾项
     */
    private View createRoamTailView(int type, int position, View convertView) {
        RoamMsgTailHolder roamMsgTailHolder;
        if (convertView == null || resolveViewType(convertView) != type) {
            roamMsgTailHolder = new RoamMsgTailHolder();
            convertView = mInflater.inflate(R.layout.global_search_roam_msg_tail, null);
            roamMsgTailHolder.displayName = (TextView) convertView.findViewById(R.id.separator);
            convertView.setTag(roamMsgTailHolder);
        } else {
            roamMsgTailHolder = (RoamMsgTailHolder) convertView.getTag();
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        // The tail row keeps its load-more type for code that reads its tag; it has no divider, so
        // the update below does nothing.
        roamMsgTailHolder.loadMoreType = resultArray.valueAt(position).get("match_load_more_type");
        updateDividerVisibility(null, position);
        return convertView;
    }

    /**
     * 更新文件
     */
    @SuppressLint("SetTextI18n")
    private View createFileView(int type, int position, View convertView, ViewGroup parent) {
        FileHolder fileHolder;
        if (convertView == null || resolveViewType(convertView) != type) {
            fileHolder = new FileHolder();
            // Unlike most rows, this one is inflated against the list parent, so its root layout
            // attributes apply.
            convertView = mInflater.inflate(R.layout.global_search_file_item, parent, false);

            fileHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
            fileHolder.iconImg = (IconRoundImageView) convertView.findViewById(R.id.item_icon);
            fileHolder.operationIcon = (ImageView) convertView.findViewById(R.id.item_operationable);
            fileHolder.nameText = (TextView) convertView.findViewById(R.id.item_name);
            fileHolder.uploadText = (TextView) convertView.findViewById(R.id.item_upload);
            fileHolder.searchNameText = (TextView) convertView.findViewById(R.id.item_search_name);
            fileHolder.infoTxt = (TextView) convertView.findViewById(R.id.item_info);
            fileHolder.timeText = (TextView) convertView.findViewById(R.id.item_time);

            convertView.setTag(fileHolder);
        } else {
            fileHolder = (FileHolder) convertView.getTag();
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        final HashMap<String, String> fileMap = resultArray.valueAt(position);
        final String id = fileMap.get("id");
        final String fileName = fileMap.get("name");
        final String fromName = fileMap.get("from_name");
        // from_uid, chat_id, size, create_time, ft and dt must be numeric, and canDelete and
        // alreadyDownload must be present, or binding throws.
        final long from_uid = Long.parseLong(fileMap.get("from_uid"));
        final String extName = fileMap.get("tag");
        final long upId = Long.parseLong(fileMap.get("chat_id"));

        final long size = Long.parseLong(fileMap.get("size"));
        // create_time is stored in seconds: 86400 becomes 86400000 ms.
        final long create_time = Long.parseLong(fileMap.get("create_time")) * 1000L;
        // Only the exact string "1" counts as true.
        final boolean canDelete = fileMap.get("canDelete").equals("1");
        final boolean alreadyDownload = fileMap.get("alreadyDownload").equals("1");

        //图标和文件名
        fileHolder.iconImg.setImageResource(FileUtil.getFileIconResIdByPath(extName));
        fileHolder.iconImg.setFileName(extName, false);

        if (StringUtil.hasNonBlankText(fileName)) {
            fileHolder.nameText.setText(SearchHighlighter.buildHighlight(fileName));
        }

        // 自己上传的显示自己的名称，否则显示上传人的名称
        String upName = "";

        // The uploader name is the signed-in user's own display name, or else that of the friend
        // found for from_uid in this chat, with an employee query started when the cache lacks
        // them; otherwise the name stays empty.
        if (from_uid == AccountUtil.getInstance().getImid()) {
            upName = AccountUtil.getInstance().getNowUser().getDisplayName();
        } else {
            Friend friend = ContactManager.getInstance().findFriend(from_uid, upId);
            if (friend != null) {
                if (EmployeeCache.getInstance().getEmployee(from_uid) == null) {
                    EmployeeLogic.getInstance().queryEmployee(from_uid);
                }
                upName = friend.getDisplayName();
            }
        }
        String from = context.getString(R.string.from) + ":";

        // from_name decides the source lines. With no match, 'from:' plus the uploader is shown. A
        // match equal to the uploader is highlighted in that line. Any other match keeps the plain
        // uploader and adds the highlighted name in brackets on a second line.
        SpannableStringBuilder searchName = SearchHighlighter.buildHighlight(fromName);
        if (StringUtil.isNull(searchName.toString())) { //没有匹配的来源名称
            fileHolder.uploadText.setVisibility(View.VISIBLE);
            fileHolder.searchNameText.setVisibility(View.GONE);
            fileHolder.uploadText.setText(from + upName);
        } else {
            if (searchName.toString().equals(upName)) { //匹配的是上传人
                fileHolder.uploadText.setVisibility(View.VISIBLE);
                fileHolder.searchNameText.setVisibility(View.GONE);
                SpannableStringBuilder upSpanName = new SpannableStringBuilder(from);
                upSpanName.append(searchName);
                fileHolder.uploadText.setText(upSpanName);
            } else {//匹配的是其他来源名称
                fileHolder.uploadText.setVisibility(View.VISIBLE);
                fileHolder.searchNameText.setVisibility(View.VISIBLE);
                fileHolder.uploadText.setText(from + upName);

                SpannableStringBuilder sb = new SpannableStringBuilder("(");
                sb.append(searchName).append(")");
                fileHolder.searchNameText.setText(sb);
            }
        }
        //大小
        fileHolder.infoTxt.setText(Formatter.formatFileSize(context, size));

        // 时间
        try {
            String time = DateUtils.formatWithThreadLocalFormat(create_time, "yyyy-MM-dd");
            // Today shows HH:mm and the two days before show their labels; older dates drop the
            // first two characters, giving yy-MM-dd.
            if (time.equals(today)) {
                fileHolder.timeText.setText(DateUtils.formatTimeMillis(create_time,
                        "HH:mm"));
            } else if (time.equals(yesterday)) {
                fileHolder.timeText.setText(R.string.yestoday);
            } else if (time.equals(dayBeforeYesterday)) {
                fileHolder.timeText.setText(R.string.day_before_yestoday);
            } else {
                fileHolder.timeText.setText(time.substring(2));
            }
        } catch (Exception e) {
            fileHolder.timeText.setText(DateUtils.formatTimeMillis(
                    System.currentTimeMillis(), "HH:mm"));
        }

        if (alreadyDownload) {
            fileHolder.operationIcon.setVisibility(View.VISIBLE);
        } else {
            fileHolder.operationIcon.setVisibility(View.GONE);
        }

        // The FileListItem copies the row's fields, with size parsed and create_time in ms, for
        // code that reads the holder.
        FileListItem fileItem = new FileListItem();
        fileItem.setFn(fileMap.get("fn"));
        fileItem.setFid(fileMap.get("fid"));
        fileItem.setFs(size);
        fileItem.setFm(fileMap.get("fm"));
        fileItem.setUp(fileMap.get("up"));
        fileItem.setFt(Integer.parseInt(fileMap.get("ft")));
        fileItem.setDt(Integer.parseInt(fileMap.get("dt")));
        fileItem.setUt(create_time);
        fileItem.setUpuid(from_uid);
        fileItem.setCanDelete(canDelete);
        fileItem.setAlreadyDownload(alreadyDownload);
        fileItem.setFileType(FileTypeDetector.detectFileType(extName));

        fileHolder.id = Long.parseLong(id);
        fileHolder.fileListItem = fileItem;

        updateDividerVisibility(null, position);
        return convertView;
    }

    /**
     * 生成手机通讯录联系人列表项。
     */
    private View createPhoneContactView(int type, final int position, View convertView,
                                        ViewGroup parent) {
        PhoneContactHolder phoneHolder;

        if (convertView == null || resolveViewType(convertView) != type) {
            phoneHolder = new PhoneContactHolder();
            convertView = mInflater.inflate(R.layout.global_search_phone_contact_item, parent, false);
            phoneHolder.avatar = (CircleImageView) convertView.findViewById(R.id.phone_contact_head);
            phoneHolder.displayName = (TextView) convertView.findViewById(R.id.phone_contact_display_name);
            phoneHolder.phoneNumText = (TextView) convertView.findViewById(R.id.phone_contact_phone_num);
            phoneHolder.callButton = (ImageView) convertView.findViewById(R.id.phone_contact_call);

            convertView.setTag(phoneHolder);
        } else {
            phoneHolder = (PhoneContactHolder) convertView.getTag();
        }
        Object tag = convertView.getTag();
        if (tag instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) tag;
            HashMap<String, String> value = resultArray.valueAt(position);
            holder.extraData = new HashMap<>(value);
        }
        final HashMap<String, String> contactMap = resultArray.valueAt(position);
        String matchKeywords = contactMap.get("match_keywords");
        final String phoneNum = contactMap.get("phone_num");
        String name = contactMap.get("name");
        // With no name, the number stands in, both for display and for the avatar text.
        if (!StringUtil.hasNonBlankText(name)) {
            name = phoneNum;
        }

        phoneHolder.displayName.setText(name);

        SpannableStringBuilder displayNumber = new SpannableStringBuilder(phoneNum);
        // Highlights the first place match_keywords occurs in the number, so '34' in '123456'
        // spans 2 to 4; a keyword that is not found gives an empty span at 0, so nothing is
        // highlighted.
        if (matchKeywords != null && phoneNum != null) {
            int start = phoneNum.indexOf(matchKeywords);
            int end = matchKeywords.length() + start;
            if (start == -1 || end == -1) {
                start = 0;
                end = 0;
            }
            displayNumber.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        phoneHolder.name = name;
        phoneHolder.phoneNum = phoneNum;
        phoneHolder.phoneNumText.setText(displayNumber);
        // Type 15 rows (local contacts) and type 14 rows (hi contacts) differ in avatar color and
        // in whether a call choice saves the row as a record; only type 14 saves it.
        if (type == 15) {
            phoneHolder.type = "local_phone_contact";
            phoneHolder.avatar.setImageResource(R.color.record_call_9);
            phoneHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallOptions(context, phoneNum, contactMap, false);
                }
            });
        } else if (type == 14) {
            phoneHolder.type = "hi_phone_contact";
            phoneHolder.avatar.setImageResource(R.color.record_call_2);
            phoneHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallOptions(context, phoneNum, contactMap, true);
                }
            });
        }
        phoneHolder.avatar.setCenterText(DisplayNameSuffix.tailOf(phoneHolder.name));
        // A name match highlights the row's own name, not the number that stands in when the name
        // is missing.
        if ("name".equals(contactMap.get("match_fields"))) {
            final String matchIndex = contactMap.get("match_indexs");
            final String[] matchIndexArray;
            final int matchArrayLen;
            if (StringUtil.isNotBlank(matchIndex)) {
                matchIndexArray = matchIndex.split(":");
                matchArrayLen = matchIndexArray.length;
            } else {
                matchIndexArray = null;
                matchArrayLen = 0;
            }
            SpannableStringBuilder fieldString = new SpannableStringBuilder(contactMap.get("name"));
            if (matchIndexArray != null) {
                for (int j = 0; j < matchArrayLen; j++) {
                    String[] indexPair = matchIndexArray[j].split("-");
                    if (indexPair.length >= 2) {
                        int start = Integer.valueOf(indexPair[0]);
                        int end = Integer.valueOf(indexPair[1]);
                        fieldString.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }

            }
            phoneHolder.displayName.setText(fieldString);
        }
        updateDividerVisibility(null, position);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Dispatches by type: 4 and 7 both go to createMeetingView, 5 and 6 to createTopicView,
        // and each builder checks the recycled view's type itself.
        int type = getItemViewType(position);
        View view;
        switch (type) {
            case 0:
                view = createFriendView(type, position, convertView);
                break;

            case 1:
                view = createGroupView(type, position, convertView);
                break;

            case 2:
                view = createSearchGroupView(type, position, convertView);
                break;

            case 3:
                view = createSeparatorView(type, position, convertView);
                break;

            case 4:
                view = createMeetingView(type, position, convertView);
                break;

            case 5:
            case 6:
                view = createTopicView(type, position, convertView);
                break;
            case 7:
                view = createMeetingView(type, position, convertView);
                break;
            case 8:
                view = createPublicView(type, position, convertView);
                break;

            case 9:
                view = createStaffView(type, position, convertView);
                break;

            case 10:
                view = createRoamMsgView(type, position, convertView);
                break;

            case 11:
                view = createRoamTailView(type, position, convertView);
                break;

            case 12:
                view = createEappView(type, position, convertView);
                break;

            case 13:
                view = createFileView(type, position, convertView, parent);
                break;
            case 14:
            case 15:
                view = createPhoneContactView(type, position, convertView, parent);
                break;

            default:
                view = convertView;
        }
        return view;
    }

    /**
     * 绑定应用图标的点击事件并加载图标
     *
     * @param imageView 图标控件
     * @param newIcon   新应用标志控件
     * @param picMd5    图标url
     * @param mId       应用的mId
     * @param position  在列表中的位置
     */
    private void bindEappIcon(ImageView imageView, final ImageView newIcon, String picMd5, final String mId,
                              final int position) {
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entity is looked up at tap time, not at bind; an unknown mId makes the
                    // tap do nothing.
                    final EappEntity eappEntity = (EappEntity) EappDBUtil.getInstance().get(mId);
                    if (eappEntity != null) {
                        // A new app is unmarked and saved. After the save, the new-app count drops
                        // by one unless the app is in the 推荐应用 category while recommendation is
                        // on, and listeners are told that the app changed.
                        if (eappEntity.isNew()) {
                            eappEntity.setNew(false);
                            EappLogic.getInstance().updateNewEapp(eappEntity, new EappLogic.UpdateCallback() {
                                @Override
                                public void onUpdated(boolean success) {
                                    // 推荐应用在开启推荐时不计入新应用数量
                                    if (!EappCategoryDBUtil.getInstance().getNameById(eappEntity.getClassId())
                                            .equals("推荐应用") || !CorpLogic.getInstance().isRecommendEnabled()) {
                                        PreferenceUtil.setNewNumExceptSuggested(PreferenceUtil.getNewNumExceptSuggested() - 1);
                                    }
                                    EappLogic.getInstance().notifyEappChanged(eappEntity);
                                }
                            });
                        }
                        // The badge is hidden at once, without waiting for the save.
                        newIcon.setVisibility(View.GONE);
                        EappReport report = new EappReport(18);
                        LogReporter.getInstance().reportLog(report);
                        Intent intent = new Intent(context, EappDetailActivity.class);
                        // The intent carries no extras; the entity is handed over through
                        // ActiveEappManager before the screen starts.
                        ActiveEappManager.getInstance().setCurrentEapp(eappEntity);
                        context.startActivity(intent);
                        // The report uses the bind-time position and is skipped when that position
                        // is past the end.
                        if (position < resultArray.size()) {
                            UnifiedSearchReport.recordOpen(resultArray.valueAt(position),
                                    getSectionOf(position), getCardPosition(position));
                        }
                    }
                }
            });
            ImageLoaderManager.getInstance().displayEapp(picMd5, imageView);
        }
    }

    /**
     * 加载群头像
     *
     * @param groupImid 群id
     * @param picMd5    头像url
     * @param groupName 群名字
     * @param imageView 头像控件
     */
    public static void loadGroupHead(
            long groupImid,
            String picMd5,
            String groupName,
            ImageView imageView) {
        imageView.setAlpha(255);
        ImageLoader2.getInstance().loadImageWithUrl
                (picMd5, groupName, R.drawable.default_headicon_group, imageView, groupImid, true, "groups");
    }

    /**
     * 加载话题头像
     *
     * @param topicId    话题id
     * @param picMd5     头像url
     * @param imageView  头像控件
     * @param clickEvent 话题点击事件
     */
    public static void loadTopicHeadWithClick(ImageView imageView, long topicId, String picMd5, View.OnClickListener clickEvent) {
        // The listener is set first, so a null listener clears any earlier one; both topic-head
        // loaders use the same two fallback drawables.
        imageView.setOnClickListener(clickEvent);
        imageView.setAlpha(255);
        ImageLoader2.getInstance().loadImageWithFallback
                (picMd5, R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic, imageView, topicId, false, "topics");
    }

    /**
     * Loads a topic's head image, with the given click listener (null for none).
     */
    public static void loadTopicHead(ImageView imageView, long topicId, String picMd5, View.OnClickListener clickEvent) {
        // Delegates to loadTopicHeadWithClick; the private three-argument overload below leaves
        // the click listener untouched instead.
        loadTopicHeadWithClick(imageView, topicId, picMd5, clickEvent);
    }

    /**
     * 加载话题头像
     *
     * @param imageView 头像控件
     * @param topicId   话题id
     * @param picMd5    头像url
     */
    private void loadTopicHead(ImageView imageView, long topicId, String picMd5) {
        // Leaves the view's click listener as it is; roam-message avatars use this form.
        imageView.setAlpha(255);
        ImageLoader2.getInstance().loadImageWithFallback
                (picMd5, R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic, imageView, topicId, false, "topics");
    }

    /**
     * Requires rows to be installed; clearResults is the guarded form. No count event is posted.
     */
    public void clear() {
        resultArray.clear();
        notifyDataSetChanged();
    }

    /**
     * 拨号列表
     */
    void showCallOptions(final Context context, final String phone,
                         final HashMap<String, String> contactMap, final boolean hiPhone) {
        // The transfer chooser gets this single number and no names.
        final List<String> phoneNumberList = new ArrayList<>();
        phoneNumberList.add(phone);
        // Menu positions, not labels, choose the action: 0 calls the number directly, 1 starts a
        // hibox transfer, and any other position does nothing.
        final String[] menuString = context.getResources().getStringArray(R.array.voice_call_list);
        DialogLogic.getInstance().showListDialog(context,
                context.getString(R.string.voice_call_list_title), menuString,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int surePosition, long sureId) {
                        switch (surePosition) {
                            // 直接呼叫
                            case 0:
                                InCallPresenter.getInstance()
                                        .createDoubleStrangeCall(phone, 0);
                                // Only hi contacts (hiPhone true) are saved as records; local
                                // phone contacts never are.
                                if (hiPhone) {
                                    GlobalSearchLogic.getInstance().saveRecordIfNew(contactMap);
                                }
                                break;
                            case 1:
                                // 呼叫转接
                                if (PreferenceUtil.getDeviceLinkageGuid() == 0) {
                                    DialogLogic.getInstance().showTopDialog(context
                                            .getString(R.string.transfer_to_hibox_guid_title),
                                            context.getString(R.string.transfer_to_hibox_guid_msg),
                                            context.getString(R.string.button_know2),
                                            new DialogLogic.DialogCallback() {
                                                @Override
                                                public boolean leftLogic() {
                                                    PreferenceUtil.setDeviceLinkageGuid(1);
                                                    DeviceLinkageLogic.transferMode = 5;
                                                    DeviceLinkageLogic.getInstance()
                                                            .showTransferChooserWithNames(
                                                                    context, null, phoneNumberList);
                                                    BusinessReport.reportHiboxEntry(1);
                                                    return true;
                                                }

                                                @Override
                                                public boolean rightLogic() {
                                                    return true;
                                                }
                                            });
                                } else {
                                    DeviceLinkageLogic.transferMode = 5;
                                    DeviceLinkageLogic.getInstance()
                                            .showTransferChooserWithNames(context, null, phoneNumberList);
                                    BusinessReport.reportHiboxEntry(1);
                                }
                                if (hiPhone) {
                                    GlobalSearchLogic.getInstance().saveRecordIfNew(contactMap);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        // Reported when the menu opens, whatever is chosen afterwards.
        if (UnifiedSearchReport.isLoadMore()) {
            UnifiedSearchReport.recordViewMoreOp(contactMap, getSectionPositionOf(contactMap), 3);
        } else {
            UnifiedSearchReport.recordShow(contactMap, getTypePositionOf(contactMap),
                    getSectionPositionOf(contactMap));
        }
    }

    /**
     * 获取指定位置在同类结果中的序号
     *
     * @param position 位置
     * @return 从1开始的序号，无效位置返回0
     */
    public int getSectionOf(int position) {
        // Returns the row's 1-based rank among rows of the same match_TYPE, or 0 for an invalid
        // position or a row without a type. Rows marked source_from_recent are ranked together,
        // whatever their type. With rows null, friend, friend, group, position 2 gives 2 and
        // position 3 gives 1.
        if (resultArray == null || resultArray.size() == 0 || position >= resultArray.size() || position < 0) {
            return 0;
        }
        HashMap<String, String> item = resultArray.valueAt(position);
        String type = item == null ? null : item.get("match_TYPE");
        if (TextUtils.isEmpty(type)) {
            return 0;
        }
        boolean isFromRecent = item.containsKey("source_from_recent");
        int typePosition = 0;
        for (int i = 0; i < resultArray.size(); i++) {
            HashMap<String, String> itemout = resultArray.valueAt(i);
            if (itemout != null && ((isFromRecent && itemout.containsKey("source_from_recent"))
                    || (!isFromRecent && !itemout.containsKey("source_from_recent")
                    && type.equals(itemout.get("match_TYPE"))))) {
                typePosition++;
                if (position == i) {
                    return typePosition;
                }
            }
        }
        return typePosition;
    }

    int getTypePositionOf(HashMap<String, String> item) {
        // indexOfValue compares by reference, so only the exact map from the table is found; any
        // other map gives -1, and then 0.
        int position = (resultArray == null ? 0 : resultArray.indexOfValue(item));
        return getSectionOf(position);
    }

    /**
     * Counts result rows, not headers, from the top through position across all sections, giving a
     * 1-based index among cards in the whole list. With rows friends header, friend, friend,
     * groups header, group, position 4 gives 3 and position 3 gives 2. Phone-contact types are not
     * counted, and a null row at position falls through to the total.
     */
    public int getCardPosition(int position) {
        if (resultArray == null || resultArray.size() == 0 || position >= resultArray.size() || position < 0) {
            return 0;
        }
        int sectionPosition = 0;
        for (int i = 0; i < resultArray.size(); i++) {
            HashMap<String, String> row = resultArray.valueAt(i);
            String type = row == null ? null : row.get("match_TYPE");
            if (type != null) {
                if ("type_staffs".equals(type)
                        || "type_friends".equals(type)
                        || "type_search_groups".equals(type)
                        || "type_search_topics".equals(type)
                        || "type_groups".equals(type)
                        || "type_topics".equals(type)
                        || "type_meetings".equals(type)
                        || "type_public".equals(type)
                        || "type_file".equals(type)
                        || "type_staffs_with_headMAP_TYPE_FRIENDSer".equals(type)
                        || "type_roam_msg".equals(type)
                        || "type_eapp".equals(type)
                ) {
                    sectionPosition++;
                }
                if (position == i) {
                    return sectionPosition;
                }
            }
        }
        return sectionPosition;
    }

    int getSectionPositionOf(HashMap<String, String> item) {
        // Looks the map up by reference, as getTypePositionOf does; a map not in the table gives
        // -1, and so 0.
        int position = (resultArray == null ? 0 : resultArray.indexOfValue(item));
        return getCardPosition(position);
    }

    /**
     * Counts header rows by their *_divide type; null separator rows are not counted.
     */
    public int getCardCount() {
        if (resultArray == null || resultArray.size() == 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < resultArray.size(); i++) {
            HashMap<String, String> row = resultArray.valueAt(i);
            String type = row == null ? null : row.get("match_TYPE");
            if (type != null && (
                    "type_friends_divide".equals(type)
                            || "type_groups_divide".equals(type)
                            || "type_recent_divide".equals(type)
                            || "type_staffs_divide".equals(type)
                            || "type_topics_divide".equals(type)
                            || "type_public_divide".equals(type)
                            || "type_web_divide".equals(type)
                            || "type_roam_msg_divide_begin".equals(type)
                            || "type_eapp_divide".equals(type)
                            || "type_meetings_divide".equals(type)
                            || "type_hi_phone_contact_divide".equals(type)
                            || "type_local_phone_contact_divide".equals(type)
            )) {
                ++count;
            }
        }
        return count;
    }
}
