package com.baidu.hi.beep.event;

/**
 * Posted when the corp authentication changed, so that the application list is loaded again.
 */
public class RefreshEapp {
}
