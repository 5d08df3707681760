/*
 * Declares no members and serves only as a common type for views.
 */
package com.baidu.hi.voice.view;

public interface BaseView {
}
