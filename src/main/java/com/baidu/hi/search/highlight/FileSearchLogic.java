/*
 * Searches the files shared in one chat by posting a JSON body to a fixed endpoint through
 * SearchHttpClient.searchByUrlWithBody. It then marks each returned file as downloaded or not, and
 * as deletable or not, for the signed-in account. Results arrive through onSuccess, which parses
 * the data string again into a FileSearchJsonEntity; onDataEntity is left empty. fillFileStatus
 * changes the parsed items in place, using local file records and group managers, before the list
 * goes to the PagedSearchCallback with the requested page and the server's total.
 */
package com.baidu.hi.search.highlight;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.file.data.FileDataUtil;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.search.entity.json.FileSearchItemsJsonEntity;
import com.baidu.hi.search.entity.json.FileSearchJsonEntity;
import com.baidu.hi.search.entity.json.SearchDataJsonEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     搜索文件业务实现类
 * </p>
 */
public class FileSearchLogic {

    private static final String TAG = "FileSearchLogic";

    /**
     * Built on first use with double-checked locking; volatile is what lets that pattern hand
     * other threads a fully built object.
     */
    private static volatile FileSearchLogic instance;

    public static FileSearchLogic getInstance() {
        if (null == instance) {
            synchronized (FileSearchLogic.class) {
                if (null == instance) {
                    instance = new FileSearchLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 请求搜索文件
     * @param keyword 关键字
     * @param curPage 当前页
     * @param pagesize 每页size
     * @param chatType 聊天类型
     * @param chatId 聊天id
     * @param callback 回调
     */
    public void searchFiles(final String keyword,
                                  final int curPage,
                                  final int pagesize,
                                  final int chatType,
                                  final long chatId,
                                  final PagedSearchCallback callback) {
        // A JSONException while filling the body is only logged, so the request is still sent with
        // whatever fields were put before it.
        JSONObject params = new JSONObject();
        try {
            params.put("q", keyword);
            params.put("page", curPage);
            params.put("pageSize", pagesize);
            params.put("type", chatType);
            params.put("chatid", chatId);
            params.put("corpid", AccountUtil.getInstance().getCorpId());
            params.put("qt", "withUploader");
        } catch (JSONException e) {
            LogUtil.e(TAG, "", e);
        }
        LogUtil.d(TAG, "params: " + params);
        SearchHttpClient.getInstance().searchByUrlWithBody("https://search.im.example/search/file", params,
                new SearchCallback() {
                    @Override
                    public void onSuccess(String query, String data) {
                        LogUtil.d(TAG, "response: " + data);
                        // An empty data string, a null parse result or a missing items list all
                        // end as code 444 with the no-result message for the requested page.
                        if (StringUtil.isNull(data)) {
                            callback.onSearchFailed(query, 444,
                                    R.string.search_no_result_fail, curPage, 0);
                            return;
                        }
                        FileSearchJsonEntity fileSearchJsonEntity =
                                JSON.parseObject(data, FileSearchJsonEntity.class);
                        if (null == fileSearchJsonEntity ||
                                null == fileSearchJsonEntity.getItemsEntities()) {
                            callback.onSearchFailed(query, 444, R.string.search_no_result_fail, curPage, 0);
                            return;
                        }
                        List<FileSearchItemsJsonEntity> results = fillFileStatus(chatType,
                                fileSearchJsonEntity.getItemsEntities());
                        callback.onSearchResult(query, results, curPage,
                                fileSearchJsonEntity.getTotal());
                    }

                    @Override
                    public void onDataEntity(String query, SearchDataJsonEntity dataEntity) {
                    }

                    @Override
                    public void onFailure(int code, int resourceId) {
                        callback.onSearchFailed(keyword, code, resourceId, curPage, 0);
                    }
                });
    }

    /**
     * 填充文件的已下载状态和是否有权限删除文件
     */
    List<FileSearchItemsJsonEntity> fillFileStatus(
            int mChatType, List<FileSearchItemsJsonEntity> entities) {
        // Each item's extends object is dereferenced without a check. Each item uses its own chat
        // id for the download lookup, owner and manager set, while the chat type comes from the
        // request.
        for (FileSearchItemsJsonEntity entity : entities) {
            long chatId = entity.getChatId();
            // Maps the request's chat type to the file-layer type. For example, request type 3
            // gives 2, so the item takes the removable check instead of the sender check.
            int fileChatType = toFileChatType(mChatType);
            long ownerId = FileDataUtil.getOwnerId(fileChatType, chatId);
            Set<Long> manageSet = FileDataUtil.getGroupManagerImidSet(chatId);

            FileSearchItemsJsonEntity.Extends anExtends = entity.getAnExtends();
            // Downloaded means the item's fid is among the fids stored locally for that chat id.
            anExtends.setAlreadyDownload(
                    FileListDao.getInstance().findFidsByGid(chatId).contains(anExtends.getFid()));
            // File type 1, reached by any request type other than 3 or 4, lets only the sender
            // delete: the item's from id must equal the account's imid.
            if(1 == fileChatType) {
                anExtends.setCanDelete(entity.getFrom() == AccountUtil.getInstance().getImid());
            } else {
                anExtends.setCanDelete(isFileRemovable(anExtends.getUp(), ownerId, manageSet));
            }
        }
        return entities;
    }

    private static boolean isFileRemovable(String fileUploader, long ownerId, Set<Long> manageSet) {
        // Without a manager set nothing is removable, not even by the uploader or owner, because
        // this check runs before the others.
        if (manageSet == null) {
            LogUtil.E("FileDataUtil", "isFileRemovable|groupManagerImidSet=null");
            return false;
        }
        // Any one grant is enough: the uploader string equals the account uid, the account imid is
        // in the manager set, or the account imid equals the owner id.
        if ((!TextUtils.isEmpty(fileUploader) && fileUploader.equals(AccountUtil.getInstance().getUid()))
                || manageSet.contains(AccountUtil.getInstance().getImid())
                || AccountUtil.getInstance().getImid() == ownerId) {
            return true;
        }
        return false;
    }

    /**
     * Request types 3 and 4 map to 2 and 6; every other value, including unknown ones, maps to 1.
     */
    private int toFileChatType(int mChatType) {
        int fileChatType = 1;
        switch (mChatType) {
            case 3:
                fileChatType = 2;
                break;
            case 4:
                fileChatType = 6;
                break;
            default:
                break;
        }
        return fileChatType;

    }

}
