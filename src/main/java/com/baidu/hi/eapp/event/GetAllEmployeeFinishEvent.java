package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when all employees of the companies have been fetched.
 */
public class GetAllEmployeeFinishEvent extends BaseEvent {
}
