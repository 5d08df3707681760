/*
 * Declares an empty interface with no methods, so implementing it adds no obligations.
 */
package com.baidu.hi.voicecontrol.c;

public interface CommandListener {
}
