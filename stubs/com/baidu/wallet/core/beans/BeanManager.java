// Stand-in for com.baidu.wallet.core.beans.BeanManager, the maker's payment SDK: keeps the requests (beans) in flight.
package com.baidu.wallet.core.beans;

import java.util.ArrayList;
import java.util.List;

public class BeanManager {
    private static final BeanManager INSTANCE = new BeanManager();
    private final List<Object> beans = new ArrayList<>();

    public static BeanManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addBean(Object bean) {
        beans.add(bean);
    }

    public synchronized void removeBean(Object bean) {
        beans.remove(bean);
    }
}
