package com.baidu.hi;

/**
 * Base of the events posted on the app's bus.
 */
public class BaseEvent {
}

