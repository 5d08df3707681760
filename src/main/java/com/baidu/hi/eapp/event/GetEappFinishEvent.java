package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when fetching the enterprise apps has finished.
 */
public class GetEappFinishEvent extends BaseEvent {
}
