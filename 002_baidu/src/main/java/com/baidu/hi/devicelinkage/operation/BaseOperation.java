package com.baidu.hi.devicelinkage.operation;

import com.baidu.hi.HiApplication;

abstract class BaseOperation implements LinkageOperation{

    BaseOperation() {
        HiApplication.getInstance().registerBus(this);
    }

    String getString(int resID){
        String value = HiApplication.context.getResources().getString(resID);
        return value;
    }

    String getString(int resID,Object... format){
        String value = HiApplication.context.getResources().getString(resID,format);
        return value;
    }
}
