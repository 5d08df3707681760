/*
 * The BOS code reports how one request ended by calling one of these two methods, each with the
 * same status code, headers and body text.
 */
package com.baidu.hi.file.bos.loader;

import com.baidu.hi.http.HttpHeader;

/**
 * Result of one BOS request.
 */
public interface LoaderListener {

    void onSuccess(int code, HttpHeader[] headers, String body);

    void onFailure(int code, HttpHeader[] headers, String body);
}
