/*
 * Runs the screen where a user likes (opens) a lucky-money envelope and then browses its claim
 * details. Each user action sends a request through LuckyMoneyLogic and stores the returned
 * transaction id. The Otto @Subscribe handlers act only on responses whose id matches, and route
 * them to the bound OpenEnvelopeLikeView. Shared flags tie the flow together: requesting blocks
 * overlapping sends, detailOnly picks how the next detail result is shown, and the paging cursor
 * (moneyId, lastQueryTime, lastItemUid, allLoaded, loadingMore) is advanced by results and
 * consumed by onReachBottom. init must supply a Context before any response arrives, and a view
 * must be bound before requests are sent.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsItem;
import com.baidu.hi.luckymoney.logic.LuckyMoneyFinishEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLikeEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLikeFinishedEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyRelayEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.utils.PeriodicHandler;
import com.baidu.hi.wallet.WalletManager;
import com.squareup.otto.Subscribe;

/**
 * Implements ScrollCallback, so list scrolling drives both the paging requests and the
 * more-loading indicator.
 */
public class OpenEnvelopeLikePresenter extends BasePresenter implements ScrollBottomListener.ScrollCallback {
    private static final String TAG = "OpenEnvelopeLikePresenter";

    Context mContext;

    /**
     * Id of the most recent request. Each send overwrites it, so a late response to an earlier
     * request fails the equality checks in onQueryDetailFinished and onLikeFinish and is dropped;
     * onLikeEnvelopeResponse only logs it.
     */
    private int transactionID;
    /**
     * Paging cursor passed to requestDetails together with lastQueryTime. It is 0 when starting
     * fresh or after an empty page.
     */
    private long lastItemUid;
    private int fromChatType;
    private long fromChatId;
    private long lastQueryTime;
    private String moneyId = "";
    /**
     * While true, openEnvelope, requestOpenWithCode and requestMoneyDetail do nothing. Only
     * openEnvelope sets it; it is cleared by onLikeEnvelopeResponse, renderDetail and
     * onAuthRequired.
     */
    private boolean requesting = false;
    /**
     * Reported by isOpened. It goes false when a like request is sent and true once renderDetail
     * or onAuthRequired has updated the view.
     */
    private boolean opened = false;
    private boolean likeMode = false;
    /**
     * One-shot switch: the next matching detail result goes to handleDetailQuery instead of
     * handleAllDetails, and the switch is then cleared.
     */
    private boolean detailOnly = false;
    /**
     * Selects whether a successful full query shows the list page or the like details plus header;
     * onReachBottom forces it to false.
     */
    private boolean queryAllMode;
    private boolean allLoaded = false;
    private boolean loadingMore = false;
    /**
     * Keeps a second certification dialog from opening while one is shown; either dialog button
     * clears it.
     */
    boolean authDialogShowing = false;


    @Override
    public void unregisterBus(BaseView view) {
        // Unbinding also cancels the countdown timer, so it does not keep firing after the view is
        // gone.
        unbindEnvelope((OpenEnvelopeLikeView) view);
    }

