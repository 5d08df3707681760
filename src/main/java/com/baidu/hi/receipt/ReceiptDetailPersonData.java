/*
 * Contact entry extended with the time the person read the message, ordered by that read time.
 * compareTo casts its argument, so comparing with any other type throws ClassCastException.
 */
package com.baidu.hi.receipt;

import android.support.annotation.NonNull;

import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.utils.CommonUtils;

public class ReceiptDetailPersonData extends ContactsSelectSort implements Comparable {

    /**
     * 已读时间
     */
    private long readTime;

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    @Override
    public String toString() {
        return "" + super.toString() + "ReceiptDetailPersonData{" +
                "readTime=" + readTime +
                '}';
    }

    @Override
    public int compareTo(@NonNull Object o) {
        ReceiptDetailPersonData that = (ReceiptDetailPersonData) o;
        // Delegates the ordering to CommonUtils.compare on the two read times.
        return CommonUtils.compare(readTime, that.readTime);
    }
}
