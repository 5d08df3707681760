package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted to make the open web app screens go back one page.
 */
public class BackHiAppEvent extends BaseEvent {
}
