package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.eapp.entity.EmployeeEntity;

/**
 * Hands a loaded employee to the listener.
 */
public interface EmployeeCallback {

    void onEmployeeLoaded(EmployeeEntity employeeEntity);
}
