/*
 * Callback that receives an AgentItem when its single method is invoked.
 */
package com.baidu.hi.listener;

import com.baidu.hi.entity.AgentItem;

public interface OperationListener {
    void onOperationListener(AgentItem item);
}
