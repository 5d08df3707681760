// Stand-in for com.baidu.location.BDNotifyListener, the maker's location SDK: told when the
// device comes near a set point.
package com.baidu.location;

public abstract class BDNotifyListener {
    public double mLatitude;
    public double mLongitude;
    public float mRadius;
    public String mCoorType;

    public void SetNotifyLocation(double latitude, double longitude, float radius, String coorType) {
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mCoorType = coorType;
    }

    public void onNotify(BDLocation location, float distance) {
    }
}
