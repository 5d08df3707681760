/*
 * Checks that the shared CharacterParser turns Chinese names into lower-case pinyin, passes
 * non-Chinese characters and spaces through unchanged, and turns null into the empty string.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharacterParserTest {

    @Test
    public void contactNamesSortByTheirPinyin() {
        CharacterParser parser = CharacterParser.getInstance();
        assertEquals("zhangsan", parser.toPinyin("张三"));
        assertEquals("lvli Li-1", parser.toPinyin("吕丽 Li-1"));
        assertEquals("", parser.toPinyin(null));
    }
}
