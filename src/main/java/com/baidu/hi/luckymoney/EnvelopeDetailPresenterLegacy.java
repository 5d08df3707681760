/*
 * Maps the view's lucky-money event onto one of four display states, keyed by whether the chat is
 * one-to-one (DOUBLE) or a group and whether the user sent the envelope. Status codes 2, 3 and 4
 * select which string resource formats the description. That text is built with the context from
 * init, so init has to run before the view is bound through the BaseView overload, which renders
 * right away. Scroll state from the list is forwarded to the view to pause and resume avatar
 * loading.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.channel.model.LM_CHAT_TYPE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;

public class EnvelopeDetailPresenterLegacy extends BasePresenter implements ScrollBottomListener.ScrollCallback {
    /**
     * Stays null until init runs; the sender and group getter branches of renderDetail call
     * getString on it.
     */
    private Context mContext;

    @Override
    public void bindView(BaseView view) {
        // Binding goes through renderDetail. That binds in the base first, then fills the view
        // from its event; the base lets go of the bus when the view goes.
        renderDetail((EnvelopeDetailViewLegacy) view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    public void init(Context context) {
        this.mContext = context;

    }

    /**
     * The base binding happens before getEvent, and a missing event fails on the getChatType call.
     */
    public void renderDetail(EnvelopeDetailViewLegacy envelopeDetailView) {
        super.bindView(envelopeDetailView);
        LuckyMoneyDetailsEvent Details = envelopeDetailView.getEvent();
        // Only DOUBLE counts as one-to-one; every other parsed type takes the group path.
        LM_CHAT_TYPE chatType = LM_CHAT_TYPE.parse(Details.getChatType());
        LogUtil.i("EnvelopeDetailPresenter", "chatType: " + chatType.getCode());
        if (chatType == LM_CHAT_TYPE.DOUBLE) {
            //P2P
            if (Details.isSender()) {
                //发送者视角
                String description = "";
                // An unmatched status leaves the description as the empty string, which is still
                // handed to the view.
                if (Details.getStatus() == 2) {
                    description = String.format(mContext.getString(R.string.onegetter_sender_ongoing_desc),
                            Details.getSendTotalMoney());
                } else if (Details.getStatus() == 3) {
                    description = String.format(mContext.getString(R.string.onegetter_sender_over_desc),
                            Details.getSendTotalMoney());
                } else if (Details.getStatus() == 4) {
                    description = String.format(mContext.getString(R.string.onegetter_sender_expired_desc),
                            Details.getSendTotalMoney());
                }
                envelopeDetailView.showSingleSenderState(Details, description);
            } else {
                //领取者视角
                envelopeDetailView.showSingleGetterState(Details);
            }
        } else {
            //群聊
            if (Details.isSender()) {
                //发送者视角
                String description = "";
                // Set to true only in the status 3 branch, letting the view leave the hint's
                // visibility alone.
                boolean shouldFooterVisibilityPredict = false;
                if (Details.getStatus() == 2) {
                    description = String.format(mContext.getString(R.string.multigetter_sender_ongoing_desc),
                            Details.getOpenedTotalMoneyNum(), Details.getSendTotalMoneyNum(),
                            Details.getOpenedTotalMoney(), Details.getSendTotalMoney());
                    shouldFooterVisibilityPredict = false;
                } else if (Details.getStatus() == 3) {
                    description = String.format(mContext.getString(R.string.multigetter_sender_over_desc),
                            Details.getSendTotalMoneyNum(), Details.getSendTotalMoney(),
                            DateUtils.formatDurationText(Details.getOverDuration()));
                    shouldFooterVisibilityPredict = true;
                } else if (Details.getStatus() == 4) {
                    description = String.format(mContext.getString(R.string.multigetter_sender_expired_desc),
                            Details.getOpenedTotalMoneyNum(), Details.getSendTotalMoneyNum(),
                            Details.getOpenedTotalMoney(), Details.getSendTotalMoney());
                    shouldFooterVisibilityPredict = false;
                }
                envelopeDetailView.showMultiSenderState(Details, description, shouldFooterVisibilityPredict);
            } else {
                //领取者视角
                String content = "";
                // Statuses 2 and 3 format text; anything else sends an empty string.
                if (Details.getStatus() == 2) {
                    content = String.format(mContext.getString(R.string.multigetter_getter_ongoing_desc),
                            Details.getOpenedTotalMoneyNum(), Details.getSendTotalMoneyNum());
                } else if (Details.getStatus() == 3) {
                    content = String.format(mContext.getString(R.string.multigetter_getter_over_desc),
                            Details.getSendTotalMoneyNum(),
                            DateUtils.formatDurationText(Details.getOverDuration()));
                }
                envelopeDetailView.showMultiGetterState(Details, content);
            }
        }
    }

    /**
     * An argument statically typed as EnvelopeDetailViewLegacy resolves to this overload, which
     * binds in the base without rendering; only the BaseView overload renders.
     */
    public void bindView(EnvelopeDetailViewLegacy view) {
        super.bindView(view);
    }

    @Override
    public void onReachBottom() {

    }

    @Override
    public void onScrollActive() {
        // getView may return null once the view has gone, so the call is guarded.
        EnvelopeDetailViewLegacy envelopeDetailView = (EnvelopeDetailViewLegacy) getView();
        if (envelopeDetailView != null) {
            envelopeDetailView.resetAdapter();
        }
    }

    @Override
    public void onScrollIdle() {
        // The idle callback re-enables avatars via refreshAdapter, which also redraws the rows.
        EnvelopeDetailViewLegacy envelopeDetailView = (EnvelopeDetailViewLegacy) getView();
        if (envelopeDetailView != null) {
            envelopeDetailView.refreshAdapter();
        }
    }

    /**
     * What an implementing view must provide: the event, avatar loading toggles, and the four
     * state renders.
     */
    public interface EnvelopeDetailViewLegacy extends BaseView {
        void resetAdapter();

        void refreshAdapter();

        LuckyMoneyDetailsEvent getEvent();

        void showSingleSenderState(LuckyMoneyDetailsEvent event, String txtDesc);

        void showMultiSenderState(LuckyMoneyDetailsEvent event, String content, boolean shouldFooterVisibilityPredict);

        void showSingleGetterState(LuckyMoneyDetailsEvent event);

        void showMultiGetterState(LuckyMoneyDetailsEvent event, String content);
    }
}
