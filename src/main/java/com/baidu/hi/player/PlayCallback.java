/*
 * Receives the id of the play whose start, stop or completion is reported.
 */
package com.baidu.hi.player;

public interface PlayCallback {
    void callback(String id);
}
