package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when fetching the employees of the companies starts a new round.
 */
public class GetAllEmployeeEvent extends BaseEvent {
}
