/*
 * Collects one unified-search session into a local log of type 15 and turns it into JSON when the
 * log content is prepared. A lazily created singleton holds the session id, the start and end
 * server times, the close type and an ordered list of SearchProcess entries, one for each keyword
 * passed to startProcess. The static record methods act only on the last entry, and they do
 * nothing when there is no singleton or no entry. Each record call hands a result map to
 * SearchProcess, which derives a view type, match type, match text and option code from the map's
 * keys. SearchProcess also keeps a list of ViewRecord rows and one timed ShowRecord per view type,
 * and prepareContent writes every process, in order, into the body's processes array.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.logic.ServerTimeLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class UnifiedSearchReport extends LocalLog {
    private static final String TAG = "UnifiedSearchReport";

    /**
     * Keys of the session-level body fields that prepareContent writes.
     */
    private static final String ACTIVE = "active";
    private static final String S_ID = "s_id";
    private static final String COST = "cost";
    private static final String CLOSE_TYPE = "close_type";
    private static final String PROCESSES = "processes";

    /**
     * Keys of each per-process JSON item; se_p_root is skipped for load-more entries, and
     * se_matchstring is skipped when the match text is empty.
     */
    private static final String KW = "kw";
    private static final String SHOW = "show";
    private static final String VIEW = "view";
    private static final String SE_L = "se_l";
    private static final String SE_TYPE = "se_type";
    private static final String SE_P = "se_p";
    static final String SE_P_ROOT = "se_p_root";
    private static final String SE_OPT = "se_opt";
    static final String SE_OPT_MORE = "se_more_opt";
    private static final String SE_TM = "se_tm";
    private static final String SE_MATCH_STRING = "se_matchstring";
    private static final String SE_MATCH_TYPE = "se_matchtype"; //搜索匹配
    private static final String SE_SEQ = "se_seq";
    private static final String VISIBLE_CNT = "visible_cnt"; //有视图展现的topic
    private static final String CARD_CNT = "card_cnt"; //combine card数目


    /**
     * The single live report; it is null before the first getInstance and after release, and while
     * it is null every static record method does nothing.
     */
    private static UnifiedSearchReport unifiedSearchReport;

    private int active;
    private long startTime;
    private long endTime;
    private String sessionId;
    private int closeType = 1;//关闭方式，默认为1
    /**
     * Kept in start order; the last element is the current process that all record calls and
     * setCardCount update.
     */
    private final List<SearchProcess> processes = new ArrayList<>();

    /**
     * reset sets sessionId to null, so the UUID has to be assigned after it or the session would
     * carry a null id.
     */
    private UnifiedSearchReport() {
        setLogType(15);
        reset();
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Creates the report only on first use; after release drops it, the next call builds a new
     * report with a fresh session id, an empty process list and zeroed times.
     */
    public static UnifiedSearchReport getInstance() {
        if (unifiedSearchReport == null) {
            unifiedSearchReport = new UnifiedSearchReport();
        }
        return unifiedSearchReport;
    }


    /**
     * Drops the reference so later static record calls are ignored until getInstance runs again;
     * the old report's data is not cleared here.
     */
    public static void release() {
        unifiedSearchReport = null;
    }

    /**
     * Stores option 6, the show code, for the current process; recordLoadView stores the same
     * code.
     */
    public static void recordView(HashMap<String, String> record, int position, int rootPosition) {
        if (unifiedSearchReport != null) {
            SearchProcess currentProcess = unifiedSearchReport.getCurrentProcess();
            if (currentProcess != null) {
                currentProcess.fillView(record, position, rootPosition, SearchProcess.SE_OPT_SHOW);
            }
        }
    }

    /**
     * Stores option 3, the enter code, which is the same code recordOpen stores, not the show code
     * 6.
     */
    public static void recordShow(HashMap<String, String> record, int position, int rootPosition) {
        if (unifiedSearchReport != null) {
            SearchProcess currentProcess = unifiedSearchReport.getCurrentProcess();
            if (currentProcess != null) {
                currentProcess.fillView(record, position, rootPosition, SearchProcess.SE_OPT_ENTER);
            }
        }
    }

    /**
     * An entry of the results was opened (its screen started): stores option 3, the enter option.
     */
    public static void recordOpen(HashMap<String, String> record, int position, int rootPosition) {
        if (unifiedSearchReport != null) {
            SearchProcess currentProcess = unifiedSearchReport.getCurrentProcess();
            if (currentProcess != null) {
                currentProcess.fillView(record, position, rootPosition, SearchProcess.SE_OPT_ENTER);
            }
        }
    }

    /**
     * Stores option 0, the click code.
     */
    public static void recordClick(HashMap<String, String> record, int position, int rootPosition) {
        if (unifiedSearchReport != null) {
            SearchProcess currentProcess = unifiedSearchReport.getCurrentProcess();
            if (currentProcess != null) {
                currentProcess.fillView(record, position, rootPosition, SearchProcess.SE_OPT_CLICK);
            }
        }
    }

    public static void recordLoadView(HashMap<String, String> record, int position, int rootPosition) {
        if (unifiedSearchReport != null) {
            SearchProcess currentProcess = unifiedSearchReport.getCurrentProcess();
            if (currentProcess != null) {
                currentProcess.fillView(record, position, rootPosition, SearchProcess.SE_OPT_SHOW);
            }
        }
    }

    /**
     * True only while the current process's latest record is a load-more one (option 5), whether
     * it was set by a load-more map in fillView or by fillViewMoreOp.
     */
    public static boolean isLoadMore() {
        if (unifiedSearchReport != null) {
            SearchProcess currentProcess = unifiedSearchReport.getCurrentProcess();
            if (currentProcess != null) {
                return currentProcess.getOption() == SearchProcess.SE_OPT_LOAD_MORE;
            }
        }
        return false;
    }

    /**
     * Records a tap on a view-more entry: the process keeps its previous length and switches to
     * option 5, using viewMoreOption as the more-option; passing -1 makes it derive the
     * more-option from the map's match type.
     */
    public static void recordViewMoreOp(HashMap<String, String> record, int position, int viewMoreOption) {
        if (unifiedSearchReport != null) {
            SearchProcess currentProcess = unifiedSearchReport.getCurrentProcess();
            if (currentProcess != null) {
                currentProcess.fillViewMoreOp(record, position, viewMoreOption);
            }
        }
    }

    @Override
    protected void prepareContent() {
        // The action is put before the superclass call, and the body keys below are added after
        // it.
        headObject.put("action", "unified_search");
        super.prepareContent();

        //搜索会话
        bodyObject.put(S_ID, sessionId);
        bodyObject.put(ACTIVE, active);
        //会话持续时间
        bodyObject.put(COST, endTime - startTime);
        //关闭类型
        bodyObject.put(CLOSE_TYPE, closeType);
        //每次搜索的信息
        JSONArray array = new JSONArray();
        bodyObject.put(PROCESSES, array);
        // One JSON item per process, in start order; i + 1 becomes the 1-based se_seq.
        for (int i = 0; i < processes.size(); i++) {
            SearchProcess process = processes.get(i);
            JSONObject item = new JSONObject();
            array.add(item);
            item.put(KW, process.getKeyWord());
            SparseArray<ShowRecord> showRecords = process.getShows();

            // The show array is added only when at least one ShowRecord exists;
            // SparseArray.valueAt walks them in ascending view-type key order, each one as
            // viewType:resultCode:detail:start:end.
            if (showRecords.size() > 0) {

                JSONArray showArray = new JSONArray();
                item.put(SHOW, showArray);
                for (int s = 0; s < showRecords.size(); s++) {
                    ShowRecord showRecord = showRecords.valueAt(s);
                    showArray.add(showRecord.toString());
                }
            }

            List<ViewRecord> views = process.getViews();

            // Views are listed in the order they were recorded, each as
            // viewType:position:rootPosition, and the key is left out when there are none.
            if (views.size() > 0) {
                JSONArray viewArray = new JSONArray();
                item.put(VIEW, viewArray);
                for (ViewRecord viewRecord : views) {
                    viewArray.add(viewRecord.toString());
                }
            }
            // These fields reflect only the most recent fill on the process, because each fill
            // clears and overwrites them.
            item.put(SE_L, process.getLength());
            item.put(SE_TYPE, process.getSearchType());
            item.put(SE_P, process.getPosition());
            // Load-more entries carry no root position: fillViewMoreOp sets it to -1 and the
            // load-more branch of fillView leaves it at 0, so the key is dropped in both cases.
            if (process.getOption() != SearchProcess.SE_OPT_LOAD_MORE) {
                item.put(SE_P_ROOT, process.getRootPosition());
            }
            item.put(SE_OPT, process.getOption());
            item.put(SE_OPT_MORE, process.getMoreOption());
            item.put(SE_TM, process.getTime());
            // A null and an empty match text are both left out; an empty string comes up when
            // resolveMatch appended nothing to its builder.
            if (!TextUtils.isEmpty(process.getMatchString())) {
                item.put(SE_MATCH_STRING, process.getMatchString());
            }
            item.put(SE_MATCH_TYPE, process.getMatchType());
            item.put(SE_SEQ, i + 1);
            item.put(VISIBLE_CNT, process.getVisibleCount());
            item.put(CARD_CNT, process.getCardCount());
        }
    }

    public void setActive(int active) {
        this.active = active;
    }

    /**
     * Only the first call in a session sets the start; later calls are ignored while the start is
     * non-zero.
     */
    public void markStartTime() {
        if (startTime == 0) {
            startTime = ServerTimeLogic.getInstance().getServerTime();
        }
    }

    /**
     * Overwrites the end on every call, so the last call before the log is prepared defines the
     * end.
     */
    public void markEndTime() {
        endTime = ServerTimeLogic.getInstance().getServerTime();
    }

    /**
     * Applies only to the last started process and is ignored when there is none.
     */
    public void setCardCount(int cardCount) {

        if (!processes.isEmpty()) {
            SearchProcess process = processes.get(processes.size() - 1);
            process.setCardCount(cardCount);
        }
    }

    /**
     * Removes by equality; SearchProcess does not override equals, so only that same instance is
     * removed.
     */
    public void removeProcess(SearchProcess process) {
        processes.remove(process);
    }

    /**
     * The new process becomes the current one for all following record calls; its selection fields
     * stay at zero until a fill runs.
     */
    public void startProcess(String keyWord) {
        SearchProcess process = new SearchProcess();
        process.setKeyWord(keyWord);
        processes.add(process);
    }

    public SearchProcess getCurrentProcess() {
        return processes.isEmpty() ? null : processes.get(processes.size() - 1);
    }

    public boolean hasProcess() {
        return !processes.isEmpty();
    }

    /**
     * Called only from the constructor; it sets each field to the same default its declaration
     * gives.
     */
    private void reset() {
        active = 0;
        startTime = 0;
        endTime = 0;
        sessionId = null;
        closeType = 1;
        processes.clear();
    }

    /**
     * Prints the inherited head and body objects as they stand; the fields put by prepareContent
     * appear only after it has run.
     */
    @Override
    public String toString() {
        return "UnifiedSearchReport{" +
                "TAG='" + TAG + '\'' +
                ", headObject=" + headObject +
                ", bodyObject=" + bodyObject +
                '}';
    }

    /**
     * Per-keyword state: the fields of the latest selection, the list of every recorded view, and
     * one timed ShowRecord per view type.
     */
    public static class SearchProcess {
        /**
         * Option codes written to se_opt; getOptionByName can also produce 1, 4 and 6, and its 6
         * is the same value as the show code.
         */
        private static final int SE_OPT_SHOW = 6;
        private static final int SE_OPT_ENTER = 3;
        private static final int SE_OPT_CLICK = 0;
        static final int SE_OPT_LOAD_MORE = 5;


        /**
         * Keyed by view type, so each type has at most one ShowRecord within a process.
         */
        private final SparseArray<ShowRecord> showRecords = new SparseArray<>();
        private final List<ViewRecord> viewRecords = new ArrayList<>();

        private String keyWord;

        private int length;
        private int searchType;
        private int position;
        private int rootPosition;
        private int option;
        private int moreOption;
        private long time;
        private String matchString;
        private int matchType;
        private int visibleCount; //有视图展现的topic
        private int cardCount = 0;

        String getKeyWord() {
            return keyWord;
        }

        void setKeyWord(String keyWord) {
            this.keyWord = keyWord;
        }

        int getLength() {
            return length;
        }

        int getSearchType() {
            return searchType;
        }

        int getPosition() {
            return position;
        }

        int getRootPosition() {
            return rootPosition;
        }

        int getOption() {
            return option;
        }

        int getMoreOption() {
            return moreOption;
        }

        long getTime() {
            return time;
        }

        String getMatchString() {
            return matchString;
        }

        int getMatchType() {
            return matchType;
        }

        public int getVisibleCount() {
            return visibleCount;
        }

        public void setVisibleCount(int visibleCount) {
            this.visibleCount = visibleCount;
        }

        int getCardCount() {
            return cardCount;
        }

        void setCardCount(int cardCount) {
            this.cardCount = cardCount;
        }

        SparseArray<ShowRecord> getShows() {
            return showRecords;
        }

        List<ViewRecord> getViews() {
            return viewRecords;
        }

        /**
         * Resets only the per-selection fields; the keyword, the view and show records,
         * visibleCount and cardCount survive every fill.
         */
        private void clearFields() {
            length = 0;
            searchType = 0;
            position = 0;
            rootPosition = 0;
            option = 0;
            moreOption = 0;
            time = 0;
            matchString = null;
            matchType = 0;
        }

        /**
         * Returns the existing record for the type, so repeated calls share one timing record;
         * only the first call creates it, with its view type set.
         */
        public ShowRecord getOrCreateShow(int type) {
            ShowRecord record = showRecords.get(type);
            if (record == null) {
                record = new ShowRecord();
                record.setViewType(type);
                showRecords.put(type, record);
            }
            return record;
        }

        /**
         * Passes -1 so that fillView derives the option from the match type instead of taking one
         * from the caller.
         */
        public void addView(HashMap<String, String> record, int position, int rootPosition) {
            fillView(record, position, rootPosition, -1);
        }

        /**
         * A map without a non-empty match_TYPE is ignored entirely, and all previous fields stay
         * in place.
         */
        void fillView(HashMap<String, String> record, int position, int rootPosition, int option) {
            LogUtil.d(TAG, "newView:" + record + ":" + position + ":" + rootPosition + ":" + option);
            String matchType = record.get("match_TYPE");
            if (!TextUtils.isEmpty(matchType)) {
                // Clearing first keeps values from the previous record, such as matchString, from
                // leaking into this one.
                clearFields();
                time = ServerTimeLogic.getInstance().getServerTime();

                // A load-more map sets option 5 and takes the length from its value; it ignores
                // the option argument, keeps position and rootPosition at 0 and adds no
                // ViewRecord.
                if (record.containsKey("match_load_more_type")) {
                    this.option = SearchProcess.SE_OPT_LOAD_MORE;
                    length = loadMoreViewType(record.get("match_load_more_type"));
                } else {
                    // match_fields names another key in the map whose value is the match text,
                    // e.g. match_fields=email takes the value stored under email.
                    String matchFields = record.get("match_fields");
                    if (matchFields != null) {
                        matchString = record.get(matchFields);
                    }
                    StringBuilder matched = new StringBuilder();
                    this.matchType = resolveMatch(matchType, record, matched);
                    // The text from resolveMatch is the fallback when no field was named or the
                    // named key is missing; it is empty unless the staff keyword search found a
                    // hit.
                    if (matchString == null) {
                        matchString = matched.toString();
                    }

                    this.position = position;
                    this.rootPosition = rootPosition;

                    ViewRecord viewRecord = new ViewRecord();
                    viewRecords.add(viewRecord);

                    // source_from_recent overrides the name-based type with 17, so such views are
                    // not recorded under their category type.
                    if (record.containsKey("source_from_recent")) {
                        viewRecord.setViewType(17);
                    } else {
                        viewRecord.setViewType(getViewTypeByName(record.get("match_TYPE")));
                    }

                    viewRecord.setPosition(position);
                    viewRecord.setRootPosition(rootPosition);
                    // length and searchType both take the view type, e.g. type_groups gives 12 for
                    // each.
                    length = viewRecord.getViewType();
                    searchType = length;
                    // -1 comes from addView; with it, type_roam_msg yields option 4, while
                    // type_file yields 0, the same value as a click.
                    if (option == -1) {
                        this.option = getOptionByName(matchType);
                    } else {
                        this.option = option;
                    }
                }
            }
        }

        void fillViewMoreOp(HashMap<String, String> record, int position, int viewMoreOption) {
            LogUtil.d(TAG, "newViewMoreOp:" + record + ":" + position + ":" + viewMoreOption);
            String matchType = record.get("match_TYPE");
            if (!TextUtils.isEmpty(matchType)) {
                // length is saved before clearFields zeroes it, so the entry keeps the view type
                // from the previous fill, e.g. 12 after a groups view.
                int length = this.length;
                clearFields();
                time = ServerTimeLogic.getInstance().getServerTime();

                String matchFields = record.get("match_fields");
                if (matchFields != null) {
                    matchString = record.get(matchFields);
                }
                StringBuilder matched = new StringBuilder();
                this.matchType = resolveMatch(matchType, record, matched);
                if (matchString == null) {
                    matchString = matched.toString();
                }

                this.position = position;
                // -1 marks the missing root; prepareContent leaves the key out anyway because the
                // option is 5.
                this.rootPosition = -1;
                this.length = length;
                this.searchType = this.length;
                this.option = SearchProcess.SE_OPT_LOAD_MORE;
                if (viewMoreOption == -1) {
                    this.moreOption = getOptionByName(matchType);
                } else {
                    this.moreOption = viewMoreOption;
                }
            }

        }

        /**
         * Unknown names and type_roam_msg_divide_end give 0, and both phone-contact kinds share
         * 18; a null name would throw, but fillView calls this only after checking that match_TYPE
         * is non-empty.
         */
        int getViewTypeByName(String matchType) {
            switch (matchType) {
                case "type_friends":
                    return 11;
                case "type_groups":
                case "type_search_groups":
                    return 12;
                case "type_topics":
                case "type_search_topics":
                    return 13;
                case "type_staffs":
                    return 20;
                case "type_local_phone_contact":
                    return 18; //本地通讯录
                case "type_hi_phone_contact":
                    return 18; //Hi通讯录
                case "type_public":
                    return 14; //公共账号
                case "type_staffs_with_headMAP_TYPE_FRIENDSer":
                    return 20;
                case "type_meetings":
                    return 50; //会议
                case "type_roam_msg":
                    return 30; //消息
                case "type_eapp":
                    return 15; //应用
                case "type_file":
                    return 40; //文件
                case "type_roam_msg_divide_end":
                default:
                    return 0;
            }
        }

        /**
         * The result serves as se_opt when addView passes -1 and as the more-option when
         * fillViewMoreOp gets -1; unlisted names give 0.
         */
        int getOptionByName(String matchType) {
            switch (matchType) {
                case "type_friends":
                case "type_groups":
                case "type_staffs":
                case "type_topics":
                case "type_public":
                case "type_search_groups":
                case "type_search_topics":
                case "type_staffs_with_headMAP_TYPE_FRIENDSer":
                    return 1; //"name"
                case "type_roam_msg":
                    return 4; //"message"
                case "type_local_phone_contact":
                case "type_hi_phone_contact":
                case "type_file":
                case "type_eapp":
                    return 0;
                case "type_meetings":
                    return 6; //"meetings"

                case "type_roam_msg_divide_end":
                default:
                    return 0;
            }
        }

        /**
         * Returns a match code chosen by matchType and the match_fields value; only the staff
         * keyword search writes into matched, and match types that break out of the switch, or are
         * not listed in it, give 0.
         */
        private static int resolveMatch(String matchType, HashMap<String, String> record, StringBuilder matched) {
            String fields = record.get("match_fields");

            switch (matchType) {
                case "type_friends": {
                    return fieldMatchCode(fields);
                }
                case "type_groups":
                case "type_search_groups": {
                    return groupMatchCode(fields);
                }
                case "type_topics":
                case "type_search_topics": {
                    if (fields != null) {
                        return topicMatchCode(fields);
                    }

                    // With no named field, a topic matched through its members gives 7; otherwise
                    // the result is 0.
                    if (record.containsKey("match_member")) {
                        return 7; //"member"
                    }
                    break;
                }
                case "type_staffs": {
                    if (fields != null) {
                        return fieldMatchCode(fields);
                    }
                    // The first of name, email, phone, mobile and username that contains the
                    // keyword as a case-sensitive substring wins; e.g. keyword 138, no hit in name
                    // or email, and phone 13800 returns 8 and puts 13800 in matched.
                    String matchKeywords = record.get("match_keywords");
                    if (matchKeywords != null) {
                        String name = record.get("name");
                        if (name != null && name.contains(matchKeywords)) {
                            matched.append(name);
                            return 1; //"name"
                        }

                        String email = record.get("email");
                        if (email != null && email.contains(matchKeywords)) {
                            matched.append(email);
                            return 2; //"email"
                        }


                        String phone = record.get("phone");
                        if (phone != null && phone.contains(matchKeywords)) {
                            matched.append(phone);
                            return 8; //"mobile"
                        }

                        String mobile = record.get("mobile");
                        if (mobile != null && mobile.contains(matchKeywords)) {
                            matched.append(mobile);
                            return 8; //"mobile"
                        }

                        String username = record.get("username");
                        if (username != null && username.contains(matchKeywords)) {
                            matched.append(username);
                            return 4; //"username"
                        }

                    }

                    break;
                }
                case "type_public": {
                    return publicMatchCode(fields);
                }
                case "type_staffs_with_headMAP_TYPE_FRIENDSer":
                    break;
                case "type_local_phone_contact":
                case "type_hi_phone_contact":
                    return contactMatchCode(fields);

                case "type_roam_msg":
                case "type_roam_msg_divide_end":
                case "type_eapp":
                case "type_file":
                case "type_meetings":
                    break;
            }
            return 0;
        }

        /**
         * A null or unknown field gives 0; staff_detail and monickername share code 1 with
         * nickname.
         */
        static int fieldMatchCode(String fields) {
            if (fields != null) {
                switch (fields) {
                    case "nickname": {
                        return 1; //"name"
                    }
                    case "email": {
                        return 2; //"email"
                    }
                    case "phone": {
                        return 3; //"phone"
                    }
                    case "baiduid": {
                        return 4;
                    }
                    case "staff_tel": {
                        return 8; //"mobile"
                    }
                    case "staff_detail":
                    case "monickername": {
                        return 1;
                    }
                }
                return 0;
            }
            return 0;
        }

        /**
         * Only _id and group_name yield codes; any other field, and null, give 0.
         */
        static int groupMatchCode(String fields) {
            if (fields != null) {
                switch (fields) {
                    case "_id": {
                        return 6; //"_id"
                    }
                    case "group_name": {
                        return 5;
                    }
                    case "remark": {
                        //TODO_新增
                    }
                }
                return 0;
            }
            return 0;
        }

        /**
         * Unlike the other mappers, any non-null field other than name or auto_name counts as a
         * member match and gives 7.
         */
        static int topicMatchCode(String fields) {
            if (fields == null) {
                return 0;
            }
            switch (fields) {
                case "name": {
                    return 5; //"name"
                }
                case "auto_name": {
                    return 5; //"name"
                }
            }

            return 7; //"member"
        }

        /**
         * Only the name field is recognized; everything else, including null, gives 0.
         */
        static int publicMatchCode(String fields) {
            if (fields != null) {
                switch (fields) {
                    case "name": {
                        return 1; //"name"
                    }

                    //TODO 关键词
                }
                return 0;
            }
            return 0;
        }

        /**
         * Recognizes name and phone_num; other fields and null give 0.
         */
        static int contactMatchCode(String fields) {
            if (fields != null) {
                switch (fields) {
                    case "name": {
                        return 1; //"name"
                    }
                    case "phone_num": {
                        return 8; //"phone"
                    }
                }
                return 0;
            }
            return 0;
        }

        /**
         * Mirrors getViewTypeByName for the listed names without their type_ prefix, and unlisted
         * values give 0; the value must not be null, because switching on a null string throws.
         */
        static int loadMoreViewType(String value) {
            switch (value) {

                case "friends": {
                    return 11;
                }
                case "groups":
                case "search_groups": {
                    return 12;
                }
                case "topics":
                case "search_topics": {
                    return 13;
                }
                case "staffs": {
                    return 20;
                }
                case "public": {
                    return 14;
                }
                case "eapp": {
                    return 15; //应用
                }
                case "local_phone_contact":
                case "hi_phone_contact": {
                    return 18; //通讯录
                }
                case "roam_msg": {
                    return 30; //消息
                }
                case "meetings": {
                    return 50; //会议
                }
                default: {
                    return 0;
                }
            }
        }
    }

    /**
     * One row for each fill that took the non-load-more path.
     */
    static class ViewRecord {
        private int viewType;
        private int position;
        private int rootPosition;

        void setViewType(int viewType) {
            this.viewType = viewType;
        }

        int getViewType() {
            return viewType;
        }

        void setPosition(int position) {
            this.position = position;
        }

        void setRootPosition(int rootPosition) {
            this.rootPosition = rootPosition;
        }

        @Override
        public String toString() {
            return viewType + ":" + position + ":" + rootPosition;
        }
    }

    /**
     * Timing of one view type's result load: markStart sets the start time, then a finish method
     * sets the result code, the detail and the end time.
     */
    public static class ShowRecord {
        /**
         * Result code for aborted and status finishes; finishOk uses 0 and finishError uses 1.
         */
        public static final int CODE_ABORTED = 2;
        private int viewType;
        private int resultCode;
        private int detail;//具体数值
        private long startTime;
        private long endTime;

        void setViewType(int viewType) {
            this.viewType = viewType;
        }

        public void setDetail(int detail) {
            this.detail = detail;
        }

        public void markStart() {
            startTime = ServerTimeLogic.getInstance().getServerTime();
        }

        /**
         * e.g. type 12 started at 1000 and finished with detail 5 at 1300 serializes as
         * 12:0:5:1000:1300.
         */
        public void finishOk(int detail) {
            this.detail = detail;
            this.resultCode = 0;
            endTime = ServerTimeLogic.getInstance().getServerTime();
        }

        public void finishError() {
            detail = 0;
            resultCode = 1;
            endTime = ServerTimeLogic.getInstance().getServerTime();
        }

        /**
         * An abort is a status finish with detail 0.
         */
        public void finishAborted() {
            finishWithStatus(0);
        }

        /**
         * Every finish method overwrites the end time, so the last finish call decides the stored
         * result.
         */
        public void finishWithStatus(int status) {
            detail = status;
            resultCode = CODE_ABORTED;
            endTime = ServerTimeLogic.getInstance().getServerTime();
        }

        @Override
        public String toString() {
            return viewType + ":" + resultCode + ":" + detail + ":" + startTime + ":" + endTime;
        }
    }
}
