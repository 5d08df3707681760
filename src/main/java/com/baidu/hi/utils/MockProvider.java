/*
 * Supplies mock actions and handles each one when its broadcast arrives.
 */
package com.baidu.hi.utils;

import java.util.List;

public interface MockProvider {

    void handleMock(MockAction action);

    List<MockAction> getMocks();
}
