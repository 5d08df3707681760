/*
 * Gives each file task a string key through getKey.
 */
package com.baidu.hi.file;

public interface FileKeyed {

    public String getKey();
}
