package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the call records have changed.
 */
public class VoipEventRecordChange extends BaseEvent {
}
