// Stand-in for com.baidu.webkit.sdk.GeolocationPermissions, the maker's web view SDK: the
// callback through which the app lets a page's origin use the location.
package com.baidu.webkit.sdk;

public class GeolocationPermissions {
    public interface Callback {
        void invoke(String origin, boolean allow, boolean retain);
    }
}
