/*
 * Drives a paged list of lucky money received in one year, plus a detail lookup when an entry is
 * tapped. loadData and onReachBottom send page requests through LuckyMoneyLogic, and replies
 * arrive as Otto bus events in the @Subscribe handlers, which update the view and the shared
 * paging state. A request sets loading, and the list reply clears it and then either advances
 * currentPage or sets allLoaded. Binding the view registers the presenter on the bus, so it must
 * happen before any reply can be received.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_QUERY_LIST_TYPE;
import com.baidu.hi.luckymoney.logic.AllLuckyMoneyGettedEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.utils.LogUtil;
import com.squareup.otto.Subscribe;

/**
 * 查看所有红包Presenter
 */

public class AllGettedPresenter extends BasePresenter implements ScrollBottomListener.ScrollCallback {

    /**
     * Page sent with the next list request; it advances only after a successful page that falls
     * short of the reported total.
     */
    private int currentPage = 1;
    private boolean allLoaded = false; //是否所有全部加载
    private boolean loading = false; //是否正在执行分页请求中
    private int year;
    private final boolean isReadOnly = false;
    private int fromChatType;
    private long fromChatId;

    private Context mContext;

    @Override
    public void unregisterBus(BaseView view) {
        detachView((AllGettedView) view);
    }

    @Override
    public void bindView(BaseView view) {
        // Routed through attachView so that binding also resets paging; attachView calls
        // super.bindView, which keeps this override from recursing.
        attachView((AllGettedView) view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    public void init(Context context) {
        mContext = context;
    }

    public void attachView(AllGettedView view) {
        super.bindView(view);
        currentPage = 1;
        allLoaded = false;
        loading = false;
    }

    public void detachView(AllGettedView view) {
        super.unregisterBus(view);
    }

    public void setYear(int year) {
        this.year = year;
        // Restarts paging at page 1 without sending a request; call loadData afterwards to fetch
        // the new year.
        currentPage = 1;
        allLoaded = false;
        loading = false;
    }

    /**
     * 加载数据
     */
    public void loadData() {
        // Asks for 15 items per page, the same size that the allLoaded check in
        // onQueryAllLuckyMoneySuccess assumes.
        LuckyMoneyLogic.getInstance().queryLuckyMoneyList(LM_QUERY_LIST_TYPE.RECEIVED, currentPage, 15, year);
        loading = true;

        final AllGettedView view = (AllGettedView) getView();
        if (view != null) {
            view.showLoading();
        }
    }

    /**
     * 点击列表条目，获取详情
     */
    public void queryLuckyMoneyDetail(String moneyId) {
        AllGettedView view = (AllGettedView) getView();
        view.showLoading();
        LuckyMoneyLogic.getInstance().requestDetailListByKey(moneyId);
    }

    /**
     * 设置来源聊天类型和聊天id
     */
    public void setFromChat(int fromChatType, long fromChatId) {
        this.fromChatType = fromChatType;
        this.fromChatId = fromChatId;
    }

    @Subscribe
    public void onQueryAllLuckyMoneySuccess(AllLuckyMoneyGettedEvent response) {
        // Cleared on success and failure alike so onReachBottom can send again; after a failure
        // currentPage is unchanged, so the same page is requested next time.
        loading = false;
        AllGettedView view = (AllGettedView) getView();
        if (view != null) {
            LM_CHANNEL_CODE errorCode = null;
            if (response.isSuccess()) {
                view.showAllGetted(response);
            } else {
                errorCode = LM_CHANNEL_CODE.parse(response.getResponseCode());
                switch (errorCode) {
                    case LOCAL_NETWORK_ERROR:               //本地-网络错误
                    case LOCAL_SEND_TIMEOUT:
                        view.showToast(mContext.getString(R.string.network_error));
                        break;
                    case RESULT_CLIENT_AUTH_FAIL:           //服务端-客户端权限验证错误
                    default:
                        view.showToast(mContext.getString(R.string.lucky_money_system_error));
                        break;
                }
            }
            // currentPage is still the page just answered, so page 1 hides the indicator shown by
            // loadData and later pages hide the footer shown by onReachBottom.
            if (currentPage == 1) {
                //第一页隐藏进度条
                view.hideLoading();
            } else {
                //隐藏加载更多
                view.showLoadMore(false);
            }
            if (response.isSuccess()) {
                // Items fetched so far are the full earlier pages plus this page. For example,
                // page 2 with 12 items and a total of 27 gives 15 + 12 = 27, so allLoaded is set,
                // while a total of 40 moves on to page 3.
                if ((currentPage - 1) * 15 + response.getOpenedLuckyMoneyItems().size() >= response.getAllGettedMoneyNum()) {
                    allLoaded = true;
                } else {
                    currentPage++;
                }
            } else {
                LogUtil.i("AllGettedPresenter", "onQueryAllLuckyMoneySuccess: " + (errorCode == null ? "" : errorCode.getName()));
            }

        }
    }

    @Subscribe
    public void onQueryLuckyMoneyDetailResponse(LuckyMoneyDetailsEvent response) {
        AllGettedView view = (AllGettedView) getView();
        if (view != null) {
            view.hideLoading();
            if (response.isSuccess()) {
                // Stamps the event with open-from value 2 and the chat stored by setFromChat
                // before the view shows it.
                response.setOpenFrom(2);
                response.setFromChatType(fromChatType);
                response.setFromChatId(fromChatId);
                view.showDetail(response);
            } else {
                LM_CHANNEL_CODE errorCode = LM_CHANNEL_CODE.parse(response.getResponseCode());
                LogUtil.i("AllGettedPresenter", "onQueryLuckyMoneyDetailResponse: " + errorCode.getName());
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
    public void onReachBottom() {
        // Skipped while a page request is outstanding or after everything is loaded, so repeated
        // bottom events cannot request the same page twice.
        if (!loading && !allLoaded) {
            LuckyMoneyLogic.getInstance().queryLuckyMoneyList(LM_QUERY_LIST_TYPE.RECEIVED, currentPage, 15, year);
            loading = true;
            final AllGettedView view = (AllGettedView) getView();
            if (view != null) {
                view.showLoadMore(true);
            }
        }
    }

    @Override
    public void onScrollActive() {

    }

    @Override
    public void onScrollIdle() {

    }

    public interface AllGettedView extends BaseView {
        void showAllGetted(AllLuckyMoneyGettedEvent response);

        void showDetail(LuckyMoneyDetailsEvent response);

        void showLoadMore(boolean isShowMore);
    }
}
