package com.baidu.hi.proxy.event;

import com.baidu.hi.BaseEvent;

/**
 * 请网页重新加载当前地址。
 */
public class WebFocusRefreshEvent extends BaseEvent {
}
