package com.baidu.hi.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContactTest {

    /** Phone contacts sort by the pinyin of their name, or by their first number when they have none. */
    @Test
    public void sortsByThePinyinOfTheNameOrElseTheNumber() {
        Contact named = new Contact("1", "\u5f20\u4e09", new String[]{"13800000000"}, null, null, null, null, null);
        Contact unnamed = new Contact("2", "", new String[]{"13900000000"}, null, null, null, null, null);

        assertEquals("ZHANGSAN", named.getPinyinName());
        assertEquals("13900000000", unnamed.getPinyinName());
    }
}
