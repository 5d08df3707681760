/*
 * Base for the device-linkage operations: each new instance is handed to the application's
 * registerBus so the @Subscribe methods in subclasses can receive events, and string resources are
 * read through the application context, with or without format arguments.
 */
package com.baidu.hi.devicelinkage.operation;

import com.baidu.hi.HiApplication;

abstract class BaseOperation implements LinkageOperation{

    BaseOperation() {
        HiApplication.getInstance().registerBus(this);
    }

    String getString(int resID){
        return HiApplication.context.getResources().getString(resID);
    }

    String getString(int resID,Object... format){
        return HiApplication.context.getResources().getString(resID,format);
    }
}
