/*
 * Handles opening a lucky money envelope and the detail lookup that can follow it. openEnvelope
 * sends an open request and records its transaction id. The reply arrives as an Otto bus event and
 * is acted on only if its id matches; it then shows the result, switches fragment, shows an error,
 * or starts real-name verification. isRequesting and opened are shared across these steps. A
 * duplicate open keeps isRequesting set and asks for the envelope details, and the detail reply
 * then turns those details into an open result. The presenter also pauses and resumes image
 * loading as the list scrolls.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyOpenEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.wallet.WalletManager;
import com.squareup.otto.Subscribe;

public class OpenEnvelopePresenter extends BasePresenter implements ScrollBottomListener.ScrollCallback {

    /**
     * Screen contract for opening an envelope; getTryOpenEvent supplies the pending attempt's
     * sender and chat data, which is used to fill in failed replies.
     */
    public interface OpenEnvelopeView extends BaseView {
        void onOpenStarted();

        void resetPanel();

        void showResultPanel();

        void clearWaitingState();

        void showAuthRequired();

        void pauseImageLoading();

        void resumeImageLoading();

        LuckyMoneyTryOpenEvent getTryOpenEvent();

        void showOpenResult(LuckyMoneyOpenEvent luckyMoneyOpenEvent);

        void changeFragment(int type, Parcelable data);

        void showErrorDialog(String message);
    }

    private static final String TAG = "OpenEnvelopePresenter";
    private String moneyId = "";    //用户点击"开"抢的红包id
    private boolean isRequesting = false; //是否正在请求红包接口
    /**
     * Used for string lookups and for the wallet and verification calls; it is set by init, which
     * must run before an error or auth reply is handled.
     */
    Context mContext;

    private boolean opened = false; //是否已完成开红包

    /**
     * Id returned by the last open request; replies with any other id are ignored, so a stale
     * reply cannot change the current screen.
     */
    private int transactionID;

    boolean isCertificationShowing = false; //是否正在显示实名弹窗

    @Override
    public void unregisterBus(BaseView view) {
        detachView((OpenEnvelopeView) view);
    }

    @Override
    public void bindView(BaseView view) {
        // Routed through attachView, which calls super.bindView to register on the bus without
        // recursing back here.
        attachView((OpenEnvelopeView) view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    public void init(Context context) {
        mContext = context;
    }

    public boolean isAvailable() {
        return true;
    }

    public void attachView(OpenEnvelopeView view) {
        super.bindView(view);
        Log.i(TAG, "OpenEnvelopePresenter onResume");
    }

    public void detachView(OpenEnvelopeView view) {
        // Unregisters from the bus; the stored view reference stays set.
        super.unregisterBus(view);
    }

    //开红包
    public void openEnvelope(String msgId, String moneyId) {
        LogUtil.i(TAG, "baiduId: " + msgId + " moneyId: " + moneyId);

        // Only one open request may be in flight; further taps are dropped until a reply or the
        // auth flow clears isRequesting.
        if (!isRequesting) {
            transactionID = LuckyMoneyLogic.getInstance().openLuckyMoney(msgId, moneyId);
            this.moneyId = moneyId;

            isRequesting = true;
            // Reset so that isOpened reports false until this attempt shows a result or requires
            // verification.
            opened = false;
            OpenEnvelopeView view = (OpenEnvelopeView) getView();
            view.onOpenStarted();
        }
    }

    public boolean isOpened() {
        return opened;
    }

    //开红包的回包
    @Subscribe
    public void onOpenEnvelopeResponse(LuckyMoneyOpenEvent response) {
        LogUtil.i(TAG, "onOpenEnvelopeResponse: " + response.getResponseCode());
        // Replies from another open attempt are logged and ignored before any state is touched.
        if (transactionID != response.getTransactionID()) {
            LogUtil.i(TAG, "this.moneyId: " + moneyId + " event.moneyId: " + response.getMoneyId());
            return;
        }

        // In the duplicate case the request stays in flight until the detail reply completes it
        // through showOpenSuccess.
        if (response.isSuccess() ||
                LM_CHANNEL_CODE.parse(response.getResponseCode()) != LM_CHANNEL_CODE.RESULT_OPEN_DUPLICATED) {
            //重复开红包时保持请求状态，其他情况结束请求
            isRequesting = false;
        }
        OpenEnvelopeView view = (OpenEnvelopeView) getView();
        if (view != null) {
            if (!response.isSuccess()) {
                LM_CHANNEL_CODE errorCode = LM_CHANNEL_CODE.parse(response.getResponseCode());
                LogUtil.i(TAG, "onOpenEnvelopeResponse: " + errorCode.getName());
                // Failed replies are filled in from the view's pending try-open event so the
                // envelope fragment can still show the sender, chat, greeting and money id.
                LuckyMoneyTryOpenEvent startEvent = view.getTryOpenEvent();
                response.setSenderUid(startEvent.getSenderUid());
                response.setChatType(startEvent.getFromChatType());
                response.setChatId(startEvent.getFromChatId());
                response.setHeaderMd5(startEvent.getHeaderMd5());
                response.setDisplayName(startEvent.getDisplayName());
                response.setMoneyId(startEvent.getMoneyId());
                response.setWord(startEvent.getMessage());

                switch (errorCode) {
                    case RESULT_OPEN_NO_MORE:       //红包已被抢完
                    case RESULT_OPEN_EXPIRED:       //红包已过期
                    case RESULT_OPEN_NOT_EXIST:        //红包不存在
                        // Envelopes that are used up, expired or missing switch to the envelope
                        // fragment with the filled-in reply instead of showing a toast.
                        view.changeFragment(LuckyMoneyActivity.ENVELOPE_FRAGMENT, response);
                        break;

                    case RESULT_OPEN_NOT_ALLOW:     //不允许领取
                        view.clearWaitingState();
                        CommonUtils.showToast(R.string.lucky_money_forbbiden_get);
                        break;
                    case RESULE_OPEN_ACCOUNT_FROZEN:    //帐号封禁
                        view.clearWaitingState();
                        view.showErrorDialog(mContext.getString(R.string.lucky_money_account_frozen));
                        break;
                    case RESULT_OPEN_RC_REFUSED:
                        //显示服务端返回的错误信息
                        view.clearWaitingState();
                        view.showErrorDialog(response.getErrorMsg());
                        break;
                    case RESULT_OPEN_DUPLICATED:    //重复开红包
                        //重复开红包时重新查询详情
                        LuckyMoneyLogic.getInstance().requestDetailListByKey(response.getMoneyId());
                        break;
                    case LOCAL_SEND_TIMEOUT:
                    case LOCAL_NETWORK_ERROR:
                        view.clearWaitingState();
                        CommonUtils.showToast(R.string.network_error);
                        break;
                    case RESULT_OPEN_TRUE_NAME_AUTH_FAIL:   //实名认证失败
                    case RESULT_OPEN_TRUE_NAME_AUTH_ERROR:  //实名认证错误
                    case RESULT_OPEN_TRUE_NAME_AUTH_NOT_EXIST:  //实名认证不存在
                        // Ends the request and marks the attempt opened, initialises the wallet,
                        // then asks for real-name verification using getSpNo and getServiceType
                        // from the reply.
                        handleAuthRequired();
                        WalletManager.getInstance().initWallet(mContext);
                        showCertificationDialog(response.getSpNo(), response.getServiceType());
                        break;
                    default:
                        view.clearWaitingState();
                        CommonUtils.showToast(R.string.lucky_money_system_error);
                        break;
                }
            }
            if (response.isSuccess()) {
                showOpenSuccess(response);
            }
        }
    }

    /**
     * Resets the panel to the verification prompt, ends the request and counts the attempt as
     * opened; does nothing if no view is bound.
     */
    private void handleAuthRequired() {
        OpenEnvelopeView view;
        view = (OpenEnvelopeView) getView();
        if (view != null) {
            view.resetPanel();
            view.showAuthRequired();
            opened = true;
            isRequesting = false;
        }
    }

    /**
     * Shared by a direct open success and by a duplicate open resolved through details: it shows
     * the result panel, then clears isRequesting and sets opened.
     */
    private void showOpenSuccess(LuckyMoneyOpenEvent response) {
        OpenEnvelopeView view;
        view = (OpenEnvelopeView) getView();
        if (view != null) {
            view.showOpenResult(response);
            view.resetPanel();
            view.showResultPanel();
            opened = true;
            isRequesting = false;
        }
    }

    public void retryQueryDetail(int selectedPosition, long openedTotalTime, boolean isSender, String moneyId) {
        // Skipped while an open is pending, because a detail reply at that point would be taken as
        // the result of that open.
        if (!isRequesting) {
            OpenEnvelopeView view = (OpenEnvelopeView) getView();
            view.showLoading();
            LuckyMoneyLogic.getInstance().requestDetailListByKey(moneyId);
        }
    }

    @Subscribe
    public void onQueryLuckyMoneyDetailResponse(LuckyMoneyDetailsEvent response) {
        OpenEnvelopeView view = (OpenEnvelopeView) getView();
        if (view != null) {
            view.hideLoading();
            if (response.isSuccess()) {
                // A pending open here means the duplicate-open path. The details are copied into a
                // LuckyMoneyOpenEvent, with the opened amount as the money received, and shown as
                // if the open had succeeded.
                if (isRequesting) {
                    LuckyMoneyOpenEvent luckyMoneyOpenEvent = new LuckyMoneyOpenEvent();
                    luckyMoneyOpenEvent.setSenderUid(response.getUid());
                    luckyMoneyOpenEvent.setDisplayName(response.getDisplayName());
                    luckyMoneyOpenEvent.setChatType(response.getChatType());
                    luckyMoneyOpenEvent.setChatId(response.getChatId());
                    luckyMoneyOpenEvent.setSender(response.isSender());
                    luckyMoneyOpenEvent.setDisplayName(response.getDisplayName());
                    luckyMoneyOpenEvent.setHeaderMd5(response.getHeaderMd5());

                    luckyMoneyOpenEvent.setSendTotalMoneyNum(response.getSendTotalMoneyNum());
                    luckyMoneyOpenEvent.setSendTotalMoney(response.getSendTotalMoney());
                    luckyMoneyOpenEvent.setOpenedTotalMoneyNum(response.getOpenedTotalMoneyNum());
                    luckyMoneyOpenEvent.setOpenedTotalMoney(response.getOpenedTotalMoney());

                    luckyMoneyOpenEvent.setOverDuration(response.getOverDuration());
                    luckyMoneyOpenEvent.setStatus(response.getStatus());
                    luckyMoneyOpenEvent.setDetailItems(response.getDetailItems());
                    luckyMoneyOpenEvent.setWord(response.getMessage());

                    luckyMoneyOpenEvent.setGetMoney(response.getOpenedMoney());

                    showOpenSuccess(luckyMoneyOpenEvent);
                    return;
                }

                // With no open pending, the details are shown in the linked detail fragment.
                view.changeFragment(LuckyMoneyActivity.ENVELOPE_DETAIL_LINKED_FRAGMENT, response);
            } else {
                LM_CHANNEL_CODE errorCode = LM_CHANNEL_CODE.parse(response.getResponseCode());
                LogUtil.i(TAG, "onQueryLuckyMoneyDetailResponse: " + errorCode.getName());
                switch (errorCode) {
                    case RESULT_QUERY_DETAIL_NOT_EXIST:     //红包不存在
                    case RESULT_QUERY_DETAIL_NOT_ALLOW:     //无权限查看
                        break;
                    case LOCAL_NETWORK_ERROR:           //网络错误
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

    @Override
    public void onScrollActive() {
        // Pauses image loading while the list is being touched or flung; onScrollIdle resumes it.
        OpenEnvelopeView view = (OpenEnvelopeView) getView();
        if (view != null) {
            view.pauseImageLoading();
        }
    }

    @Override
    public void onScrollIdle() {
        OpenEnvelopeView view = (OpenEnvelopeView) getView();
        if (view != null) {
            view.resumeImageLoading();
        }
    }

    @Override
    public void onReachBottom() {

    }

    /**
     * 显示实名认证对话框
     */
    private void showCertificationDialog(final String spNo, final String serviceType) {
        LogUtil.I(TAG, "RNAUTH::createCertificationDialog:: spNo->" + spNo + " serviceType->" + serviceType);

        // Prevents stacking dialogs when several auth failures arrive; either button clears the
        // flag.
        if (!isCertificationShowing) {
            String left = HiApplication.context.getResources().getString(R.string.cancel);
            String right = HiApplication.context.getResources().getString(R.string.verify_immediately);
            DialogLogic.getInstance().showSecondTopDialog(
                    HiApplication.context.getResources().getString(R.string.certification_title),
                    HiApplication.context.getResources().getString(R.string.force_certification),
                    left, right,
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            isCertificationShowing = false;
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            isCertificationShowing = false;
                            // Starts real-name verification with the spNo and serviceType from the
                            // failed open reply.
                            LuckyMoneyLogic.getInstance().goToRNAuth(mContext, spNo, serviceType);
                            return true;
                        }
                    }, false);
            isCertificationShowing = true;
        }
    }

}
