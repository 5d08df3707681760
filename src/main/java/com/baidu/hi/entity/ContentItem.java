/*
 * Holds one titled piece of text with its update time.
 */
package com.baidu.hi.entity;

public class ContentItem {

    public String title;
    public long updateTime;
    public String content;
}
