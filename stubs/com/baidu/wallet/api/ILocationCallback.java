// Stand-in for com.baidu.wallet.api.ILocationCallback, the maker's payment SDK: receives the position the app found.
package com.baidu.wallet.api;

import com.baidu.wallet.lightapp.base.datamodel.LightAppLocationModel;

public interface ILocationCallback {
    void onReceiveLocation(LightAppLocationModel location);
}
