// Stand-in for com.baidu.wallet.personal.beans.PersonalBeanFactory, the maker's payment SDK: makes the request (bean) of an id; only the unbind request (514) is known.
package com.baidu.wallet.personal.beans;

import android.content.Context;

import com.baidu.wallet.core.beans.BeanManager;

public class PersonalBeanFactory {
    private static final PersonalBeanFactory INSTANCE = new PersonalBeanFactory();

    public static PersonalBeanFactory getInstance() {
        return INSTANCE;
    }

    /** null for an id it does not know. */
    public Object getBean(Context context, int id, String tag) {
        if (id != UnbindCardBean.BEAN_ID) {
            return null;
        }
        UnbindCardBean bean = new UnbindCardBean();
        BeanManager.getInstance().addBean(bean);
        return bean;
    }
}
