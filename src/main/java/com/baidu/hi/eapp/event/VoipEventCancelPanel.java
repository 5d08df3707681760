package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted to close the call panel of a web app.
 */
public class VoipEventCancelPanel extends BaseEvent {
}
