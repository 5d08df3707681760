/*
 * Orders files for display with directories before plain files, and within each group by name
 * ignoring case, e.g. folder "b" precedes "A.txt", and "a.txt" precedes "B.txt".
 */
package com.baidu.hi.file.local;

import java.io.File;
import java.util.Comparator;

/**
 * 展示列表的文件排序,将文件夹在前,文件在后
 */

public class FileSortComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        if (f1.isDirectory() && !f2.isDirectory()) {
            return -1;
        } else if (!f1.isDirectory() && f2.isDirectory()) {
            return 1;
        } else {
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }
}
