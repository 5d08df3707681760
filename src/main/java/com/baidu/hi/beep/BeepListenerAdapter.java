/*
 * Base BeepListener that sends the user to security certification when no gesture is found and
 * ignores cleared gestures. Subclasses supply onGestureSaved.
 */
package com.baidu.hi.beep;

import android.content.Context;

import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.utils.LogUtil;

public abstract class BeepListenerAdapter implements BeepListener {

    private Context context;
    private int type;
    public BeepListenerAdapter(Context context,int type){
        this.context = context;
        this.type = type;
    }
    /**
     * With this constructor the context stays null and the type is 0, so a missing gesture is only
     * logged.
     */
    public BeepListenerAdapter(){

    }

    @Override
    public void onGestureNotFound(String id){
        LogUtil.I("BeepListenerImp","--gestureNotFound--" + type);
        if(context != null){
            BeepLogic.getInstance().toSecurityCertification(context, type);
        }
     }

    @Override
    public void onGestureCleared(String id){}
}
