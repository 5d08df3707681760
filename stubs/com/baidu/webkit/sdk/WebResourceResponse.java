// Stand-in for com.baidu.webkit.sdk.WebResourceResponse, the maker's web view SDK: a response the
// app serves itself instead of the network; it is an android.webkit.WebResourceResponse.
package com.baidu.webkit.sdk;

import java.io.InputStream;

public class WebResourceResponse extends android.webkit.WebResourceResponse {
    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }
}
