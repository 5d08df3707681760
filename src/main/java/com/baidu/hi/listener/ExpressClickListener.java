package com.baidu.hi.listener;

import android.view.View;

import com.baidu.hi.entity.CustomEmotion;

/**
 * 表情监听
 */
public interface ExpressClickListener {
    /**
     * 表情单击
     *
     * @param customEmotion 自定义表情
     */
    void onExpressClickListener(CustomEmotion customEmotion);

    /**
     * 表情长按
     *
     * @param parent            父容器
     * @param customEmotion     自定义表情
     */
    void onExpressLongClickListener(View parent, View itemView, CustomEmotion customEmotion);

    /**
     * 表情抬起
     */
    void onExpressUpListener();
}
