/*
 * Drives the detail page of a "like" red envelope. bindView reads the starting
 * LuckyMoneyDetailsEvent from the view, which seeds the paging cursor and chat context and renders
 * the header. Each request to LuckyMoneyLogic (like, detail page, finish) overwrites
 * transactionID. The Otto @Subscribe handlers drop any reply whose ID does not match, so only the
 * newest request's reply reaches the view. The flags likeInProgress, queryInProgress and
 * allLoaded, kept across all handlers, gate new requests. init must run before any reply or
 * binding, because the summary text and toasts read strings through mContext.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;

import com.baidu.hi.R;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsItem;
import com.baidu.hi.luckymoney.logic.LuckyMoneyFinishEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLikeEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLikeFinishedEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyRelayEvent;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.utils.PeriodicHandler;
import com.baidu.hi.wallet.WalletManager;
import com.squareup.otto.Subscribe;

public class EnvelopeLikeDetailPresenter extends BasePresenter implements ScrollBottomListener.ScrollCallback {

    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String TAG = "EnvelopeLikeDetailLinkedPresenter";

    /**
     * ID returned by the most recent LuckyMoneyLogic request. Each subscriber compares it with the
     * event's ID, so starting a new request makes any reply still pending from an older one be
     * ignored.
     */
    private int transactionID;
    /**
     * Envelope being shown. It is set by updateCursor and likeEnvelope, then used for page
     * queries, reloadDetails and the onLikeFinished match. It starts as an empty string rather
     * than null, so the equals call in onLikeFinished works before any binding.
     */
    private String moneyId = "";
    /**
     * Set by likeEnvelope. While true it blocks further likes, loadDetailsFrom, reloadDetails and
     * onReachBottom. It is cleared by a like reply other than a duplicate, by a matching detail
     * reply, by resetLikeState or by showLikeResult.
     */
    private boolean likeInProgress = false;
    /**
     * Consumed once by showLikeResult, which then shows the completed state and resets the header
     * before clearing it.
     */
    private boolean refreshPending = false;

    /**
     * Chat the envelope came from. It is seeded from the bound event, overwritten by likeEnvelope,
     * sent with every detail request and compared in onLikeFinished.
     */
    private int fromChatType;
    private long fromChatId;
    /**
     * Paging cursor, together with lastItemUid. updateCursor sets both, and onReachBottom sends
     * them so the next page starts after the last item received.
     */
    private long lastItemTime;
    private long lastItemUid;
    /**
     * Set when a reply reports no more items; after that, onReachBottom stops asking.
     */
    private boolean allLoaded = false;
    private boolean queryInProgress = false;
    /**
     * Chooses how onQueryDetailFinished hands a successful reply to the view: showDetails when
     * false, appendDetails plus bindDetails when true.
     */
    private boolean loadingMore;
    
    private Context mContext;

    /**
     * Package-private with no setup; init and bindView do the real initialisation.
     */
    EnvelopeLikeDetailPresenter() {
    }
	
    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        mContext = context;
    }

    /**
     * super.bindView runs first, then the cursor, the paging flags and the chat context are all
     * rebuilt from the event the view holds. A newly bound view therefore starts paging from its
     * own data and does not wait on a query made for an earlier view.
     */
    public void bindView(EnvelopeLikeDetailView ui) {
        super.bindView(ui);
        LuckyMoneyDetailsEvent event = ui.getDetailsEvent();
        updateCursor(event);
        allLoaded = !event.isExistMoreItems();
        queryInProgress = false;
        fromChatType = event.getFromChatType();
        fromChatId = event.getFromChatId();
        bindDetails(ui, event);

    }

    /**
     * Cancelling the countdown here stops its ticks from running after the page is gone.
     */
    public void unbindView(EnvelopeLikeDetailView ui) {
        super.unregisterBus(ui);
        countdownTimer.cancel();
    }

    /**
     * Always answers true; the real paging gate is the flag check in onReachBottom.
     */
    public boolean canLoadMore() {
        return true;
    }

    void setLoadingMore(boolean loading) {
        loadingMore = loading;
    }

    void setRefreshPending(boolean pending) {
        refreshPending = pending;
    }

    /**
     * The like detail page never holds the user back: like the other detail pages, leaving is
     * always allowed.
     */
    public boolean handleBackPressed() {
        return true;
    }

    /**
     * Uses server time, not the device clock. Example: expire 10000, now 7500 gives 2500. An
     * expiry at or before now gives 0, so the result is never negative.
     */
    private long getRemainingMillis(LuckyMoneyDetailsEvent event) {
        long now = ServerTimeLogic.getInstance().getServerTime();
        if (event.getExpireTime() > now) {
            return event.getExpireTime() - now;
        } else {
            return 0;
        }
    }

    /**
     * Ignored while a like is already pending. The chat type, chat ID and moneyId are stored, so
     * later detail requests and onLikeFinished match this envelope.
     */
    void likeEnvelope(String baiduId, String moneyId, int chatType, long chatId, String displayName) {
        LogUtil.i(TAG, "baiduId: " + baiduId + " moneyId: " + moneyId);
        if (!likeInProgress) {
            this.transactionID = LuckyMoneyLogic.getInstance().tryLikeLuckyMoney(baiduId, moneyId, chatType, chatId, displayName);
            // A pending page query is superseded: its reply no longer matches the transaction.
            queryInProgress = false;
            this.fromChatType = chatType;
            this.fromChatId = chatId;
            this.moneyId = moneyId;
            likeInProgress = true;
            ((EnvelopeLikeDetailView) getView()).showLikeProgress();
        }
    }

    /**
     * Queries 15 items for the given moneyId without changing the field or queryInProgress. The
     * reply goes through onQueryDetailFinished, like other page replies.
     */
    public void loadDetailsFrom(String moneyId) {
        if (!likeInProgress) {
            ((EnvelopeLikeDetailView) getView()).showLoading();
            this.transactionID = LuckyMoneyLogic.getInstance().requestDetailListPage(fromChatType, fromChatId, moneyId, 15);
        }
    }

    /**
     * Sends a finish request for the stored moneyId, and onLikeFinish handles the reply. The new
     * transaction makes any pending page reply stale, so queryInProgress is cleared here to let
     * paging resume.
     */
    void reloadDetails() {
        if (!likeInProgress) {
            ((EnvelopeLikeDetailView) getView()).showLoading();
            this.transactionID = LuckyMoneyLogic.getInstance().finishLuckyMoney(moneyId);
            queryInProgress = false;
        }
    }

    @Subscribe
    public void onLikeEnvelopeResponse(LuckyMoneyLikeEvent likeEvent) {
        LogUtil.i(TAG, "onLikeEnvelopeResponse: " + likeEvent.getResponseCode());
        // A reply from another transaction is only logged and dropped, with no effect on flags or
        // view.
        if (transactionID != likeEvent.getTransactionID()) {
            LogUtil.i(TAG, "this.moneyId: " + moneyId + " likeEvent.moneyId: " + likeEvent.getMoneyId());
            return;
        }

        // For a duplicate like, likeInProgress stays true, so paging and new likes remain blocked
        // until the follow-up detail reply clears it in onQueryDetailFinished.
        if (!likeEvent.isSuccess() && LM_CHANNEL_CODE.parse(likeEvent.getResponseCode()) == LM_CHANNEL_CODE.RESULT_LIKE_DUPLICATED) {
            // 给相同红包点赞，服务器返回的错误，需要再次刷新详情页面
        } else {
            likeInProgress = false;
        }

        LuckyMoneyDetailsEvent event = null;
        EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView)getView();
        // The flag update above still happens when the view is gone; only the view work is
        // skipped.
        if (ui == null) {
            return;
        }

        if (!likeEvent.isSuccess()) {
            LM_CHANNEL_CODE code = LM_CHANNEL_CODE.parse(likeEvent.getResponseCode());
            LogUtil.i(TAG, "onOpenEnvelopeResponse: " + code.getName());

            // The failed reply is filled with sender, chat, header, name, message and moneyId from
            // the view's event, so the fragment opened below gets complete data.
            LuckyMoneyDetailsEvent oldEvent = ui.getDetailsEvent();
            likeEvent.setSenderUid(oldEvent.getUid());
            likeEvent.setChatId(oldEvent.getChatId());
            likeEvent.setChatType(oldEvent.getChatType());
            likeEvent.setHeaderMd5(oldEvent.getHeaderMd5());
            likeEvent.setDisplayName(oldEvent.getDisplayName());
            likeEvent.setMessage(oldEvent.getMessage());
            likeEvent.setMoneyId(oldEvent.getMoneyId());

            switch (code) {
            case RESULT_LIKE_NO_MORE:
            case RESULT_LIKE_EXPIRED:
            case RESULT_LIKE_NOT_EXIST:
                // These outcomes pass the reply as a Parcelable to the like fragment instead of
                // staying on this page.
                ui.changeFragment(LuckyMoneyActivity.ENVELOPE_LIKE_FRAGMENT, likeEvent);
                break;
            case RESULT_LIKE_DUPLICATED:
                // 当你已经为这个红包点赞了，这里需要读取详情
                this.transactionID = LuckyMoneyLogic.getInstance().requestDetailListPage(fromChatType, fromChatId, likeEvent.getMoneyId(), 15);
                break;
            case RESULT_LIKE_NOT_ALLOW:
                ui.showErrorState();
                CommonUtils.showToast(R.string.lucky_money_forbbiden_get);
                break;
            case LOCAL_NETWORK_ERROR:
            case LOCAL_SEND_TIMEOUT:
                ui.showErrorState();
                CommonUtils.showToast(R.string.network_error);
                break;
            case RESULT_LIKE_TRUE_NAME_AUTH_FAIL:
            case RESULT_LIKE_TRUE_NAME_AUTH_ERROR:
            case RESULT_LIKE_TRUE_NAME_AUTH_NOT_EXIST: {
                // For any of the three identity-check failures, the like button is hidden and the
                // like state is reset before the wallet is initialised with the stored context.
                resetLikeState();
                WalletManager.getInstance().initWallet(mContext);
                break;
            }
            default:
                // show error view
                ui.showErrorState();
                CommonUtils.showToast(R.string.lucky_money_system_error);
                break;
            }

        }

        // A successful reply is copied field by field into a new details event. The event is
        // marked as including the current user, and then rendered by showLikeResult.
        if (likeEvent.isSuccess()) {
            event = new LuckyMoneyDetailsEvent();
            event.setChatType(likeEvent.getChatType());
            event.setChatId(likeEvent.getChatId());
            event.setUid(likeEvent.getSenderUid());
            event.setDisplayName(likeEvent.getDisplayName());
            event.setSender(likeEvent.isSender());
            event.setDisplayName(likeEvent.getDisplayName());
            event.setMoneyId(likeEvent.getMoneyId());
            event.setHeaderMd5(likeEvent.getHeaderMd5());
            event.setGetterContainerMe(true);
            event.setSendTotalMoneyNum(likeEvent.getSendTotalMoneyNum());
            event.setSendTotalMoney(likeEvent.getSendTotalMoney());
            event.setOpenedTotalMoneyNum(likeEvent.getOpenedTotalMoneyNum());
            event.setOpenedTotalMoney(likeEvent.getOpenedTotalMoney());
            event.setOverDuration(likeEvent.getOverDuration());
            event.setStatus(likeEvent.getStatus());
            event.setLikeStatus(likeEvent.getLikeStatus());
            event.setDetailItems(likeEvent.getDetailItems());
            event.setMessage(likeEvent.getMessage());
            event.setOpenedMoney(likeEvent.getOpenedTotalMoney());
            event.setExpireTime(likeEvent.getExpireTime());
            event.setDetailItems(likeEvent.getDetailItems());
            event.setRemainNum(likeEvent.getRemainNum());
            event.setLikeActive(likeEvent.isLikeActive());
            event.setCanLikeMore(likeEvent.isCanLikeMore());
            event.setLikeCount(likeEvent.getLikeCount());
            event.setExistMoreItems(likeEvent.isExistMoreItems());
            showLikeResult(event);
        }

    }
	
    /**
     * Has no transaction check, so every relay event updates the loading state while a view is
     * bound: start shows loading, and the end hides it and reports success or failure.
     */
    @Subscribe
    public void onRelayFinished(LuckyMoneyRelayEvent event) {
        final EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
        if (ui != null) {
            if (event.isStartRelay()) {
                ((EnvelopeLikeDetailView) getView()).showLoading();
            } else {
                ((EnvelopeLikeDetailView) getView()).hideLoading();
                if (event.isSuccess()) {
                	ui.showRelaySuccess(event);
                } else {
                	ui.showRelayFailure(event);
                }
            }
        }
    }

    @Subscribe
    public void onQueryDetailFinished(LuckyMoneyDetailsEvent event) {
        // This is cleared only after the view and transaction checks, so a stale or late reply
        // does not let onReachBottom request again. A matching reply also ends a duplicate like.
        final EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
        if (ui == null) {
            return;
        }

        if (this.transactionID != event.getTransactionID()) {
            return;
        }
        // Both flags are cleared only for a matching reply, success or failure, which also ends
        // the duplicate-like wait started in onLikeEnvelopeResponse.
        queryInProgress = false;
        likeInProgress = false;

        ui.hideLoading();
        LM_CHANNEL_CODE code = null;
        if (event.isSuccess()) {
            if (!loadingMore) {
                ui.showDetails(event);
            } else {
                ui.appendDetails(event);
                bindDetails(ui, event);
            }

        } else {
            code = LM_CHANNEL_CODE.parse(event.getResponseCode());
            switch (code) {
            case LOCAL_NETWORK_ERROR:
            case LOCAL_SEND_TIMEOUT:
                ui.showToast(mContext.getString(R.string.network_error));
                break;
            // Gives the same message as the default case.
            case RESULT_CLIENT_AUTH_FAIL:
                ui.showToast(mContext.getString(R.string.lucky_money_system_error));
                break;
            default:
                ui.showToast(mContext.getString(R.string.lucky_money_system_error));
                break;
            }
        }

        // Runs on every matching reply, so the page spinner never stays on after success or
        // failure.
        ui.setPageLoading(false);
        // A failed reply leaves allLoaded and the cursor unchanged, so the next onReachBottom asks
        // for the same page again. Success either marks the end or moves the cursor to this page's
        // last item.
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

    /**
     * 领取成功后，通知领取界面更新
     */
    @Subscribe
    public void onLikeFinished(LuckyMoneyLikeFinishedEvent event) {
        LogUtil.w(TAG, "onLikeFinished:: notify->" + event.getNotify());
        EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
        if (null == ui) {
            LogUtil.w(TAG, "onLikeFinished:: null == ui");
            return;
        }

        // Has no transaction check; the notice is matched by chat ID and moneyId instead, so
        // notices about other envelopes are only logged.
        long chatId = event.getNotify().getChatId();
        String moneyId = event.getNotify().getMoneyId();
        if (fromChatId == chatId && this.moneyId.equals(moneyId)) {
            ui.refreshEnvelopeState(moneyId);
        } else {
            LogUtil.w(TAG, "onLikeFinished:: fromChatId->" + fromChatId + " chatId->" + chatId + " this.moneyId->" + this.moneyId + " moneyId->" + moneyId);
        }
    }

    /**
     * 领完红包的返回
     *
     * @param event
     */
    @Subscribe
    public void onLikeFinish(LuckyMoneyFinishEvent event) {
        EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
        if (ui == null) {
            return;
        }

        if (this.transactionID != event.getTransactionID()) {
            return;
        }

        ui.hideLoading();
        LM_CHANNEL_CODE code;
        if (event.isSuccess()) {
            // Reports the stored moneyId, not an ID taken from the reply.
            ui.showFinishSuccess(moneyId);
        } else {
            code = LM_CHANNEL_CODE.parse(event.getResponseCode());
            switch (code) {
            case RESULT_CLIENT_AUTH_FAIL:
                ui.showToast(mContext.getString(R.string.lucky_money_system_error));
                break;
            case RESULT_LIKE_EXPIRED:
            case RESULT_LIKE_NOT_EXIST:
                ui.showToast(mContext.getString(R.string.lucky_money_action_failed));
                break;
            // All four finish-refused codes, like the expired and missing ones, show the same
            // action-failed toast.
            case RESULT_LIKE_FINISH_CLICKED:
            case RESULT_LIKE_FINISHED:
            case RESULT_LIKE_FINISH_OPEND:
            case RESULT_LIKE_FINISH_NOT_ALLOW:
                ui.showToast(mContext.getString(R.string.lucky_money_action_failed));
                break;
            case LOCAL_NETWORK_ERROR:
            case LOCAL_SEND_TIMEOUT:
                ui.showToast(mContext.getString(R.string.network_error));
                break;
            default:
                ui.showToast(mContext.getString(R.string.lucky_money_system_error));
                break;
            }
        }
    }

    @Override
    public void onReachBottom() {
        // The guard allows at most one page query at a time, none while a like is pending, and
        // stops after the last page. Each page asks for 15 items from the stored cursor.
        if (!queryInProgress && !allLoaded && !likeInProgress) {
            // The flag is set to false, so the reply goes to showDetails, which appends the page's
            // items, and not appendDetails, which only replaces the held event.
            setLoadingMore(false);
            // The cursor pair from updateCursor selects where the next page starts.
            this.transactionID = LuckyMoneyLogic.getInstance().requestDetails(fromChatType, fromChatId, moneyId, lastItemTime, lastItemUid, 15);
            queryInProgress = true;
            EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
            if (null != ui) {
                // The request goes out even with no view; only the spinner needs one.
                ui.setPageLoading(true);
            }
        }

    }

    @Override
    public void onScrollActive() {
    	// Shows the full "likes" display while the list scrolls; onScrollIdle hides it again.
    	EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
        if (null != ui) {
        	ui.showAllLikes();
        }
    }

    @Override
    public void onScrollIdle() {
        EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
        if (null != ui) {
        	ui.hideAllLikes();
        }
    }
	
    /**
     * Calls the presenter makes on the page. getView results are cast to this type throughout.
     */
    public interface EnvelopeLikeDetailView extends BaseView {

        /**
         * 当用户点赞下转设置点赞状态
         */
        void showLikeProgress();

        /**
         * 当收到领取/点赞回响时，需要隐藏点赞进度
         */
        void hideLoading2();

        /**
         * 清空点赞的用户详情
         */
        void clearDetailItems();

        /**
         * 点赞失败界面展示
         */
        void showErrorState();

        /**
         * 隐藏点赞按钮
         */
        void hideLikeButton();

        /**
         * 通过预览页跳转，获取到的，点赞可能还没结束的请求结构
         *
         * @return 请求的结果，点赞可能还没真正结束入库
         */
        LuckyMoneyDetailsEvent getDetailsEvent();

        /**
         * view是否可用
         */
        boolean isViewActive();

        /**
         * 当手动结束或者红包过期时，表示没有赶上点赞了
         */
        void showCompletedState();

        /**
         * 快速重置页面的头，删除倒计时和”恭喜提示“
         */
        void resetHeader();

        /**
         * 展示所有的”恭喜你成为瓜分先锋“状态
         */
        void showAllLikes();

        /**
         * 隐藏所有”恭喜你成为瓜分先锋"状态
         */
        void hideAllLikes();

        /**
         * 成功转赠红包后的UI刷新
         *
         * @param event 请求结果事件
         */
        void showRelaySuccess(LuckyMoneyRelayEvent event);

        /**
         * 如果是红包的发送者，需要显示红包的点赞信息，问候语等摘要信息
         *
         * @param event 显示需要的红包数据
         */
        void showSenderSummary(LuckyMoneyDetailsEvent event, String desc, boolean shotStatus);

        /**
         * 转赠红包失败，定位失败的原因
         *
         * @param event
         */
        void showRelayFailure(LuckyMoneyRelayEvent event);

        /**
         * 加载领取红包
         * 加载幸运点赞红包后提示
         * @param event 显示需要的红包数据
         */
        void showGetterSummary(LuckyMoneyDetailsEvent event, String desc);

        /**
         * 设置加载中的状态
         *
         * @param loading 当前状态
         */
        void setPageLoading(boolean loading);

        /**
         * 更新页面
         * 
         * @param pageIndex
         * @param obj
         */
        void changeFragment(int pageIndex, Parcelable obj);

        /**
         * 刷新点赞者界面
         *
         * @param event
         */
        void showDetails(LuckyMoneyDetailsEvent event);

        /**
         * 显示已领取的人
         *
         * @param event 依然使用总体的event
         */
        void appendDetails(LuckyMoneyDetailsEvent event);

        /**
         * 显示或更新倒计时
         *
         * @param expireRemain 剩下的毫秒数
         */
        void showCountdown(long expireRemain);

        /**
         * 更新红包的数量信息，并不会大范围的刷新
         *
         * @param moneyId
         */
        void refreshEnvelopeState(String moneyId);
        
        /**
         * 手动点击结束红包回调
         * @param mId
         */
        void showFinishSuccess(String mId);

    }

    /**
     * Each one-second tick only checks that the view still exists and is active, and cancels
     * itself otherwise. bindDetails and showLikeResult start it; unbindView cancels it.
     */
    PeriodicHandler countdownTimer = new PeriodicHandler(new Runnable() {
        @Override
        public void run() {

        	EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
            if (ui == null || !ui.isViewActive()) {
                countdownTimer.cancel();
            }

        }
    });

    /**
     * The header is reset first, so output from a previous binding does not remain. Status 3 is
     * passed as the sender's finished flag.
     */
    private void bindDetails(EnvelopeLikeDetailView view, LuckyMoneyDetailsEvent event) {

        view.resetHeader();

        if (event.isSender()) {
            boolean finished = false;
            finished = (event.getStatus() == 3);
            String summaryMsg = buildStatusText(event);
            view.showSenderSummary(event, summaryMsg, finished);

        } else {
            String summaryMsg = buildStatusText(event);
            view.showGetterSummary(event, summaryMsg);
        }

        // The completed state appears when any one of three conditions holds. Example: status 2,
        // likeCount 1, remainNum 0 shows it because remainNum is below 1.
        if (event.getStatus() == 3 || event.getLikeCount() > 1 || event.getRemainNum() < 1) {
            view.showCompletedState();
        }

        long expireRemain = getRemainingMillis(event);
        // A countdown needs status 2 and more than one second left; with 800 ms remaining neither
        // the countdown nor the timer starts.
        if (expireRemain > 1000L && event.getStatus() == 2) {
            view.showCountdown(expireRemain);
            countdownTimer.start(1000L);
        }
    }

    /**
     * Picks a format string by role, status and likeStatus. Combinations not handled, such as a
     * getter with status 4, return the empty string.
     */
    private String buildStatusText(LuckyMoneyDetailsEvent event) {
        String statusText = "";
        if (event.isSender()) {
            if (event.getStatus() == 2) {
                statusText = String.format(mContext.getString(R.string.like_sender_ongoing_desc),
                        event.getOpenedTotalMoneyNum(),
                        event.getSendTotalMoneyNum(),
                        event.getSendTotalMoney());
            } else if (event.getStatus() == 3) {
                // likeStatus 5 uses the manual-finish text, whose first number is sent minus
                // remaining; for example, 10 sent with 3 remaining gives 7.
                if (event.getLikeStatus() == 5) {
                    //非正常结束
                    statusText = String.format(mContext.getString(R.string.like_sender_manually_finished_desc),
                            event.getSendTotalMoneyNum() - event.getRemainNum(),
                            event.getSendTotalMoneyNum(),
                            event.getOpenedTotalMoney(),
                            event.getSendTotalMoney(),
                            DateUtils.formatDurationText(event.getOverDuration()));
                } else {
                    //正常结束
                    statusText = String.format(mContext.getString(R.string.like_sender_over_desc),
                            event.getSendTotalMoneyNum(),
                            event.getSendTotalMoney(),
                            DateUtils.formatDurationText(event.getOverDuration()));
                }
            } else if (event.getStatus() == 4) {
                statusText = String.format(mContext.getString(R.string.like_sender_expired_desc),
                        event.getOpenedTotalMoneyNum(),
                        event.getSendTotalMoneyNum(),
                        event.getSendTotalMoney());
            }
        } else {
            if (event.getStatus() == 2) {
                statusText = String.format(mContext.getString(R.string.like_getter_ongoing_desc),
                        event.getOpenedTotalMoneyNum(),
                        event.getSendTotalMoneyNum());
            } else if (event.getStatus() == 3) {
                if (event.getLikeStatus() == 5) {
                    //非正常结束
                    statusText = String.format(mContext.getString(R.string.like_getter_manually_finished_desc),
                            event.getSendTotalMoneyNum() - event.getRemainNum(),
                            event.getSendTotalMoneyNum(),
                            DateUtils.formatDurationText(event.getOverDuration()));
                } else {
                    //正常结束
                    statusText = String.format(mContext.getString(R.string.like_getter_over_desc),
                            event.getSendTotalMoneyNum(),
                            DateUtils.formatDurationText(event.getOverDuration()));
                }
            }
        }
        return statusText;
    }

    /**
     * The flag is cleared only when a view is bound; without one, likeInProgress stays set.
     */
    private void resetLikeState() {
        EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
        if (ui != null) {
            ui.hideLoading2();
            ui.hideLikeButton();
            likeInProgress = false;
        }
    }

    /**
     * Shares the summary and countdown steps with bindDetails but first clears the listed items.
     * It does not run the count-based completed-state check; only refreshPending can force that
     * state. likeInProgress is cleared only when a view exists.
     */
    private void showLikeResult(LuckyMoneyDetailsEvent event) {
        EnvelopeLikeDetailView ui = (EnvelopeLikeDetailView) getView();
        if (ui != null) {
            ui.hideLoading2();

            ui.clearDetailItems();

            if (refreshPending) {
                ui.showCompletedState();
                ui.resetHeader();
                setRefreshPending(false);
            }

            if (event.isSender()) {
                boolean finished = false;
                finished = (event.getStatus() == 3);
                String summaryMsg = buildStatusText(event);
                ui.showSenderSummary(event, summaryMsg, finished);

            } else {
                String summaryMsg = buildStatusText(event);
                ui.showGetterSummary(event, summaryMsg);
            }

            long expireRemain = getRemainingMillis(event);
            if (expireRemain > 1000L && event.getStatus() == 2) {
                ui.showCountdown(expireRemain);
                countdownTimer.start(1000L);
            }

            likeInProgress = false;
        }
    }

    /**
     * moneyId is always taken from the event. An empty page sets the cursor to the current server
     * time with uid 0; otherwise the last item's getAmount and getUid become the cursor.
     */
    private void updateCursor(LuckyMoneyDetailsEvent event) {
        LuckyMoneyDetailsItem[] items = event.getDetailItems();
        if (items.length > 0) {
            LuckyMoneyDetailsItem lastItem = items[items.length - 1];
            moneyId = event.getMoneyId();
            lastItemTime = lastItem.getAmount();
            lastItemUid = lastItem.getUid();
        } else {
            moneyId = event.getMoneyId();
            lastItemTime = ServerTimeLogic.getInstance().getServerTime();
            lastItemUid = 0;
        }
    }

    @Override
    public void bindView(BaseView view) {
        // Casts to the page's view type, so any other BaseView throws ClassCastException.
        bindView((EnvelopeLikeDetailView) view);
    }

    @Override
    public void unregisterBus(BaseView view) {
        // Routes through unbindView, so every bus unregistration also cancels the countdown.
        unbindView((EnvelopeLikeDetailView) view);
    }
    
    @Override
    public void attachActivity(Activity context) {
        super.attachActivity(context);
    }

}
