/*
 * Shared base for the upload transactions: it keeps the Context given at construction and makes
 * each subclass supply clear().
 */
package com.baidu.hi.plugin.logcenter.transaction;

import android.content.Context;

public abstract class BaseTransaction {

    private Context context;

    public BaseTransaction(Context context){
        this.context = context;
    }

    public Context getContext(){
        return context;
    }

    abstract void clear();

}
