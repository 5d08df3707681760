package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the companies of the user have been fetched.
 */
public class GetCorpEvent extends BaseEvent {
}
