/*
 * Searches groups and topics in two ways. Locally, ContactLogic matches topics from a cached group
 * map into a SparseArray that goes to a SearchListener. Remotely, a group query is sent through
 * SearchHttpClient and the group block is converted with SearchHighlighter. On the first page of a
 * my_group search, a locally matched group-assistant entry can be placed ahead of the server's
 * results. The build methods turn a result into the string map used by the global search list,
 * with match_TYPE telling groups from topics.
 */
package com.baidu.hi.search.highlight;

import android.util.Log;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.entity.Group;
import com.baidu.hi.listener.SearchListener;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.search.entity.SearchGorupTopicResult;
import com.baidu.hi.search.entity.json.GroupSearchJsonEntity;
import com.baidu.hi.search.entity.json.SearchDataJsonEntity;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Group and topic search. */
public class GroupTopicSearchLogic {

    private static final String TAG = "Group&TopicSearchLogic";

    /**
     * Set inside getInstance, which takes the class lock on every call rather than checking first.
     */
    private static volatile GroupTopicSearchLogic instance = null;

    private GroupTopicSearchLogic() {
        // nothing
    }

    public static GroupTopicSearchLogic getInstance() {
        synchronized (GroupTopicSearchLogic.class) {
            if (null == instance) {
                instance = new GroupTopicSearchLogic();
            }
        }
        return instance;
    }

    /**
     * 本地搜索群组/话题
     * @param groupMap     group cache
     * @param keywords     search keywords
     * @param adapter      adapter holding the result array, may be null
     * @param listener     receives the results
     */
    public void searchLocalGroups(final HashMap<String, List<String>> groupMap,
                                                          final String keywords,
                                                          final GlobalSearchAdapter adapter,
                                                          final SearchListener listener) {
        // Reusing the adapter's array means matches land directly in the data the adapter already
        // holds; without an adapter, a fresh array with room for 60 entries is used.
        SparseArray<HashMap<String, String>> results;
        if (null != adapter) {
            results = adapter.getSearchResults();
        } else {
            results = new SparseArray<HashMap<String, String>>(60);
        }

        // Runs synchronously, so the listener is called on the caller's thread with the filled
        // array.
        ContactLogic.getInstance().matchTopics(groupMap, keywords, results, 3);
        listener.onSearchUpdate(keywords, results);
    }

    /**
     * 群组搜索 
     * @param keywords       search keywords
     * @param page           page
     * @param pageSize      pageSize number for each page
     * @param qt             query type
     */
    public void searchGroups(final String keywords, final int page,
                             final int pageSize, final String qt,
                             final boolean addMyGroupAssistant, final PagedSearchCallback callback) {
        Map<String, String> params = SearchParams.createSearchParams();
        params.put("q", keywords);
        params.put("type", "group");
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        // qt is sent as given; it is also dereferenced later, but only when addMyGroupAssistant is
        // true and page is 1.
        params.put("qt", qt);
        SearchHttpClient.getInstance().search(params, new SearchCallback() {

            @Override
            public void onSuccess(String query, String data) {

            }

            @Override
            public void onDataEntity(final String query, final SearchDataJsonEntity dataEntity) {
                // A missing group block is reported as code 444 with the no-result message for the
                // requested page.
                if (null == dataEntity.getGroupEntity()) {
                    LogUtil.d(TAG, "group entity is null");
                    callback.onSearchFailed(keywords, 444, R.string.search_no_result_fail, page, 0);
                    return;
                }

                LogUtil.d(TAG, "search group: " + dataEntity.getGroup());
                GroupSearchJsonEntity groupSearchJsonEntity = dataEntity.getGroupEntity();
                List<SearchGorupTopicResult> results =
                        SearchHighlighter.toGroupResults(groupSearchJsonEntity.getItemsEntities());
                // Only the first page of a my_group search gets the assistant, so it appears once,
                // at index 0, across paging; page 2, for example, skips this block.
                if ((addMyGroupAssistant) && page == 1 && qt.equals("my_group")) {
                    SearchGorupTopicResult assistant = searchMyGroupAssistant(query);
                    // A null list from toGroupResults is passed on unchanged, with no assistant
                    // added.
                    if (null != assistant && null != results) {
                        results.add(0, assistant);
                    }
                }

                // Page and total come from the server, so an added assistant is not counted in
                // total.
                callback.onSearchResult(query, results, groupSearchJsonEntity.getPage(),
                        groupSearchJsonEntity.getTotal());
            }

            @Override
            public void onFailure(int code, int resourceId) {
                callback.onSearchFailed(keywords, code, resourceId, page, 0);
            }
        });
    }

