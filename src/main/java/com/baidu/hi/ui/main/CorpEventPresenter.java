package com.baidu.hi.ui.main;

import com.baidu.hi.BasePresenter;
import com.baidu.hi.BaseView;
import com.baidu.hi.bean.event.PostNotificationEvent;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.event.GetCorpDetailEvent;
import com.baidu.hi.eapp.event.GetMyselfEmployeeInfoEvent;
import com.baidu.hi.eapp.event.UpdateUnreadCountEvent;
import com.baidu.hi.eapp.logic.AppCenterLogic;
import com.squareup.otto.Subscribe;

public class CorpEventPresenter extends BasePresenter<CorpEventPresenter.CorpEventView> {

    public interface CorpEventView extends BaseView {
        void refreshMyself();

        void refreshCorpDetail();

        void refreshNotification();

        void refreshAuthState();

        void updateAgentUnread(long agentId, int unread);
    }

    /**
     * 使用otto来刷新通知信息
     *
     * @param event 事件变量
     * @see PostNotificationEvent
     */
    @Subscribe
    public void onGetNotificationEvent(PostNotificationEvent event) {
        if (event == null) {
            return;
        }
        if (event.id == 1000003L && getOwner() != null) {
            getOwner().refreshNotification();
        }
    }

    /**
     * 使用otto来刷新本地自己的信息
     *
     * @param event getmyselfemployeeinfoevent事件
     */
    @Subscribe
    public void onGetMyselfEmployeeInfoEvent(GetMyselfEmployeeInfoEvent event) {
        if (event == null) {
            return;
        }
        // 刷新个人信息
        if (getOwner() != null) {
            getOwner().refreshMyself();
            getOwner().refreshAuthState();
        }
    }

    /**
     * 使用otto来刷新企业信息
     *
     * @param event 事件变量
     * @see GetCorpDetailEvent
     */
    @Subscribe
    public void onGetGetCorpDetailEvent(GetCorpDetailEvent event) {
        if (event == null) {
            return;
        }
        if (200 == event.code && getOwner() != null) {
            getOwner().refreshCorpDetail();
        }
    }

    /**
     * 使用otto来刷新企业认证状态
     *
     * @param event 事件变量
     * @see AuthedChangeEvent
     */
    @Subscribe
    public void onAuthedChangeEvent(AuthedChangeEvent event) {
        if (event == null) {
            return;
        }
        //企业状态变化
        if (getOwner() != null) {
            getOwner().refreshAuthState();
        }
    }

    /**
     * 使用otto来刷新agent未读数
     *
     * @param event 事件变量
     * @see UpdateUnreadCountEvent
     */
    @Subscribe
    public void onUpdateUnreadCountEvent(UpdateUnreadCountEvent event) {
        if (event != null && getOwner() != null) {
            getOwner().updateAgentUnread(event.agentId, event.unreadCount);
        }
    }

    /**
     * 处理表态通知，返回是否有待处理的表态通知
     */
    public boolean handleEmotionNotification() {
        if (PreferenceUtil.getNotificationIntOrMinusOne("me_list_item_emotion") == 1) {
            PreferenceUtil.putNotificationInt("me_list_item_emotion", 0);
            AppCenterLogic.getInstance().sendAppCenterReadAck(
                    AccountUtil.getInstance().getImid(),
                    1000001L,
                    AccountUtil.getInstance().getCorpId(),
                    PreferenceUtil.getNotificationLong("key_notification_emotion_last_read"));
            return true;
        }
        return false;
    }
}
