// Stand-in for com.baidu.browser.sailor.BdSailorWebViewClientExt, the web engine SDK: the
// engine's extra page events; the system webkit has none of them.
package com.baidu.browser.sailor;

public class BdSailorWebViewClientExt {
}
