package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the list of enterprise apps has been fetched.
 */
public class GetAllEappEvent extends BaseEvent {
}
