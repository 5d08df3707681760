/*
 * Drives the open envelope view for a regular lucky money. On bind, it reads the try-open or open
 * event from the view, turns its response code into an LM_CHANNEL_CODE, shows the sender with a
 * status text in the message slot and sets the detail-link state. openLuckyMoney shows loading and
 * asks LuckyMoneyLogic for the detail list by key. The answer reaches
 * onQueryLuckyMoneyDetailResponse on the otto bus and is handled the same way as in the like
 * presenter. Unlike that presenter, no chat type or id is kept, and init must still supply the
 * Context before binding.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyOpenEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.utils.LogUtil;
import com.squareup.otto.Subscribe;

public class LuckyMoneyOpenPresenter extends BasePresenter {

    /**
     * showSenderInfo has no separate description here; the status text is passed as the message.
     */
    public interface LuckyMoneyOpenView extends BaseView {
        public LuckyMoneyTryOpenEvent getTryOpenEvent();
        public LuckyMoneyOpenEvent getOpenEvent();

        public void showSenderInfo(long uid, String headerMd5, String displayName, String message);
        public void showDetail(LuckyMoneyDetailsEvent event);
        public void setDetailVisible(boolean visible);
    }

    /**
     * Set only by init and null before it; every status text and toast is read through it.
     */
    private Context mContext;

    @Override
    public void bindView(BaseView view) {
        // As in the like presenter, binding runs the base bind and then fills the view from its
        // event; the base lets go of the bus when the view goes.
        updateOpenEnvelope((LuckyMoneyOpenView)view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * tryOpenEvent takes precedence over openEvent. With neither, the code stays RESULT_SUCCESS
     * and no branch below changes the view.
     */
    public void updateOpenEnvelope(LuckyMoneyOpenView view) {
        super.bindView(view);

        LuckyMoneyTryOpenEvent tryOpenEvent = view.getTryOpenEvent();
        LuckyMoneyOpenEvent openEvent = view.getOpenEvent();

        LM_CHANNEL_CODE channelCode = LM_CHANNEL_CODE.RESULT_SUCCESS;
        if (tryOpenEvent != null) {
            channelCode = LM_CHANNEL_CODE.parse(tryOpenEvent.getResponseCode());
        } else if (openEvent != null) {
            channelCode = LM_CHANNEL_CODE.parse(openEvent.getResponseCode());
        }

        LogUtil.i("EnvelopePresenter", "channelCode: " + channelCode);

        // Both no-more codes pass false to setDetailVisible, and every expired and not-exist code
        // passes true whatever the viewer's role.
        if (channelCode == LM_CHANNEL_CODE.RESULT_TRY_OPEN_NO_MORE) {
            if (tryOpenEvent != null) {
                view.showSenderInfo(tryOpenEvent.getSenderUid(),
                        tryOpenEvent.getHeaderMd5(), tryOpenEvent.getDisplayName(),
                        mContext.getString(R.string.lucky_money_envelope_no_more));
            }

            view.setDetailVisible(false);
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_TRY_OPEN_EXPIRED) {
            if (tryOpenEvent != null) {
                view.showSenderInfo(tryOpenEvent.getSenderUid(),
                        tryOpenEvent.getHeaderMd5(), tryOpenEvent.getDisplayName(),
                        mContext.getString(R.string.lucky_money_envelope_expired));
            }

            view.setDetailVisible(true);
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_TRY_OPEN_NOT_EXIST) {
            if (tryOpenEvent != null) {
                view.showSenderInfo(tryOpenEvent.getSenderUid(),
                        tryOpenEvent.getHeaderMd5(), tryOpenEvent.getDisplayName(),
                        mContext.getString(R.string.lucky_money_envelope_expired));
            }

            view.setDetailVisible(true);
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_OPEN_NO_MORE) {
            if (openEvent != null) {
                view.showSenderInfo(openEvent.getSenderUid(),
                        openEvent.getHeaderMd5(), openEvent.getDisplayName(),
                        mContext.getString(R.string.lucky_money_envelope_no_more));
            }

            view.setDetailVisible(false);
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_OPEN_EXPIRED) {
            if (openEvent != null) {
                view.showSenderInfo(openEvent.getSenderUid(),
                        openEvent.getHeaderMd5(), openEvent.getDisplayName(),
                        mContext.getString(R.string.lucky_money_envelope_expired));
            }

            view.setDetailVisible(true);
        } else if (channelCode == LM_CHANNEL_CODE.RESULT_OPEN_NOT_EXIST) {
            if (openEvent != null) {
                view.showSenderInfo(openEvent.getSenderUid(),
                        openEvent.getHeaderMd5(), openEvent.getDisplayName(),
                        mContext.getString(R.string.lucky_money_envelope_expired));
            }
            view.setDetailVisible(true);
        }
    }

    /**
     * Overload for a statically typed LuckyMoneyOpenView. It runs only the base bind, so
     * updateOpenEnvelope is skipped.
     */
    public void bindView(LuckyMoneyOpenView view) {
        super.bindView(view);
    }

    /**
     * Needs a bound view. Nothing comes back from this call; the detail list arrives later as a
     * LuckyMoneyDetailsEvent on the bus.
     */
    public void openLuckyMoney(String moneyId) {
        LuckyMoneyOpenView view = (LuckyMoneyOpenView)getView();
        view.showLoading();
        LuckyMoneyLogic.getInstance().requestDetailListByKey(moneyId);
    }

    /**
     * otto calls this for every LuckyMoneyDetailsEvent posted while the presenter is registered. A
     * missing view drops the event.
     */
    @Subscribe
    public void onQueryLuckyMoneyDetailResponse(LuckyMoneyDetailsEvent event) {
        LuckyMoneyOpenView view = (LuckyMoneyOpenView)getView();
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
