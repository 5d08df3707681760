/*
 * Response callback that unpacks a PluginList. It calls onPluginData for each plugin with a
 * non-empty package name, then calls onPluginList once with the whole result. Subclasses override
 * either hook; both do nothing by default.
 */
package com.baidu.searchbox.aps.net;

import android.text.TextUtils;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.net.base.IResponseHandler;
import com.baidu.searchbox.aps.net.base.NetResponse;

import java.util.List;

public class PluginListResponseCallback extends IResponseHandler.ResponseCallback<PluginList> {

    /**
     * 解析回调 处理回调数据
     * @param params    request 中传入的参数
     * @param pluginList   返回处理后的List
     */
    protected void onPluginList(final int what, List<NetResponse<String>> params,PluginList pluginList){
    }

    protected void onPluginData(final String packageName, final PluginNetData netData) {
    }

    public final void handleResult(final int what, List<NetResponse<String>> params,PluginList pluginList) {

        if(null != pluginList && null != pluginList.getPluginList()){
            final List<Plugin> list = pluginList .getPluginList();
            for (Plugin plugin : list) {
                if (null != plugin && !TextUtils.isEmpty(plugin.getPackageName())) {
                    // Plugins that are not PluginNetData are reported with null data, so overrides
                    // of onPluginData must handle a null netData.
                    if(!(plugin instanceof PluginNetData)){
                        onPluginData(plugin.getPackageName(), null);
                    }else{
                        onPluginData(plugin.getPackageName(), (PluginNetData) plugin);
                    }
                }
            }
        }

        // onPluginList is called even when the result or its list is null, so subclasses see every
        // response.
        onPluginList(what,params,pluginList);
    }

    @Override
    public void handleResponse(int what, List params, Object result) {
        // The raw result is cast to PluginList, so any other non-null result type throws
        // ClassCastException.
        handleResult(what, params, (PluginList) result);
    }
}
