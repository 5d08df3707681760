/*
 * Drives the receipt detail screen. loadReceipt asks MessageOperationLogic for server and local
 * details, and the results arrive as Otto events handled by the two @Subscribe methods. A server
 * result leads to an error, a read/unread grid for group or topic chats, or a single-friend view
 * with a formatted read time. A local result fills in the message text and time. Call init with a
 * Context before a single-chat result arrives, because formatTime reads strings from it.
 */
package com.baidu.hi.receipt;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * 已读未读详情页面Presenter
 */
public class ReceiptDetailPresenter extends BaseReceiptPresenter<ReceiptDetailPresenter.ReceiptDetailView> {

    private Context mContext;
    /**
     * The day strings are taken once at construction, so a presenter kept past midnight compares
     * against the day it was created.
     */
    private final String today = DateUtils.getToday();
    private final String yesterday = DateUtils.getYesterday();
    private final String dayBeforeYesterday = DateUtils.getDayBeforeYesterday();

    public ReceiptDetailPresenter() {

    }

    public void init(Context context) {
        this.mContext = context;

    }

    /**
     * Both requests are fired without waiting; their results come back through the event handlers
     * below.
     */
    public void loadReceipt(ChatInformation chat) {
        MessageOperationLogic.getInstance().getReceiptMsgDetailFromServer(chat);
        MessageOperationLogic.getInstance().getReceiptMsgDetailFromLocal(chat);
    }

    public ReceiptMsgDetailGettedEvent getDetailEvent() {
        return MessageOperationLogic.getInstance().getReceiptDetailEvent();
    }

    public ReceiptMsgLocalDetailGettedEvent getLocalDetailEvent() {
        return MessageOperationLogic.getInstance().getReceiptLocalDetailEvent();
    }

    @Subscribe
    public void onReveiveReceiptMsgDetail(@NonNull ReceiptMsgDetailGettedEvent event) {
        LogUtil.I("ReceipeDetailPresenter", "RECEIPT::onReveiveReceiptMsgDetail:: event-> " + event);
        handleServerDetail(event);
    }

    public void handleServerDetail(ReceiptMsgDetailGettedEvent event) {
        LogUtil.I("ReceipeDetailPresenter", "RECEIPT::initFromServer:: event-> " + event);

        // Deleted is checked before success, so a deleted message shows the deleted error even if
        // the event also failed.
        if (event.isDeleted()) {
            getView().stopLoading();
            getView().showError(R.string.receipt_msg_deleted);
        } else if (!event.isSuccess()) {
            getView().stopLoading();
            getView().showError(R.string.receipt_msg_get_fail);
        } else {
            ReceiptDetail detail = event.getDetail();
            ChatInformation chat = event.getChatInformation();
            // A missing detail or chat returns before stopLoading, leaving the view in its loading
            // state.
            if (detail == null || chat == null) {
                return;
            }
            getView().stopLoading();
            // Group and topic chats get read and unread grids with their counts; other chats show
            // one friend's read state.
            if (chat.isGroupOrTopic()) {
                getView().showMultiView();
                List<ReceiptDetailPersonData[]> unreadData = event.getUnReads();
                List<ReceiptDetailPersonData[]> readData = event.getReads();
                int unCount = event.getUnreadCount();
                int readCount = event.getReadCount();
                getView().initMultiReads(readData, readCount);
                getView().initMultiUnreads(unreadData, unCount);
            } else {
                Friend friend = event.getFriends();
                // A single chat with no friend also returns before anything is shown.
                if (friend == null) {
                    return;
                }
                List<Long> times = event.getDetail().timeStamps;
                // Only the first timestamp is used, multiplied by 1000 before formatting; a null
                // or empty list gives 0.
                long time = times != null && times.size() != 0 ? times.get(0) * 1000L : 0L;
                getView().showSingleView();
                getView().initSingle(friend, event.isReaded(), formatTime(time));
            }
        }
    }

    /**
     * Formats the time as yyyy-MM-dd HH:mm. If the string starts with today, yesterday or the day
     * before, the date is swapped for that label, and substring(10) keeps the " HH:mm" after the
     * ten-character date. Older times only drop the first two year digits, so yyyy-MM-dd HH:mm
     * becomes yy-MM-dd HH:mm.
     */
    private String formatTime(long time) {
        String ret;
        String timeStr = DateUtils.formatTimeMillis(time, "yyyy-MM-dd HH:mm");
        if (timeStr.startsWith(today)) {
            ret = mContext.getString(R.string.chat_item_date_today) + timeStr.substring(10);
        } else if (timeStr.startsWith(yesterday)) {
            ret = mContext.getString(R.string.chat_item_date_yesterday) + timeStr.substring(10);
        } else if (timeStr.startsWith(dayBeforeYesterday)) {
            ret = mContext.getString(R.string.day_before_yestoday) + timeStr.substring(10);
        } else {
            ret = timeStr.substring(2);
        }
        return ret;
    }

    @Subscribe
    public void onReveiveReceiptMsgLocalDetail(@NonNull ReceiptMsgLocalDetailGettedEvent event) {
        LogUtil.I("ReceipeDetailPresenter", "RECEIPT::onReveiveReceiptMsgLocalDetail:: event-> " + event);
        handleLocalDetail(event);
    }

    public void handleLocalDetail(ReceiptMsgLocalDetailGettedEvent event) {
        LogUtil.I("ReceipeDetailPresenter", "RECEIPT::initFromLocal:: event-> " + event);
        // A null event shows a fixed not-found text with an empty time.
        if (event != null) {
            getView().setText(event.getContent(), event.getTime());
        } else {
            getView().setText("消息不存在", "");
        }
    }

    /**
     * Implemented by the screen; the presenter calls stopLoading before showing an error or a
     * result view.
     */
    public interface ReceiptDetailView extends BaseView {
        void initMultiUnreads(List<ReceiptDetailPersonData[]> data, int unCount);

        void initMultiReads(List<ReceiptDetailPersonData[]> data, int readCount);

        void initSingle(Friend friend, boolean isReaded, String time);

        void setText(String text, String time);

        void showSingleView();

        void showMultiView();

        void showError(int resId);

        void stopLoading();
    }
}
