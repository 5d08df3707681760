/*
 * The constructor parses the whole answer at once, and the getters only read the groups and counts
 * it left behind. Each group found becomes a Group wrapped in a GroupSearchItem in one list. The
 * page count and total count come from the answer's own keys, or are derived from the list when
 * those keys are absent.
 */
package com.baidu.hi.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a group search answer: {errcode, result: "[{gid, name, picture, desc, bulletin}, ...]"},
 * the result array given as text or as an array, with optional page_count and total_count.
 */
public class GroupSearchResult {

    private static final String TAG = "GroupSearchResult";

    private final List<Object> items = new ArrayList<>();

    private int pageCount;

    private int totalCount;

    public GroupSearchResult(String json) {
        try {
            JSONObject root = JSON.parseObject(json);
            if (root == null) {
                return;
            }
            // The result may be a JSON array or a string holding one; any other type, or no
            // result, leaves array null and the list empty.
            Object result = root.get("result");
            JSONArray array = null;
            if (result instanceof JSONArray) {
                array = (JSONArray) result;
            } else if (result instanceof String) {
                array = JSON.parseArray((String) result);
            }
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Null entries are skipped, so the list can be shorter than the array.
                    if (obj == null) {
                        continue;
                    }
                    Group group = new Group();
                    // getLongValue gives 0 when gid is missing; the string fields stay null.
                    group.gid = obj.getLongValue("gid");
                    group.groupName = obj.getString("name");
                    group.head = obj.getString("picture");
                    group.desc = obj.getString("desc");
                    group.bulletin = obj.getString("bulletin");
                    items.add(new GroupSearchItem(group));
                }
            }
            // These counts are set only after the loop, so a failure inside it leaves both at 0
            // while the list keeps the groups already added. Without page_count, 3 parsed groups
            // give pageCount 1 and totalCount 3.
            pageCount = root.containsKey("page_count") ? root.getIntValue("page_count") : (items.isEmpty() ? 0 : 1);
            totalCount = root.containsKey("total_count") ? root.getIntValue("total_count") : items.size();
        } catch (RuntimeException e) {
            // Parse errors are logged, not thrown, so a bad answer yields an empty or partial
            // result.
            LogUtil.e(TAG, "parse group search result", e);
        }
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<Object> getItems() {
        return items;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCountInPage() {
        return items.size();
    }

    public int getTotalCount() {
        return totalCount;
    }
}