    @Override
    public void bindView(BaseView view) {
        // Delegates so that binding also seeds the chat and money ids from the view's try-open
        // event.
        bindEnvelope((OpenEnvelopeLikeView) view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    /**
     * mContext is used for toast strings, description formatting, wallet init and the real-name
     * auth jump. Without this call those paths would dereference null.
     */
    public void init(Context context) {
        mContext = context;
    }

    public void bindEnvelope(OpenEnvelopeLikeView view) {
        super.bindView(view);
        // The cast requires the bound view to be an OpenEnvelopeLikeView.
        fromChatType = view.getTryOpenEvent().getFromChatType();
        fromChatId = view.getTryOpenEvent().getFromChatId();
        moneyId = view.getTryOpenEvent().getMoneyId();

        // The first page starts from the current server time and uid 0, the same values
        // updateCursor uses after an empty page.
        lastQueryTime = ServerTimeLogic.getInstance().getServerTime();
        lastItemUid = 0L;

        // allLoaded starts false so onReachBottom can request further pages.
        allLoaded = false;
        loadingMore = false;
    }

    public void unbindEnvelope(OpenEnvelopeLikeView view) {
        super.unregisterBus(view);
        countdownTimer.cancel();
    }

    /**
     * Always true; nothing in this presenter blocks leaving the screen.
     */
    public boolean allowExit() {
        return true;
    }

    /**
     * Set when the user asks for another like, so the next result refreshes the page.
     */
    private boolean refreshPending = false;

    void setRefreshPending(boolean pending) {
        refreshPending = pending;
    }

    public void setQueryAllMode(boolean queryAllMode) {
        this.queryAllMode = queryAllMode;
    }

    public void setLikeMode(boolean likeMode) {
        this.likeMode = likeMode;
    }

    public void setDetailOnly(boolean detailOnly) {
        this.detailOnly = detailOnly;
    }

    /**
     * Remaining time until the expire time, clamped at zero. Example: expire 10000, now 7500 gives
     * 2500; expire 5000, now 7500 gives 0.
     */
    private long getCountdownMillis(LuckyMoneyDetailsEvent event) {
        long now = ServerTimeLogic.getInstance().getServerTime();
        return event.getExpireTime() > now ? event.getExpireTime() - now : 0L;
    }
    
    /**
     * The runnable only checks whether the view is gone or its countdown has stopped, and cancels
     * the timer in that case. The render methods start it with 1000L when a countdown begins.
     */
    PeriodicHandler countdownTimer = new PeriodicHandler(new Runnable() {
        @Override
        public void run() {
            OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
            if (view == null || !view.isCountdownActive()) {
                countdownTimer.cancel();
            }
        }
    });

    /**
     * Sends the like request and records its target chat and money id. A second call while one is
     * pending is ignored because requesting is already set.
     */
    public void openEnvelope(String userBaiduId, String moneyId, int fromChatType, long fromChatId, String sign) {
        LogUtil.i(TAG, "baiduId: " + userBaiduId + " moneyId: " + moneyId);
        if (!requesting) {
            transactionID = LuckyMoneyLogic.getInstance().tryLikeLuckyMoney(userBaiduId, moneyId, fromChatType, fromChatId, sign);
            this.fromChatType = fromChatType;
            this.fromChatId = fromChatId;
            this.moneyId = moneyId;
            requesting = true;
            // Cleared so isOpened reports false until the response has rendered.
            opened = false;
            ((OpenEnvelopeLikeView) getView()).setOpenMode(likeMode);
        }
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Asks for the first 15 detail items of the given money id using the stored chat type and id.
     * It neither sets requesting nor detailOnly, so the result follows whichever route detailOnly
     * currently selects.
     */
    public void requestOpenWithCode(String moneyId) {
        if (!requesting) {
            ((OpenEnvelopeLikeView) getView()).showLoading();
            transactionID = LuckyMoneyLogic.getInstance().requestDetailListPage(fromChatType, fromChatId, moneyId, 15);
        }
    }

    /**
     * Sends finishLuckyMoney for the stored money id; the LuckyMoneyFinishEvent reply is handled
     * by onLikeFinish through the matching transaction id.
     */
    public void requestMoneyDetail() {
        if (!requesting) {
            ((OpenEnvelopeLikeView) getView()).showLoading();
            transactionID = LuckyMoneyLogic.getInstance().finishLuckyMoney(moneyId);
        }
    }

    @Subscribe
    public void onLikeEnvelopeResponse(LuckyMoneyLikeEvent event) {
        LogUtil.i(TAG, "onLikeEnvelopeResponse: " + event.getResponseCode());
        // The response belongs to a superseded request, so it is only logged.
        if (transactionID != event.getTransactionID()) {
            LogUtil.i(TAG, "this.moneyId: " + moneyId + " event.moneyId: " + event.getMoneyId());
        } else {
            // 重复点赞时不清除 requesting
            if (event.isSuccess() || LM_CHANNEL_CODE.parse(event.getResponseCode()) != LM_CHANNEL_CODE.RESULT_LIKE_DUPLICATED) {
                // A duplicated-like failure leaves requesting set because the follow-up detail
                // query continues the same flow. handleDetailQuery sees requesting still true and
                // renders in place, and renderDetail then clears it.
                requesting = false;
            }

            OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
            if (view != null) {
                if (!event.isSuccess()) {
                    LM_CHANNEL_CODE code = LM_CHANNEL_CODE.parse(event.getResponseCode());
                    LogUtil.i(TAG, "onOpenEnvelopeResponse: " + code.getName());

                    // On failure the event is filled with sender, chat, header, name, message and
                    // money id from the view's try-open event, so whichever fragment receives it
                    // has the full envelope data.
                    LuckyMoneyTryOpenEvent tryOpenEvent = view.getTryOpenEvent();
                    event.setSenderUid(tryOpenEvent.getSenderUid());
                    event.setChatType(tryOpenEvent.getFromChatType());
                    event.setChatId(tryOpenEvent.getFromChatId());
                    event.setHeaderMd5(tryOpenEvent.getHeaderMd5());
                    event.setDisplayName(tryOpenEvent.getDisplayName());
                    event.setMessage(tryOpenEvent.getMessage());
                    event.setMoneyId(tryOpenEvent.getMoneyId());
                    event.setMessage(tryOpenEvent.getMessage());

                    // Failure routing: no-more, expired and not-exist open the like fragment;
                    // duplicated loads details; not-allowed and local network errors reset the
                    // button and show a toast; the three auth codes start real-name auth; anything
                    // else shows a system-error toast.
                    switch (code) {
                        case RESULT_LIKE_NO_MORE:
                        case RESULT_LIKE_EXPIRED:
                        case RESULT_LIKE_NOT_EXIST:
                            view.changeFragment(LuckyMoneyActivity.ENVELOPE_LIKE_FRAGMENT, event);
                            break;
                        case RESULT_LIKE_DUPLICATED:
                            // Routes the coming detail result to handleDetailQuery. The new
                            // transaction id replaces the like's id, so only this 15-item query is
                            // accepted next.
                            setDetailOnly(true);
                            transactionID = LuckyMoneyLogic.getInstance().requestDetailListPage(fromChatType, fromChatId, event.getMoneyId(), 15);
                            break;
                        case RESULT_LIKE_NOT_ALLOW:
                            view.resetOpenButton(likeMode);
                            CommonUtils.showToast(R.string.lucky_money_forbbiden_get);
                            break;
                        case LOCAL_NETWORK_ERROR:
                        case LOCAL_SEND_TIMEOUT:
                            view.resetOpenButton(likeMode);
                            CommonUtils.showToast(R.string.network_error);
                            break;
                        case RESULT_LIKE_TRUE_NAME_AUTH_FAIL:
                        case RESULT_LIKE_TRUE_NAME_AUTH_ERROR:
                        case RESULT_LIKE_TRUE_NAME_AUTH_NOT_EXIST: {
                            // Clears requesting and marks the envelope opened. It then initialises
                            // the wallet before the dialog that can lead to it; the dialog itself
                            // is gated by authDialogShowing.
                            onAuthRequired();
                            WalletManager.getInstance().initWallet(mContext);
                            showCertificationDialog(event.getSpNo(), event.getServiceType());
                        }
                            break;
                        default:
                            view.resetOpenButton(likeMode);
                            CommonUtils.showToast(R.string.lucky_money_system_error);
                            break;
                    }
                }

                if (event.isSuccess()) {
                    // On success the like response is copied into a details event with
                    // getterContainerMe set and opened money taken from the opened total, so
                    // renderDetail can draw it like a detail query result.
                    LuckyMoneyDetailsEvent queryEvent = new LuckyMoneyDetailsEvent();
                    queryEvent.setChatType(event.getChatType());
                    queryEvent.setChatId(event.getChatId());
                    queryEvent.setUid(event.getSenderUid());
                    queryEvent.setDisplayName(event.getDisplayName());
                    queryEvent.setSender(event.isSender());
                    queryEvent.setDisplayName(event.getDisplayName());

                    queryEvent.setMoneyId(event.getMoneyId());
                    queryEvent.setHeaderMd5(event.getHeaderMd5());
                    queryEvent.setGetterContainerMe(true);
                    queryEvent.setSendTotalMoneyNum(event.getSendTotalMoneyNum());
                    queryEvent.setSendTotalMoney(event.getSendTotalMoney());
                    queryEvent.setOpenedTotalMoneyNum(event.getOpenedTotalMoneyNum());
                    queryEvent.setOpenedTotalMoney(event.getOpenedTotalMoney());
                    queryEvent.setOverDuration(event.getOverDuration());
                    queryEvent.setStatus(event.getStatus());
                    queryEvent.setLikeStatus(event.getLikeStatus());

                    queryEvent.setDetailItems(event.getDetailItems());

                    queryEvent.setMessage(event.getMessage());
                    queryEvent.setOpenedMoney(event.getOpenedTotalMoney());
                    queryEvent.setExpireTime(event.getExpireTime());
                    queryEvent.setDetailItems(event.getDetailItems());

                    queryEvent.setLikeActive(event.isLikeActive());
                    queryEvent.setCanLikeMore(event.isCanLikeMore());
                    queryEvent.setLikeCount(event.getLikeCount());
                    queryEvent.setExistMoreItems(event.isExistMoreItems());
                    queryEvent.setRemainNum(event.getRemainNum());

                    renderDetail(queryEvent);
                }
            }
        }
    }

    @Subscribe
    public void onRelayFinished(LuckyMoneyRelayEvent event) {
        // No transaction check here: any relay event arriving while a view is bound toggles the
        // loading state, and an end event also reports success or failure.
        OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
        if (view != null) {
            if (event.isStartRelay()) {
                // 开始转赠，显示等待对话框
                ((OpenEnvelopeLikeView) getView()).showLoading();
            } else {
                // 结束转赠，隐藏对话框
                ((OpenEnvelopeLikeView) getView()).hideLoading();
                if (event.isSuccess()) {
                    view.onRelaySuccess(event);
                } else {
                    view.onRelayFailure(event);
                }
            }
        }
    }

    /**
     * 处理明细查询结果
     */
    @Subscribe
    public void onQueryDetailFinished(LuckyMoneyDetailsEvent event) {
        // Cleared before the transaction check, so even an unmatched response re-enables paging in
        // onReachBottom.
        loadingMore = false;
        OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
        // Results for other requests, or arriving after the view is gone, are ignored.
        if (view != null && transactionID == event.getTransactionID()) {
            view.hideLoading();
            if (detailOnly) {
                handleDetailQuery(view, event);
                setDetailOnly(false);
            } else {
                handleAllDetails(view, event);
            }
        }
    }

    /**
     * 收到点赞结束的通知
     */
    @Subscribe
    public void onLikeFinished(LuckyMoneyLikeFinishedEvent event) {
        LogUtil.w(TAG, "onLikeFinished:: notify->" + event.getNotify());
        // Matched by chat id and money id from the notification rather than by transaction id, so
        // notifications about other envelopes are only logged.
        OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
        if (null == view) {
            LogUtil.w(TAG, "onLikeFinished:: null == ui");
        } else {
            long fromChatId = event.getNotify().getChatId();
            String moneyId = event.getNotify().getMoneyId();
            if (this.fromChatId == fromChatId && this.moneyId.equals(moneyId)) {
                view.onLikeSucceeded(moneyId);
            } else {
                LogUtil.w(TAG, "onLikeFinished:: fromChatId->" + this.fromChatId + " chatId->" + fromChatId
                        + " this.moneyId->" + this.moneyId + " moneyId->" + moneyId);
            }
        }
    }

    /**
     * 点赞结束返回
     */
    @Subscribe
    public void onLikeFinish(LuckyMoneyFinishEvent event) {
        OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
        if (view != null) {
            // Only the reply to the latest request (from requestMoneyDetail) is handled. On
            // failure, expired, not-exist and the finish-related codes show the action-failed
            // toast, local network codes show the network toast, and everything else, including
            // client auth failure, shows the system-error toast.
            if (transactionID == event.getTransactionID()) {
                view.hideLoading();
                if (event.isSuccess()) {
                    view.onFinishSucceeded(this.moneyId);
                } else {
                    LM_CHANNEL_CODE code = LM_CHANNEL_CODE.parse(event.getResponseCode());
                    switch (code) {
                        case RESULT_LIKE_EXPIRED:
                        case RESULT_LIKE_NOT_EXIST:
                            view.showToast(mContext.getString(R.string.lucky_money_action_failed));
                            break;
                        case LOCAL_NETWORK_ERROR:
                        case LOCAL_SEND_TIMEOUT:
                            view.showToast(mContext.getString(R.string.network_error));
                            break;
                        case RESULT_CLIENT_AUTH_FAIL:
                        default:
                            view.showToast(mContext.getString(R.string.lucky_money_system_error));
                            break;
                        case RESULT_LIKE_FINISH_CLICKED:
                        case RESULT_LIKE_FINISHED:
                        case RESULT_LIKE_FINISH_OPEND:
                        case RESULT_LIKE_FINISH_NOT_ALLOW:
                            view.showToast(mContext.getString(R.string.lucky_money_action_failed));
                            break;
                    }
                }
            }
        }
    }

    /**
     * 处理单独查询明细的结果
     */
    private void handleDetailQuery(OpenEnvelopeLikeView view, LuckyMoneyDetailsEvent event) {
        // On success with requesting still set (the duplicated-like path) the details render in
        // place on this screen; otherwise the linked-detail fragment is opened with the event.
        view.hideLoading();
        if (event.isSuccess()) {
            if (requesting) {
                renderDetail(event);
            } else {
                view.changeFragment(LuckyMoneyActivity.ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT, event);
            }
        } else {
            LM_CHANNEL_CODE code = LM_CHANNEL_CODE.parse(event.getResponseCode());
            LogUtil.i(TAG, "onQueryLuckyMoneyDetailResponse: " + code.getName());
            switch (code) {
                case LOCAL_NETWORK_ERROR:
                case LOCAL_SEND_TIMEOUT:
                    view.showToast(mContext.getString(R.string.network_error));
                    break;
                // Not-exist and not-allowed results are dropped without a toast.
                case RESULT_QUERY_DETAIL_NOT_EXIST:
                case RESULT_QUERY_DETAIL_NOT_ALLOW:
                    break;
                case RESULT_CLIENT_AUTH_FAIL:
                default:
                    view.showToast(mContext.getString(R.string.lucky_money_system_error));
                    break;
            }
        }
    }

    /**
     * Shows the result according to queryAllMode, then updates the paging state. With no more
     * items, allLoaded stops further onReachBottom requests; otherwise the cursor moves to the
     * last item. A failure leaves the cursor unchanged, so the next bottom reach asks for the same
     * page again.
     */
    private void handleAllDetails(OpenEnvelopeLikeView view, LuckyMoneyDetailsEvent event) {
        LM_CHANNEL_CODE code = null;
        if (event.isSuccess()) {
            if (!queryAllMode) {
                view.showAllDetails(event);
            } else {
                view.showLikeDetails(event);
                renderDetailView(view, event);
            }
        } else {
            code = LM_CHANNEL_CODE.parse(event.getResponseCode());
            switch (code) {
                case LOCAL_NETWORK_ERROR:
                case LOCAL_SEND_TIMEOUT:
                    view.showToast(mContext.getString(R.string.network_error));
                    break;
                case RESULT_CLIENT_AUTH_FAIL:
                default:
                    view.showToast(mContext.getString(R.string.lucky_money_system_error));
                    break;
            }
        }
        // The view's loading-more indicator is cleared whether the query succeeded or failed.
        view.setLoadingMore(false);
        if (event.isSuccess()) {
            if (!event.isExistMoreItems()) {
                allLoaded = true;
            } else {
                updateCursor(event);
            }
        } else {
            LogUtil.i(TAG, "onQueryAllLuckyMoneySuccess: " + (null == code ? "" : code.getName()));
        }
    }

    @Override
    public void onReachBottom() {
        // Pages only when no page is in flight and more remain. It forces queryAllMode false so
        // the result goes through showAllDetails, and asks for 15 items after the cursor.
        // loadingMore stays set until onQueryDetailFinished.
        if (!loadingMore && !allLoaded) {
            setQueryAllMode(false);
            transactionID = LuckyMoneyLogic.getInstance().requestDetails(fromChatType, fromChatId, moneyId, lastQueryTime, lastItemUid, 15);
            loadingMore = true;
            OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
            if (view != null) {
                view.setLoadingMore(true);
            }
        }
    }

    @Override
    public void onScrollActive() {
        // The more-loading indicator follows the scroll state: shown while scrolling, hidden when
        // idle.
        OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
        if (view != null) {
            view.showMoreLoading();
        }
    }

    @Override
    public void onScrollIdle() {
        OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
        if (view != null) {
            view.hideMoreLoading();
        }
    }

    /**
     * Draws only the header and countdown, for full-query results. The countdown starts only with
     * more than one second left and status 2; for example, 900 ms remaining starts nothing.
     */
    private void renderDetailView(OpenEnvelopeLikeView view, LuckyMoneyDetailsEvent event) {
        view.resetLikeState();
        if (event.isSender()) {
            // The sender view is marked finished when status is 3.
            boolean finished = event.getStatus() == 3;
            view.updateSenderView(event, buildDescription(event), finished);
        } else {
            view.updateGetterView(event, buildDescription(event));
        }

        long millis = getCountdownMillis(event);
        if (millis > 1000L && event.getStatus() == 2) {
            view.startCountdown(millis);
            countdownTimer.start(1000L);
        }
    }

    /**
     * 生成状态描述文字
     */
    private String buildDescription(LuckyMoneyDetailsEvent event) {
        // Picks a format string by role and status. Any other status, and status 4 for a getter,
        // leaves the empty string. In the like-status-5 branches the claimed count is total minus
        // remaining: 10 sent with 3 remaining gives 7 of 10.
        String desc = "";
        if (event.isSender()) {
            if (event.getStatus() == 2) {
                // 未领完
                desc = String.format(mContext.getString(R.string.like_sender_ongoing_desc), event.getOpenedTotalMoneyNum(), event.getSendTotalMoneyNum(),
                        event.getSendTotalMoney());
            } else if (event.getStatus() == 3) {
                // 领完了
                if (event.getLikeStatus() == 5) {
                    desc = String.format(mContext.getString(R.string.like_sender_manually_finished_desc),
                            event.getSendTotalMoneyNum() - event.getRemainNum(), event.getSendTotalMoneyNum(), event.getOpenedTotalMoney(),
                            event.getSendTotalMoney(), DateUtils.formatDurationText(event.getOverDuration()));
                } else {
                    desc = String.format(mContext.getString(R.string.like_sender_over_desc), event.getSendTotalMoneyNum(), event.getSendTotalMoney(),
                            DateUtils.formatDurationText(event.getOverDuration()));
                }
            } else if (event.getStatus() == 4) {
                // 已过期未领完
                desc = String.format(mContext.getString(R.string.like_sender_expired_desc), event.getOpenedTotalMoneyNum(), event.getSendTotalMoneyNum(),
                        event.getSendTotalMoney());
            }
        } else {
            if (event.getStatus() == 2) {
                // 未领完
                desc = String.format(mContext.getString(R.string.like_getter_ongoing_desc), event.getOpenedTotalMoneyNum(), event.getSendTotalMoneyNum());
            } else if (event.getStatus() == 3) {
                // 领完了
                if (event.getLikeStatus() == 5) {
                    desc = String.format(mContext.getString(R.string.like_getter_manually_finished_desc),
                            event.getSendTotalMoneyNum() - event.getRemainNum(), event.getSendTotalMoneyNum(),
                            DateUtils.formatDurationText(event.getOverDuration()));
                } else {
                    desc = String.format(mContext.getString(R.string.like_getter_over_desc), event.getSendTotalMoneyNum(),
                            DateUtils.formatDurationText(event.getOverDuration()));
                }
            }
        }
        return desc;
    }

    /**
     * 需要实名认证时恢复界面状态
     */
    private void onAuthRequired() {
        // Switches the view to auth, marks the envelope opened and clears requesting, so the user
        // can try again after authenticating. None of this happens when no view is bound.
        OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
        if (view != null) {
            view.setRelayMode(likeMode);
            view.showRealNameAuth();
            opened = true;
            requesting = false;
        }
    }

    /**
     * 点赞成功后界面状态恢复
     */
    private void renderDetail(LuckyMoneyDetailsEvent event) {
        // Shared by like success and the duplicated-like detail path. The cursor is updated first,
        // so later paging continues after the items shown here.
        OpenEnvelopeLikeView view = (OpenEnvelopeLikeView) getView();
        if (view != null) {
            updateCursor(event);
            view.setRelayMode(likeMode);
            view.setLikeEnabled(likeMode);
            view.showLikeDetails(event);

            // finish button.
            if (likeMode || event.getLikeCount() > 1 || event.getRemainNum() < 1) {
                view.showLikeFinishedState();
                view.resetLikeState();
                setLikeMode(false);
            }

            if (event.isSender()) {
                boolean finished = event.getStatus() == 3;
                view.updateSenderView(event, buildDescription(event), finished);
            } else {
                view.updateGetterView(event, buildDescription(event));
            }

            long millis = getCountdownMillis(event);
            if (millis > 1000L && event.getStatus() == 2) {
                view.startCountdown(millis);
                countdownTimer.start(1000L);
            }

            // Set only when a view is bound; if the view is gone, requesting stays set and later
            // open requests are ignored.
            opened = true;
            requesting = false;
        }
    }

    /**
     * The last item's amount and uid become the cursor for requestDetails; for example, a last
     * item with uid 42 gives lastItemUid 42. An empty page resets to server time and 0, and the
     * money id is taken from the event either way.
     */
    private void updateCursor(LuckyMoneyDetailsEvent event) {
        LuckyMoneyDetailsItem[] items = event.getDetailItems();
        if (items.length > 0) {
            LuckyMoneyDetailsItem item = items[items.length - 1];
            moneyId = event.getMoneyId();
            lastQueryTime = item.getAmount();
            lastItemUid = item.getUid();
        } else {
            moneyId = event.getMoneyId();
            lastQueryTime = ServerTimeLogic.getInstance().getServerTime();
            lastItemUid = 0L;
        }
    }

    /**
     * 显示实名认证对话框
     */
    private void showCertificationDialog(String spNo, String serviceType) {
        LogUtil.I(TAG, "RNAUTH::createCertificationDialog:: spNo->" + spNo + " serviceType->" + serviceType);
        // The flag is set right after the dialog is requested and cleared by either button. The
        // right button also opens real-name auth with the given sp number and service type.
        if (!authDialogShowing) {
            final String cancelTxt = HiApplication.context.getResources().getString(R.string.cancel);
            final String verifyTxt = HiApplication.context.getResources().getString(R.string.verify_immediately);
            final String title = HiApplication.context.getResources().getString(R.string.certification_title);
            final String msg = HiApplication.context.getResources().getString(R.string.force_certification);
            DialogLogic.getInstance().showSecondTopDialog(title, msg, cancelTxt, verifyTxt, new DialogLogic.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    authDialogShowing = false;
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    authDialogShowing = false;
                    LuckyMoneyLogic.getInstance().goToRNAuth(mContext, spNo, serviceType);
                    return true;
                }
            }, false);
            authDialogShowing = true;
        }
    }

    /**
     * Contract the presenter drives; every screen change in this class goes through these methods
     * or BaseView.
     */
    public interface OpenEnvelopeLikeView extends BaseView {
        LuckyMoneyTryOpenEvent getTryOpenEvent();

        void onLikeSucceeded(String moneyId);

        void onFinishSucceeded(String moneyId);

        void onRelaySuccess(LuckyMoneyRelayEvent event);

        void onRelayFailure(LuckyMoneyRelayEvent event);

        void setLoadingMore(boolean loadingMore);

        void showMoreLoading();

        void hideMoreLoading();

        void setOpenMode(boolean likeMode);

        void setRelayMode(boolean likeMode);

        void setLikeEnabled(boolean likeEnabled);

        void resetOpenButton(boolean likeMode);

        void changeFragment(int fragment, Parcelable data);

        void showAllDetails(LuckyMoneyDetailsEvent event);

        void showLikeDetails(LuckyMoneyDetailsEvent event);

        void updateSenderView(LuckyMoneyDetailsEvent event, String desc, boolean finished);

        void updateGetterView(LuckyMoneyDetailsEvent event, String desc);

        void startCountdown(long millis);

        boolean isCountdownActive();

        void showLikeFinishedState();

        void resetLikeState();

        void showRealNameAuth();
    }

}
