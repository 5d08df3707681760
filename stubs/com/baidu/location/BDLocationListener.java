// Stand-in for com.baidu.location.BDLocationListener, the maker's location SDK: receives fixes.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
