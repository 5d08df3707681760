/*
 * Keeps per-app webview cache rules in the webview_cache table. saveCacheRules reads each app's
 * JSON intro. Apps flagged is_cache become CacheRecord rows that go to replaceAll and are then
 * handed to WebviewCacheManager for pre-download. The other apps have their cache directory
 * deleted and their host's rows removed. toContentValues and readCacheEntry convert CacheRecord to
 * and from rows, storing the excluded resource list as a JSON array string, and instances are
 * cached per logged-in account like the other DAOs.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.webapp.core.webview.cachemannager.WebviewCacheManager;
import com.baidu.hi.webapp.core.webview.cachemannager.cache.CacheConfig;
import com.baidu.hi.webapp.core.webview.cachemannager.cache.CacheRecord;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebCacheDBUtil extends BaseDao {
    /**
     * Column names as stored; per toContentValues, last_modifield holds the record's version and
     * access_frequency holds its sizeBytes.
     */
    private static final String[] COLUMNS = {
            "app_agent_id",
            "domain",
            "last_modifield",
            "access_frequency",
            "main_path",
            "type",
            "status",
            "exclude"
    };

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readCacheEntry(cursor);
    }

    @Override
    public ContentValues toValues(Object object) {
        return toContentValues((CacheRecord) object);
    }

    private WebCacheDBUtil(String imidString) {
        super(imidString);
    }

    /**
     * Returns null when there is no account imid string; otherwise it returns the instance cached
     * under the imid plus "_WebCacheDBUtil", created once under the class lock.
     */
    public static WebCacheDBUtil getInstance() {
        WebCacheDBUtil webCacheDBUtil = null;
        String imidStirng = AccountUtil.getInstance().getImidString();
        if (imidStirng != null && !imidStirng.isEmpty()) {
            String className = WebCacheDBUtil.class.getSimpleName();
            String key = imidStirng + '_' + className;
            webCacheDBUtil = (WebCacheDBUtil) utilsCache.get(key);
            if (webCacheDBUtil == null) {
                synchronized (WebCacheDBUtil.class) {
                    webCacheDBUtil = (WebCacheDBUtil) utilsCache.get(key);
                    if (webCacheDBUtil == null) {
                        webCacheDBUtil = new WebCacheDBUtil(imidStirng);
                        utilsCache.put(key, webCacheDBUtil);
                    }
                }
            }
        }
        reportCall(webCacheDBUtil, imidStirng, WebCacheDBUtil.class.getSimpleName());
        return webCacheDBUtil;
    }

    /**
     * 保存缓存规则
     */
    public void saveCacheRules(List<EappEntity> eappEntities) {
        List<CacheRecord> records = new ArrayList<>();
        List<String> deleteDomains = new ArrayList<>();
        for (EappEntity eappEntity : eappEntities) {
            // Apps without an intro are skipped and are neither saved nor deleted.
            if (eappEntity.getAppIntro() != null) {
                JSONObject json = JSON.parseObject(eappEntity.getAppIntro());
                if (json.getIntValue("is_cache") == 1) {
                    try {
                        URL url = new URL(eappEntity.getAppUrl());
                        // lm and duration are both multiplied by 1000 before building, so lm 1600
                        // becomes 1600000; the host of the app URL becomes the record's domain.
                        CacheRecord record = new CacheRecord.Builder(
                                eappEntity.getAgentId(),
                                url.getHost(),
                                eappEntity.getLm() * 1000L,
                                json.getLong("duration") * 1000L,
                                eappEntity.getAppUrl()
                        ).withResources((ArrayList<String>) JSON.parseArray(json.getString("exclude_url"),
                                String.class)).build();
                        records.add(record);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // The host is queued for row deletion, and the local cache directory
                        // (cacheDir plus agentId) is deleted right away, before any database
                        // change.
                        deleteDomains.add(new URL(eappEntity.getAppUrl()).getHost());
                        WebviewCacheManager.getInstance().
                                deleteRecursive(CacheConfig.cacheDir + eappEntity.getAgentId());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Records are written before pre-download starts. Because domain deletion runs afterwards,
        // a host that appears in both lists ends up with no rows.
        if (records.size() > 0) {
            replaceAll(records);
            WebviewCacheManager.getInstance().preDownloadFiles(records);
        }
        if (deleteDomains.size() > 0) {
            deleteByDomains(deleteDomains);
        }
    }


    /**
     * Builds a quoted, comma-separated IN list: ["a.com", "b'c.com"] gives 'a.com','b''c.com'. The
     * only caller passes a non-empty list, so the IN list is never empty.
     */
    private void deleteByDomains(List<String> domains) {
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < domains.size(); i++) {
            // quotes are doubled so a domain cannot break out of the SQL literal
            String domain = domains.get(i).replace("'", "''");
            if (i == domains.size() - 1) {
                params.append("'").append(domain).append("'");
            } else {
                params.append("'").append(domain).append("',");
            }
        }
        execSql("DELETE FROM " + getTable() + " where domain in (" + params + ")");
    }

    public List<CacheRecord> listAll() {
        // Reads every row, with no filter or ordering, through readCacheEntry.
        return readList(rawQuery("SELECT * FROM " + getTable(), (String[]) null));
    }

    public ContentValues toContentValues(CacheRecord cacheRecord) {
        ContentValues content = new ContentValues();
        content.put("app_agent_id", cacheRecord.appAgentId);
        content.put("domain", cacheRecord.domain);
        content.put("last_modifield", cacheRecord.version);
        content.put("access_frequency", cacheRecord.sizeBytes);
        content.put("main_path", cacheRecord.filePath);
        content.put("type", cacheRecord.type);
        content.put("status", cacheRecord.status);
        // The resource list is serialized as a JSON array string, which readCacheEntry parses back
        // with parseArray.
        content.put("exclude", JSON.toJSONString(cacheRecord.resources));
        return content;
    }

    protected CacheRecord readCacheEntry(Cursor cursor) {
        // Builder arguments follow the same positions saveCacheRules uses: agent id, domain,
        // last_modifield, access_frequency, main path.
        CacheRecord.Builder builder = new CacheRecord.Builder(
                cursor.getLong(cursor.getColumnIndex("app_agent_id")),
                cursor.getString(cursor.getColumnIndex("domain")),
                cursor.getLong(cursor.getColumnIndex("last_modifield")),
                cursor.getLong(cursor.getColumnIndex("access_frequency")),
                cursor.getString(cursor.getColumnIndex("main_path")));
        return builder.withType(cursor.getInt(cursor.getColumnIndex("type")))
                .withStatus(cursor.getInt(cursor.getColumnIndex("status")))
                .withResources((ArrayList<String>) JSON.parseArray(cursor.getString(cursor.getColumnIndex("exclude")), String.class))
                .build();
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTable() {
        return "webview_cache";
    }

}
