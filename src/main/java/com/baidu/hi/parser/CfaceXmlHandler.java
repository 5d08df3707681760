/*
 * A SAX parser calls startDocument and then startElement once per element, and the handler adds
 * each qualifying element to one list in document order. getEmotionList returns that same list,
 * not a copy, and the next parse through this handler empties it at startDocument.
 */
package com.baidu.hi.parser;

import com.baidu.hi.entity.CustomEmotion;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析表情包的 cface.xml：每个带 md5 属性的元素是一个表情，
 * 属性 id、name、type、md5、order 写进 {@link CustomEmotion}。
 */
public class CfaceXmlHandler extends DefaultHandler {

    private final List<CustomEmotion> emotionList = new ArrayList<>();

    @Override
    public void startDocument() {
        emotionList.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String md5 = attributes.getValue("md5");
        // Elements with no md5 attribute add nothing, whatever their name or other attributes.
        if (md5 == null) {
            return;
        }
        CustomEmotion emotion = new CustomEmotion();
        emotion.setMd5(md5);
        emotion.setId(parseInt(attributes.getValue("id")));
        emotion.setName(attributes.getValue("name"));
        emotion.setType(attributes.getValue("type"));
        emotion.setOrder(parseInt(attributes.getValue("order")));
        emotionList.add(emotion);
    }

    /**
     * A missing or non-numeric value becomes 0, so " 12 " gives 12 and "abc" gives 0; a missing id
     * can't be told apart from an id of 0.
     */
    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 解析出的表情，按文档中的顺序
     */
    public List<CustomEmotion> getEmotionList() {
        return emotionList;
    }
}
