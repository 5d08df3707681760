/*
 * Plain holder pairing a broadcast action name with the MockProvider that handles it; both fields
 * start null and are set only through the setters.
 */
package com.baidu.hi.utils;

/**
 * 一个模拟动作：广播 action 名和处理它的 {@link MockProvider}。
 */
public class MockAction {

    private String action;
    private MockProvider provider;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public MockProvider getProvider() {
        return provider;
    }

    public void setProvider(MockProvider provider) {
        this.provider = provider;
    }
}
