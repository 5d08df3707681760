package com.baidu.eap.lib.network;

/**
 * A request sent with a body of its own instead of its query string.
 */
public interface IRequestWithContent {

    String getContentString();

    String getContentType();
}
