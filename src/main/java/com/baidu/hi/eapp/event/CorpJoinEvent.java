package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the user has joined a company.
 */
public class CorpJoinEvent extends BaseEvent {
}
