package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted to close every open web app screen.
 */
public class CloseAllHiAppEvent extends BaseEvent {
}
