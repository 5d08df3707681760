package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted to put the app center into edit mode.
 */
public class StartEditmodeEvent extends BaseEvent {
}
