/*
 * Orders ContactsSelectSort entries for a sorted contact list: null entries come first, then
 * entries with a null pinyin name, then "@" entries, then all others by String.compareTo on the
 * pinyin name, with "#" entries placed last.
 */
package com.baidu.hi.utils;

import com.baidu.hi.entity.ContactsSelectSort;

import java.util.Comparator;

public class ContactSortComparator implements Comparator{
    public int compare(Object me1, Object me2) {
        // A raw Comparator, so an argument that is not a ContactsSelectSort throws
        // ClassCastException here.
        return compareContacts( (ContactsSelectSort)me1, (ContactsSelectSort)me2);
    }
    /**
     * Two "@" entries are ordered by role, higher first: roles 2 and 1 give -1, so the role-2
     * entry leads. Two "#" entries fall through to compareTo and return 0.
     */
    public int compareContacts(ContactsSelectSort con1, ContactsSelectSort con2) {
        if (con1 == null && con2 != null)
            return -1;
        else if (con1 != null && con2 == null)
            return 1;
        else if (con1 == null) //con2 == null
            return 0;
        else if (con1.getPinyinName() == null && con2.getPinyinName() != null)
            return -1;
        else if (con1.getPinyinName() != null && con2.getPinyinName() == null)
            return 1;
        else if (con1.getPinyinName() == null && con2.getPinyinName() == null)
            return 0;
        else if (con1.getPinyinName().equals("@") && !con2.getPinyinName().equals("@"))
            return -1;
        else if (con1.getPinyinName().equals("#") && !con2.getPinyinName().equals("#"))
            return 1;
        else if (!con1.getPinyinName().equals("@") && con2.getPinyinName().equals("@"))
            return 1;
        else if (!con1.getPinyinName().equals("#") && con2.getPinyinName().equals("#"))
            return -1;
        else if (con1.getPinyinName().equals("@") && con2.getPinyinName().equals("@"))
            return con1.getRole() < con2.getRole() ? 1 : (con1.getRole() > con2.getRole() ? -1 : 0);
        else
            return con1.getPinyinName().compareTo(con2.getPinyinName());//字母小的排在前面，大的排在后面
    }
}