    /**
     * 我的群助理搜索(这里主要是对ContactLogic代码的二次封装)
     * return the search results for my group assistant.
     * <ol>
     *     <li>查询是否启用了群助理功能</li>
     *     <li>如果启用了,用搜索内容匹配群助理</li>
     * </ol>
     * @param keywords keywords
     * @return search results
     */
    SearchGorupTopicResult searchMyGroupAssistant(String keywords) {
        SearchGorupTopicResult result = null;
        // Empty keywords, or the vibrateOnly setting being off, both yield null, so no assistant
        // is added; keywords must not be null.
        if (keywords.length() == 0
                || !SettingLogic.getInstance().getCurrentEntity().vibrateOnly) {
            return null;
        }
        // match at most 50 characters
        if (keywords.length() > 50) {
            // For example, 60 characters are cut to the first 50 before matching.
            keywords = keywords.substring(0, 50);
        }
        LogUtil.d(TAG, "keywords: " + keywords);

        // The assistant is matched as a synthetic group with gid 1001 and the localized assistant
        // title, so it goes through the same name matching as real groups.
        Group group = new Group();
        group.gid = 1001L;
        group.groupName = HiApplication.context.getString(R.string.group_assistant_title);
        ArrayList<ContactLogic.SearchSortEntity> sortEntities =
                new ArrayList<ContactLogic.SearchSortEntity>();
        ContactLogic.SearchSortEntity searchSortEntity = ContactLogic.matchGroup(group, keywords, 0);
        if (null != searchSortEntity) {
            sortEntities.add(searchSortEntity);
        }

        SparseArray<HashMap<String, String>> results = new SparseArray<HashMap<String,String>>();
        // Turns the matched entries into maps keyed by _id, group_name and match_indexs, which the
        // loop below reads.
        ContactLogic.getInstance().addSortedResults(sortEntities, results, -1);
        if (0 < results.size()) {
            result = null;
            // Each pass builds a new result, so if several entries come back only the last one is
            // returned; _id must parse as a long.
            for (int i = 0; i < results.size(); i++) {
                result = new SearchGorupTopicResult();
                HashMap<String, String> match = results.valueAt(i);
                Log.d(TAG, "match result: " + match);
                result.setGid(Long.parseLong(match.get("_id")));
                result.setName(match.get("group_name"));
                result.setExtraInfo(match.get("match_indexs"));
            }
        }
        return result;
    }

    public HashMap<String, String> buildGroupMatchMap(final SearchGorupTopicResult re,
                                                      final String query) {
        // Uses the same keys that searchMyGroupAssistant reads and tags the map as a group hit;
        // the match level is stored as text.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("_id", String.valueOf(re.getGid()));
        result.put("group_name", re.getName());
        result.put("picurl", re.getPicUrl());
        result.put("picmd5", re.getPicMd5());
        result.put("match_member", re.getMemberNames());
        result.put("match_level", String.valueOf(re.getMatchLevel()));
        result.put("match_indexs", re.getExtraInfo());
        result.put("match_keywords", query);
        result.put("match_TYPE", "type_search_groups");
        return result;
    }

    public HashMap<String, String> buildTopicMatchMap(final SearchGorupTopicResult re,
                                                      final String query) {
        // Unlike the group map, the name goes under the name key, and no match level or indexes
        // are stored.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("_id", String.valueOf(re.getGid()));
        map.put("name", re.getName());
        map.put("picurl", re.getPicUrl());
        map.put("picmd5", re.getPicMd5());
        map.put("match_member", re.getMemberNames());
        map.put("match_keywords", query);
        map.put("match_TYPE", "type_search_topics");
        return map;
    }
}
