/*
 * Builds the summary header for a detail page of a multi-getter envelope. The header is filled
 * once, from the event the view already holds. bindView picks a format string by whether the user
 * sent the envelope and by the event's status, then hands the text to the matching view call.
 * Scroll callbacks toggle the "likes" display, and no paging is done. init must be called before
 * bindView, which reads strings through mContext.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;
import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.utils.DateUtils;

public class MultiGetterDetailPresenter extends BasePresenter implements ScrollBottomListener.ScrollCallback {
    
    /**
     * Set by init and read only by bindView when formatting summary text.
     */
    private Context mContext;
    
    public MultiGetterDetailPresenter() {
    }
    
    /**
     * 初始化
     * 
     * @param context
     */
    public void init(Context context){
        mContext = context;
    }
    
    @Override
    public void bindView(BaseView view) {
        // Casts to MultiGetterDetailView, so any other BaseView throws ClassCastException.
        bindView((MultiGetterDetailView) view);
    }
    
    @Override
    public void unregisterBus(BaseView view) {
        // unbindView only unregisters from the bus; there is no timer to stop.
        unbindView((MultiGetterDetailView) view);
    }
    
    @Override
    public void attachActivity(Activity context) {
        super.attachActivity(context);
    }
    
    /**
     * 绑定View，实现业务处理
     * 
     * @param ui
     */
    public void bindView(MultiGetterDetailView ui) {
        super.bindView(ui);
        
        LuckyMoneyDetailsEvent event = ui.getDetailsEvent();
        // Statuses not matched below keep this empty text. Examples are a getter with status 4, or
        // any status outside 2 to 4 for a sender.
        String summaryMsg = "";
        boolean shotStatus = false;
        if (event.isSender()) {
            if (event.getStatus() == 2) {
                // 正在进行的多人红包
                summaryMsg = String.format(mContext.getString(R.string.multigetter_sender_ongoing_desc),
                                event.getOpenedTotalMoneyNum(), event.getSendTotalMoneyNum(), event.getOpenedTotalMoney(),
                                event.getSendTotalMoney());
            } else if (event.getStatus() == 3) {
                // 已经结束的多人红包
                summaryMsg = String.format(mContext.getString(R.string.multigetter_sender_over_desc),
                                event.getSendTotalMoneyNum(), event.getSendTotalMoney(),
                                DateUtils.formatDurationText(event.getOverDuration()));
                // The flag passed to showSenderSummary is true only for a sender with status 3.
                shotStatus = true;
            } else if (event.getStatus() == 4) {
                //过期
                summaryMsg = String.format(mContext.getString(R.string.multigetter_sender_expired_desc),
                        event.getOpenedTotalMoneyNum(), event.getSendTotalMoneyNum(), event.getOpenedTotalMoney(),
                        event.getSendTotalMoney());
            }
            
            ui.showSenderSummary(event, summaryMsg, shotStatus);
        } else {
                if (event.getStatus() == 2) {
                    //正在进行的多人红包
                    summaryMsg = String.format(mContext.getString(R.string.multigetter_getter_ongoing_desc),
                                    event.getOpenedTotalMoneyNum(), event.getSendTotalMoneyNum());
                } else if (event.getStatus() == 3) {
                    //已经结束的多人红包
                    summaryMsg = String.format(mContext.getString(R.string.multigetter_getter_over_desc),
                                    event.getSendTotalMoneyNum(), DateUtils.formatDurationText(event.getOverDuration()));
                }
            
            ui.showGetterSummary(event, summaryMsg);
        }
        
    }
    
    /**
     * 移除订阅
     * 
     * @param ui
     */
    public void unbindView(MultiGetterDetailView ui) {
        super.unregisterBus(ui);
    }
    
    @Override
    public void onReachBottom() {
    }
    
    @Override
    public void onScrollActive() {
        // Shows the full "likes" display during scrolling; onScrollIdle hides it. Both skip when
        // no view is bound.
        MultiGetterDetailView ui = (MultiGetterDetailView) getView();
        if (null != ui) {
            ui.showAllLikes();
        }
    }
    
    @Override
    public void onScrollIdle() {
        MultiGetterDetailView ui = (MultiGetterDetailView) getView();
        if (null != ui) {
            ui.hideAllLikes();
        }
    }
    
    /**
     * 定义显示相关的接口
     */
    public interface MultiGetterDetailView extends BaseView {
        
        /**
         * 展示所有的”恭喜你成为瓜分先锋“状态
         */
        void showAllLikes();
        
        /**
         * 隐藏所有”恭喜你成为瓜分先锋"状态
         */
        void hideAllLikes();
        
        /**
         * 通过预览页跳转，获取到的，点赞可能还没结束的请求结构
         * @return 请求的结果，点赞可能还没真正结束入库
         */
        LuckyMoneyDetailsEvent getDetailsEvent();
        
        /**
         * 当用户是这个红包的发送的时，加载幸运点赞红包后提示
         */
        void showSenderSummary(LuckyMoneyDetailsEvent event, String desc, boolean shortStatus);
        
        /**
         * 当用户是这个红包的领取者时，加载幸运点赞红包后提示
         */
        void showGetterSummary(LuckyMoneyDetailsEvent event, String desc);
        
    }
    
}
