/*
 * Loads the sent lucky-money list for one year, page by page with fifteen items per request, and
 * opens an item's details, reporting results to a bound SentRecordView. Requests go out through
 * LuckyMoneyLogic, and answers come back as Otto events handled by the @Subscribe methods.
 * currentPage, noMoreData and isLoading together decide whether onReachBottom may request another
 * page, and bindSentView and setYear reset all three so loading starts again from page 1.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_QUERY_LIST_TYPE;
import com.baidu.hi.luckymoney.logic.AllLuckyMoneySendedEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.utils.LogUtil;
import com.squareup.otto.Subscribe;

/**
 * 已发出的
 */
public class SentRecordPresenter extends BasePresenter implements ScrollBottomListener.ScrollCallback {
    private Context mContext;
    /**
     * The next page to request. It advances only after a successful page that still leaves items
     * unfetched.
     */
    private int currentPage = 1;
    private boolean noMoreData = false;
    private boolean isLoading = false;
    /**
     * The origin chat of the tapped item. setFromChat stores it, and it is copied onto the next
     * successful detail response.
     */
    private long fromChatId;
    private int fromChatType;
    private int year;

    public interface SentRecordView extends BaseView {
        void showSummary(AllLuckyMoneySendedEvent event);
        void showDetails(LuckyMoneyDetailsEvent event);
        void setLoadingVisible(boolean visible);
    }

    private final boolean loadEnabled = false;

    @Override
    public void onScrollActive() {

    }

    @Override
    public void onScrollIdle() {

    }

    @Override
    public void unbindView(BaseView view) {
        unbindSentView((SentRecordView)view);
    }

    @Override
    public void bindView(BaseView view) {
        bindSentView((SentRecordView)view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    /**
     * Must be called before a failed response arrives, because the failure branches look up their
     * strings through mContext.
     */
    public void init(Context context){
        mContext = context;
    }

    public void bindSentView(SentRecordView view) {
        super.bindView(view);
        currentPage = 1;
        noMoreData = false;
        isLoading = false;
    }

    public void unbindSentView(SentRecordView view) {
        super.unbindView(view);
    }

    public void setYear(int year){
        this.year = year;
        currentPage = 1;
        noMoreData = false;
        isLoading = false;
    }

    public void loadData() {
        // Unlike onReachBottom, this checks neither isLoading nor noMoreData; it requests
        // currentPage directly and shows the full loading state.
        LuckyMoneyLogic.getInstance().queryLuckyMoneyList(LM_QUERY_LIST_TYPE.SENT,
                currentPage, 15, year);
        isLoading = true;
        SentRecordView view = (SentRecordView)getView();
        if(view != null){
            view.showLoading();
        }
    }

    public void loadDetails(String moneyId) {
        ((SentRecordView)getView()).showLoading();
        LuckyMoneyLogic.getInstance().requestDetailListByKey(moneyId);
    }

    void setFromChat(int fromChatType, long fromChatId){
        this.fromChatType = fromChatType;
        this.fromChatId = fromChatId;
    }
    @Subscribe
    public void onQueryAllLuckyMoneySuccess(AllLuckyMoneySendedEvent event){
        // Cleared first, even when no view is bound, so that a later bottom reach can request
        // again.
        isLoading = false;
        SentRecordView view = (SentRecordView) getView();
        if (view != null) {
            LM_CHANNEL_CODE channelCode = null;
            if(event.isSuccess()){
                view.showSummary(event);
            } else {
                channelCode = LM_CHANNEL_CODE.parse(event.getResponseCode());
                // Network errors and send timeouts show the network toast; RESULT_CLIENT_AUTH_FAIL
                // and every other code show the system error toast.
                switch (channelCode) {
                    case LOCAL_NETWORK_ERROR:
                    case LOCAL_SEND_TIMEOUT:
                        view.showToast(mContext.getString(R.string.network_error));
                        break;
                    case RESULT_CLIENT_AUTH_FAIL:
                        view.showToast(mContext.getString(R.string.lucky_money_system_error));
                        break;
                    default:
                        view.showToast(mContext.getString(R.string.lucky_money_system_error));
                        break;
                }
            }
            // loadData starts page 1 with the full loading state, and onReachBottom starts later
            // pages with the footer text, so each kind of load is closed the same way it was
            // opened.
            if(currentPage == 1){
                view.hideLoading();
            } else {
                view.setLoadingVisible(false);
            }
            if (event.isSuccess()) {
                // Compares the items received so far with the total. For example, page 2 with 15
                // items and a total of 28 gives 15 + 15 = 30 ≥ 28 and sets noMoreData, while page
                // 1 with 15 of 40 gives 15 < 40 and moves on to page 2. A failed page changes
                // neither value, so the same page is requested again.
                if((currentPage - 1) * 15 + event.getSendedLuckyMoneyItems().size() >= event.getAllSendedNum() ){
                    noMoreData = true;
                } else {
                    currentPage++;
                }
            } else {
                LogUtil.i("AllSendedPresenter", "onQueryAllLuckyMoneySuccess: " + (channelCode == null ? "" : channelCode.getName()));
            }
        }
    }

    @Subscribe
    public void onQueryLuckyMoneyDetailResponse(LuckyMoneyDetailsEvent event){
        SentRecordView view = (SentRecordView) getView();
        if(view != null){
            view.hideLoading();
            if(event.isSuccess()){
                // The open-from value 3 and the stored origin chat are attached before the view
                // routes the event to a detail screen.
                event.setOpenFrom(3);
                event.setFromChatType(fromChatType);
                event.setFromChatId(fromChatId);
                view.showDetails(event);
            } else {
                LM_CHANNEL_CODE channelCode = LM_CHANNEL_CODE.parse(event.getResponseCode());
                LogUtil.i("AllSendedPresenter", "onQueryLuckyMoneyDetailResponse: " + channelCode.getName());
                switch (channelCode) {
                    case LOCAL_NETWORK_ERROR:
                    case LOCAL_SEND_TIMEOUT:
                        view.showToast(mContext.getString(R.string.network_error));
                        break;
                    // When details are missing or not allowed, the request ends silently with no
                    // toast.
                    case RESULT_QUERY_DETAIL_NOT_EXIST:
                    case RESULT_QUERY_DETAIL_NOT_ALLOW:
                        break;
                    default:
                        view.showToast(mContext.getString(R.string.lucky_money_system_error));
                        break;
                }
            }
        }

    }
    @Override
    public void onReachBottom() {
        // Requests a page only when none is in flight and the earlier pages have not yet covered
        // the total.
        if(!isLoading && !noMoreData){
            LuckyMoneyLogic.getInstance().queryLuckyMoneyList(LM_QUERY_LIST_TYPE.SENT,
                    currentPage, 15, year);
            isLoading = true;
            SentRecordView view = (SentRecordView)getView();
            if(view != null){
                view.setLoadingVisible(true);
            }
        }
    }
}
