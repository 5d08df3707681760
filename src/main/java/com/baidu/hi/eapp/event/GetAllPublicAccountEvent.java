package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the public accounts have been fetched.
 */
public class GetAllPublicAccountEvent extends BaseEvent {
}
