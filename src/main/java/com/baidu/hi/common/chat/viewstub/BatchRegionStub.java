/*
 * Contract for a batch bar: show, hide and query it, and toggle its delete, notes and forward
 * states.
 */
package com.baidu.hi.common.chat.viewstub;

import android.app.Activity;

public interface BatchRegionStub {

    void show(final Activity activity);

    boolean isShow();

    void enableDeleteNotes();

    void disableDeleteNotes();

    void enableForward();

    void disableForward();

    void hide();
}
