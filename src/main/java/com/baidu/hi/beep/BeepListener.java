/*
 * Callbacks for a gesture that was saved, not found or cleared, each given an id.
 */
package com.baidu.hi.beep;

public interface BeepListener {

    void onGestureSaved(String id);

    void onGestureNotFound(String id);

    void onGestureCleared(String id);
}
