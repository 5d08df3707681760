/*
 * Reports chat-screen interactions as events through StatService.onEvent. Each event is tied to
 * the activity from BaseActivity.getTopActivity() and carries a label string built from the
 * method's argument.
 */
package com.baidu.hi.utils;

import com.baidu.hi.BaseActivity;
import com.baidu.mobstat.StatService;

/**
 * 聊天统计数据上报类
 */
public class ChatStatReporter {

    /**
     * 切换会话页统计
     * @param curPos 当前位置
     */
    public static void reportChatFragmentChange(int curPos) {
        // The label is one-based: curPos 0 yields the label containing 1, curPos 2 the label
        // containing 3.
        StatService.onEvent(BaseActivity.getTopActivity(), "change_chat_fragment",
                "第" + (curPos + 1) + "个会话");
    }

    /**
     * 滑动聊天界面title统计
     */
    public static void reportScrollChatTitle(boolean isDisplayed) {
        // The label names the action the gesture performs, so isDisplayed true picks the closing
        // label and false the opening one; the click report below uses the same mapping.
        StatService.onEvent(BaseActivity.getTopActivity(), "scroll_chat_title",
                isDisplayed == true ? "关闭大头像" : "开启大头像");
    }

    /**
     * 点击聊天界面title统计
     */
    public static void reportClickChatTitle(boolean isDisplayed) {
        StatService.onEvent(BaseActivity.getTopActivity(), "click_chat_title",
                isDisplayed == true ? "关闭大头像" : "开启大头像");
    }

    /**
     * 统计当前会话个数
     */
    public static void reportChatNumber(int size) {
        // The size is sorted into buckets: 1 to 3 goes to point_chat_num_4 and 4 to 7 to
        // point_chat_num_7. Everything else, including 0 and negative sizes, falls to
        // point_chat_num_more, and the exact size is still kept in the label.
        if (size > 0 && size <= 3) {
            StatService.onEvent(BaseActivity.getTopActivity(), "point_chat_num_4",
                    "当前会话个数:" + size);
        } else if (size > 3 && size <= 7) {
            StatService.onEvent(BaseActivity.getTopActivity(), "point_chat_num_7",
                    "当前会话个数:" + size);
        } else {
            StatService.onEvent(BaseActivity.getTopActivity(), "point_chat_num_more",
                    "当前会话个数:" + size);
        }
    }
}
