/*
 * Plain holder for a ucrypt result code, user id and user name.
 */
package com.baidu.hi.utils;

/**
 *  ucrypt返回的结果定义.
 */

public class UcryptResult {
    public int result;
    public int userid;
    public String username;
}
