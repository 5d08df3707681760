// Stand-in for com.baidu.location.BDAbstractLocationListener, the maker's location SDK: the
// listener base class that receives fixes.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
