/*
 * Searches meetings through a dedicated search URL and caches meeting details. Search results come
 * through onSuccess: the data string is parsed into meeting items, each item with an imid is
 * recorded through MeetingDBUtil.insertIfAbsent, and the list goes to the PagedSearchCallback.
 * Detail lookups run on the thread pool. A cached MeetingEntity younger than a day is posted as UI
 * event 66048; otherwise requestMeetingDetail posts to the meeting service, stores the parsed
 * entity with a fresh timestamp and posts the same event, so listeners get one event on either
 * path. Failures become other UI events.
 */
package com.baidu.hi.search.highlight;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.database.MeetingDBUtil;
import com.baidu.hi.entity.MeetingEntity;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.BaseHttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.search.entity.json.MeetingItemsJsonEntity;
import com.baidu.hi.search.entity.json.MeetingsSearchJsonEntity;
import com.baidu.hi.search.entity.json.SearchDataJsonEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p> Search logic of meetings.
 * 
 */
public class MeetingSearchLogic {

    private static final String TAG = "MeetingSearchLogic";

    /**
     * Double-checked locking; volatile keeps other threads from seeing a partly built instance.
     */
    private static volatile MeetingSearchLogic instance;

    /**
     * Get singleton instance.
     * 
     * @return Singleton instance.
     */
    public static MeetingSearchLogic getInstance() {
        if (null == instance) {
            synchronized (MeetingSearchLogic.class) {
                if (null == instance) {
                    instance = new MeetingSearchLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Search meetings with specific keywords and page.
     * 
     * @param keywords Search keywords.
     * @param page     Paging parameter.
     * @param pageSize The number of meetings for each page.
     * @param callback Listen response state.
     */
    public void searchMeetings(final String keywords, final int page,
                               final int pageSize,
                               final PagedSearchCallback callback) {
        // No type parameter is added here; the meeting search is picked by URL instead.
        Map<String, String> params = SearchParams.createSearchParams();
        params.put("q", keywords);
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        SearchHttpClient.getInstance().searchByUrl(
                Constant.MEETING_SEARCH_URL, params, new SearchCallback() {

                    @Override
                    public void onSuccess(String query, String data) {
                        LogUtil.d(TAG, "response: " + data);
                        // An empty data string, a null parse result or a missing items list is
                        // reported as code 444 with the no-result message for the requested page.
                        if (StringUtil.isNull(data)) {
                            callback.onSearchFailed(query, 444,
                                    R.string.search_no_result_fail, page, 0);
                            return;
                        }
                        MeetingsSearchJsonEntity meetingSearchJsonEntity = JSON
                                .parseObject(data, MeetingsSearchJsonEntity.class);
                        if (null == meetingSearchJsonEntity
                                || null == meetingSearchJsonEntity.getItemsEntities()) {
                            callback.onSearchFailed(query, 444,
                                    R.string.search_no_result_fail, page, 0);
                            return;
                        }
                        
                        List<MeetingItemsJsonEntity> temp =
                                meetingSearchJsonEntity.getItemsEntities();
                        // Records id-to-imid pairs only for items whose imid has non-blank text;
                        // other items are skipped but still returned.
                        for (MeetingItemsJsonEntity entity : temp) {
                            if (StringUtil.hasNonBlankText(entity.getImid())) {
                                MeetingDBUtil.getInstance().insertIfAbsent(
                                        entity.getId(), entity.getImid());
                            }
                        }
                        // Page is the requested one, and the item list is handed on as parsed.
                        callback.onSearchResult(query, temp, page, meetingSearchJsonEntity.getTotal());
                    }

                    @Override
                    public void onDataEntity(String query, SearchDataJsonEntity dataEntity) {
                    }

                    @Override
                    public void onFailure(int code, int resourceId) {
                        // A transport or server failure reported by SearchHttpClient is logged and
                        // passed on with the original keywords.
                        LogUtil.e(TAG, "failed: " + code);
                        callback.onSearchFailed(keywords, code, resourceId, page, 0);
                    }
                });
    }

    /**
     * Get meeting details, from the local cache when it is younger than a day,
     * otherwise from the server.
     * 
     * @param mid The meeting id of meeting that requested details of.
     */
    public void fetchMeetingDetail(final long mid) {
        // The database read runs off the calling thread; results leave only through UIEvent.
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                MeetingEntity entity =
                        (MeetingEntity) MeetingDBUtil.getInstance().get(mid);
                // 86400000 ms is 24 h (24 × 60 × 60 × 1000). An entity stored 23 hours ago is
                // reused, one stored 25 hours ago is fetched again, and a missing row always goes
                // to the network.
                if (null != entity
                        && System.currentTimeMillis() - entity.getTimestamp() < 86400000) {
                    UIEvent.getInstance().sendWithObject(66048, entity);
                } else {
                    requestMeetingDetail(mid);
                }
            }
        });
    }

    /**
     * Send request to meeting center to fetch meeting detail.
     * 
     * @param mid The meeting id of meeting that requested details of.
     */
    void requestMeetingDetail(final long mid) {
        String url = "https://xpc.im.example/meeting/displayInfo";
        JSONObject param = new JSONObject();
        // The meeting id goes in the JSON body under mrId.
        param.put("mrId", mid);
        BaseHttpCallback httpCallback = new HttpCallback() {

            @Override
            public void fail(int code, String url) {
                LogUtil.e(TAG, "getMeetingDetail fail: " + code
                        + " url: " + url);
                // map the failure code to a UI event
                switch (code) {
                case 406:
                    UIEvent.getInstance().send(66566);
                    break;
                case 407:
                    UIEvent.getInstance().send(66567);
                    break;
                case 408:
                    UIEvent.getInstance().send(66568);
                    break;
                case 400:
                    UIEvent.getInstance().send(66560);
                    break;
                // Any other code, including unexpected server codes passed on from receive, ends
                // as event 66816.
                default:
                    UIEvent.getInstance().send(66816);
                    break;
                }
            }

            @Override
            public void receive(String responseString) {
                LogUtil.d(TAG, "getMeetingDetail: " + responseString);
                JSONObject json = JSON.parseObject(responseString);
                int code = json.getIntValue("code");
                // Only code 200 counts as success; its roominfo object is parsed into the entity.
                if (code == 200) {
                    MeetingEntity entity = JSON.parseObject(
                            json.getString("roominfo"),
                            MeetingEntity.class);
                    LogUtil.d(TAG, "device array: " + entity.getDeviceInfo());
                    // The id is set to the requested mid, the imid to the hibox device uid, and
                    // the timestamp to now, which starts the one-day window that
                    // fetchMeetingDetail checks.
                    entity.setId(mid);
                    entity.setImid(findHiboxUid(entity.getDeviceInfoList()));
                    entity.setTimestamp(System.currentTimeMillis());
                    MeetingDBUtil.getInstance().replaceOne(entity);
                    UIEvent.getInstance().sendWithObject(66048, entity);
                } else {
                    // Passing null as the url means server-side failures are logged with url null.
                    this.fail(code, null);
                }
            }
        };

        HttpClientManager.getInstance().postFastJson(url, param, null,
                httpCallback);
    }

    /**
     * Extract hibox device id.
     * 
     * @param devices Device list array.
     * @return Device id, if not found them return 0.
     */
    long findHiboxUid(List<MeetingEntity.MeetingDeviceEntity> devices) {
        // Returns the uid of the first device whose type equals hibox ignoring case, such as
        // HiBox; a null or empty list, or no match, gives 0.
        if (null != devices && !devices.isEmpty()) {
            for (MeetingEntity.MeetingDeviceEntity entity : devices) {
                if (entity.getDeviceType().equalsIgnoreCase("hibox")) {
                    return entity.getUid();
                }
            }
        }
        return 0;
    }

    public HashMap<String, String> buildMeetingMatchMap(final MeetingItemsJsonEntity re,
                                                        final String query) {
        // Tags the map as a meeting hit keyed by meeting id, with the title under name and the
        // imid from the search item.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("_id", String.valueOf(re.getId()));
        map.put("name", re.getTitle());
        map.put("address", re.getAddress());
        map.put("phone", re.getPhone());
        map.put("imid", re.getImid());
        map.put("match_keywords", query);
        map.put("match_TYPE", "type_meetings");
        return map;
    }
}
