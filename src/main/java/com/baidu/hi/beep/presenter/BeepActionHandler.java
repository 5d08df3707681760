/*
 * Implements the gesture actions by delegating to BeepLogic with the stored context. Only
 * checkGestureExist reports back to the view. It shows the modify entry when a gesture is saved
 * and hides it when none is found. The other three actions pass no listener, or none at all, so
 * their outcomes do not reach the view here.
 */
package com.baidu.hi.beep.presenter;

import android.content.Context;

import com.baidu.hi.beep.BeepListenerAdapter;
import com.baidu.hi.beep.logic.BeepLogic;

public class BeepActionHandler implements BeepGestureActions {
    final BeepModifyView beepManager;
    private final Context context;

    public BeepActionHandler(Context context, BeepModifyView beepManager) {
        this.context = context;
        this.beepManager = beepManager;
    }

    @Override
    public void checkGestureExist() {

        // Statuses other than saved and not-found fall to the adapter's own handling and leave the
        // view unchanged.
        BeepLogic.getInstance().checkGestureExist(context, new BeepListenerAdapter() {
            @Override
            public void onGestureSaved(String url) {
                beepManager.showBeepModify();
            }

            @Override
            public void onGestureNotFound(String url) {
                beepManager.hintBeepModify();
            }
        });

    }

    @Override
    public void modifyBeepGesture() {
        BeepLogic.getInstance().modifyGesture(context, null);
    }

    @Override
    public void wipeBeepData() {
        // Wiping goes through a security-certification step with code 127 rather than sending the
        // wipe command directly.
        BeepLogic.getInstance().toSecurityCertification(context, 127);
    }

    @Override
    public void unRegBeepServer() {
        BeepLogic.getInstance().unRegisterGesture(context, null);
    }
}
