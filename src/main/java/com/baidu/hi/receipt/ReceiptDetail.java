/*
 * Holds a receipt's timestamps and the IDs of readers and non-readers.
 */
package com.baidu.hi.receipt;

import java.util.List;

/**
 * 已读未读详情数据结构
 */
public class ReceiptDetail {
    public List<Long> timeStamps;
    public List<Long> readIds;
    public List<Long> unreadIds;
}
