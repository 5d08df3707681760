package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.hi.logic.RoamSearchManager;
import com.baidu.hi.utils.LogUtil;

/**
 * The messages of one chat that match the query, a page at a time from the message search of the
 * server; opened from a chat of the global search that has several matches. Extras (text):
 * "chatid", "name", "count", "query" and "type" (the chat type as the search names it: 0 single, 1
 * group, 2 topic). The list, its paging and its answers are those of {@link MoreRoamMsgSearchResult}.
 */
public class MultiRelatedRoamMsgs extends MoreRoamMsgSearchResult {
    private static final String TAG = "MultiRelatedRoamMsgs";

    String chatId;
    String chatName;
    int searchType;

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        if (intent != null) {
            chatId = intent.getStringExtra("chatid");
            chatName = intent.getStringExtra("name");
            String type = intent.getStringExtra("type");
            try {
                searchType = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "bad type: " + type);
            }
        }
        if (!TextUtils.isEmpty(chatName)) {
            msgRecord.setText(chatName);
        }
        super.initParam(context);
    }

    @Override
    boolean showRecordTitle() {
        return true;
    }

    @Override
    boolean hasMorePages() {
        return adapter.getCount() < RoamSearchManager.getInstance().getMsgTotal();
    }

    @Override
    protected void startSearch(String keyWord, boolean isFirst) {
        if (TextUtils.isEmpty(chatId)) {
            showNoResult(keyWord);
            return;
        }
        if (isFirst) {
            RoamSearchManager.getInstance().resetMsgPaging();
            adapterClearAll();
            showMsgSearchLoading();
        }
        RoamSearchManager.getInstance().searchMsg(chatId, keyWord, callback, searchType, 0L);
    }
}
