/*
 * Drives the like envelope view. On bind, it reads the try-open or like event from the view, turns
 * its response code into an LM_CHANNEL_CODE, keeps the chat type and id, and picks the status text
 * and detail-link state for that outcome. queryLuckyMoneyDetail shows loading and asks
 * LuckyMoneyLogic for the first detail page. The answer reaches onQueryLuckyMoneyDetailResponse on
 * the otto bus, which hides loading and then shows the detail or a toast. init must supply a
 * Context before binding, because status texts and toasts are read through it.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLikeEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.utils.LogUtil;
import com.squareup.otto.Subscribe;

public class LuckyMoneyLikePresenter extends BasePresenter {

    /**
     * Contract the envelope fragment implements; the presenter reads the events from it and pushes
     * texts and states back.
     */
    public interface LuckyMoneyLikeView extends BaseView {
        public LuckyMoneyTryOpenEvent getTryOpenEvent();
        public LuckyMoneyLikeEvent getLikeEvent();

        public void showSenderInfo(long uid, String headerMd5, String displayName, String message, String desc);

        public void showDetail(LuckyMoneyDetailsEvent event);
        public void setDetailVisible(boolean visible);
    }

    /**
     * Set only by init and null before it, so the getString calls would fail on a presenter that
     * was never initialised.
     */
    private Context mContext;

    /**
     * Captured in updateEnvelope from whichever event is present and reused by
     * queryLuckyMoneyDetail. Both stay 0 when the view carries no event.
     */
    private int fromChatType;
    private long fromChatId;

    @Override
    public void bindView(BaseView view) {
        // Binding does more than bind. updateEnvelope runs the base bind and then fills the view
        // from its event; the base lets go of the bus when the view goes.
        updateEnvelope((LuckyMoneyLikeView)view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * tryOpenEvent takes precedence over likeEvent. With neither, the code stays RESULT_SUCCESS,
     * no branch below matches, and the view is left unfilled.
     */
    public void updateEnvelope(LuckyMoneyLikeView view) {
        super.bindView(view);

        LuckyMoneyTryOpenEvent tryOpenEvent = view.getTryOpenEvent();
        LuckyMoneyLikeEvent likeEvent = view.getLikeEvent();

        LM_CHANNEL_CODE channelCode = LM_CHANNEL_CODE.RESULT_SUCCESS;

        boolean isSender = false;

        if (tryOpenEvent != null) {
            channelCode = LM_CHANNEL_CODE.parse(tryOpenEvent.getResponseCode());
            fromChatType = tryOpenEvent.getFromChatType();
            fromChatId = tryOpenEvent.getFromChatId();
            isSender = tryOpenEvent.isSender();
        } else if (likeEvent != null) {
            channelCode = LM_CHANNEL_CODE.parse(likeEvent.getResponseCode());
            fromChatType = likeEvent.getFromChatType();
            fromChatId = likeEvent.getFromChatId();
            isSender = likeEvent.isSender();
        }

        LogUtil.i("EnvelopePresenter", "channelCode: " + channelCode);

        // Try-open codes fill sender info only when a tryOpenEvent is present, and like codes only
        // when a likeEvent is present. setDetailVisible is called in every matched branch either
        // way.
        if (channelCode == LM_CHANNEL_CODE.RESULT_TRY_OPEN_NO_MORE) {
            if (tryOpenEvent != null) {
                view.showSenderInfo(tryOpenEvent.getSenderUid(),
                        tryOpenEvent.getHeaderMd5(), tryOpenEvent.getDisplayName(),
                        tryOpenEvent.getMessage(),
                        mContext.getString(R.string.like_lucky_money_finish));
            }
            view.setDetailVisible(false);
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_TRY_OPEN_EXPIRED) {
            if (tryOpenEvent != null) {
                view.showSenderInfo(tryOpenEvent.getSenderUid(),
                        tryOpenEvent.getHeaderMd5(), tryOpenEvent.getDisplayName(),
                        tryOpenEvent.getMessage(),
                        mContext.getString(R.string.lucky_money_envelope_expired));
            }
            // Passes the negation of isSender. For example, an expired envelope opened by its
            // sender passes false, and for anyone else it passes true.
            view.setDetailVisible((isSender ? false : true));
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_TRY_OPEN_NOT_EXIST) {
            if (tryOpenEvent != null) {
                view.showSenderInfo(tryOpenEvent.getSenderUid(),
                        tryOpenEvent.getHeaderMd5(), tryOpenEvent.getDisplayName(),
                        tryOpenEvent.getMessage(),
                        mContext.getString(R.string.lucky_money_envelope_expired));
            }
            view.setDetailVisible(true);
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_LIKE_NO_MORE) {
            if (likeEvent != null) {
                int likeStatus = likeEvent.getLikeStatus();
                // Like status 4 or 5 selects the explode-finished text; every other status uses
                // the plain finished text.
                if (likeStatus == 4 || likeStatus == 5) {
                    view.showSenderInfo(likeEvent.getSenderUid(),
                            likeEvent.getHeaderMd5(), likeEvent.getDisplayName(),
                            likeEvent.getMessage(),
                            mContext.getString(R.string.like_lucky_money_explode_finish));
                } else {
                    view.showSenderInfo(likeEvent.getSenderUid(),
                            likeEvent.getHeaderMd5(), likeEvent.getDisplayName(),
                            likeEvent.getMessage(),
                            mContext.getString(R.string.like_lucky_money_finish));
                }
            }
            view.setDetailVisible(false);
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_LIKE_EXPIRED) {
            if (likeEvent != null) {
                view.showSenderInfo(likeEvent.getSenderUid(),
                        likeEvent.getHeaderMd5(), likeEvent.getDisplayName(),
                        likeEvent.getMessage(),
                        mContext.getString(R.string.lucky_money_envelope_expired));
            }
            view.setDetailVisible((isSender ? false : true));
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_LIKE_NOT_EXIST) {
            if (likeEvent != null) {
                view.showSenderInfo(likeEvent.getSenderUid(),
                        likeEvent.getHeaderMd5(), likeEvent.getDisplayName(),
                        likeEvent.getMessage(),
                        mContext.getString(R.string.lucky_money_envelope_expired));
            }
            view.setDetailVisible(true);
        }
    }

    /**
     * Overload for a statically typed LuckyMoneyLikeView. Java picks it over the BaseView
     * override, so it runs only the base bind and skips updateEnvelope.
     */
    public void bindView(LuckyMoneyLikeView view) {
        super.bindView(view);
    }

    /**
     * Needs a bound view. Asks for a page of 15 entries using the chat type and id stored by
     * updateEnvelope, so updateEnvelope must run first.
     */
    public void queryLuckyMoneyDetail(String moneyId) {
        LuckyMoneyLikeView view = (LuckyMoneyLikeView)getView();
        view.showLoading();
        LuckyMoneyLogic.getInstance().requestDetailListPage(fromChatType, fromChatId, moneyId, 15);
    }

    /**
     * otto calls this for every LuckyMoneyDetailsEvent posted while the presenter is registered,
     * not only for answers to its own request.
     */
    @Subscribe
    public void onQueryLuckyMoneyDetailResponse(LuckyMoneyDetailsEvent event) {
        LuckyMoneyLikeView view = (LuckyMoneyLikeView)getView();
        // The view may already be gone when the answer arrives; the event is then dropped.
        if (view == null) {
            return;
        }

        view.hideLoading();

        if (event.isSuccess()) {
            view.showDetail(event);
        } else {
            LM_CHANNEL_CODE channelCode = LM_CHANNEL_CODE.parse(event.getResponseCode());
            LogUtil.i("EnvelopePresenter", "onQueryLuckyMoneyDetailResponse: "
                    + channelCode.getName());
            // Not-exist and not-allowed fail silently, network and timeout errors show the network
            // toast, and any other code shows the system error toast.
            switch (channelCode) {
                case RESULT_QUERY_DETAIL_NOT_EXIST:
                case RESULT_QUERY_DETAIL_NOT_ALLOW:
                    break;
                case LOCAL_NETWORK_ERROR:
                case LOCAL_SEND_TIMEOUT:
                    view.showToast(mContext.getString(R.string.network_error));
                    break;
                default:
                    view.showToast(mContext.getString(R.string.lucky_money_system_error));
                    break;
            }
        }
    }
}
