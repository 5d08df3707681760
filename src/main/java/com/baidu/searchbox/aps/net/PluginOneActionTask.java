/*
 * Requests the description of the single plugin named by the package given at construction, and
 * parses the reply into a PluginList. Like the list task, it is its own ResultParser. Its
 * parameters name the package directly as pkg, and when the local APK exists they add its md5 at
 * top level rather than inside an items array. Every returned object goes through parsePlugin, so
 * the result can hold several plugins if the server sends several.
 */
package com.baidu.searchbox.aps.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.net.base.NetBaseUtils;
import com.baidu.searchbox.aps.net.base.NetResponse;
import com.baidu.searchbox.aps.net.base.ResponseData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginOneActionTask extends ActionBaseTask<PluginList> implements
        ResultParser<PluginList> {

    private static final RequestType REQUEST_TYPE = RequestType.ONE;

    /**
     * Used both as the pkg parameter and to find the local APK whose md5 is sent.
     */
    private String packageName;

    public PluginOneActionTask(Context context, String packageName) {
        super(context, REQUEST_TYPE);
        this.packageName = packageName;
    }

    @Override
    public PluginList parse(ResponseData responseData) {
        return parseData(responseData);
    }

    @Override
    protected List<NetResponse<?>> getParamList() {

        final List<NetResponse<?>> list = new ArrayList<NetResponse<?>>(1);

        try {
            final String channelId = getChannel();
            list.add(new NetResponse<String>("channel_id", channelId));
            // 获取系统版本号
            list.add(new NetResponse<Integer>("api_level", Build.VERSION.SDK_INT));

            list.add(new NetResponse<String>("pkg", packageName));

            list.add(new NetResponse<String>("cuid", NetBaseUtils.getCuid(context)));

            String path = NetBaseUtils.getPluginPath(context, packageName);
            // md5 is sent only when a plugin path is known and the file exists; the APK is hashed
            // on the worker thread.
            if (!TextUtils.isEmpty(path)) {
                final File pluginApkFile = new File(path);
                if (pluginApkFile.exists()) {
                    final String md5 = CommonUtils.toMd5(pluginApkFile, false);
                    if (BaseConfiger.isDebug()) {
                        Log.d("PluginOneActionTask", "getParamList: packageName = " + packageName + ", md5 = " + md5);
                    }
                    list.add(new NetResponse<String>("md5", md5));
                }
            }

            // 获取宿主版本
            int hostVersionCode = CommonUtils.getAppVersion(context);
            // host_version is omitted when CommonUtils.getAppVersion returns a negative value.
            if (hostVersionCode >= 0) {
                list.add(new NetResponse<String>("host_version",
                        String.valueOf(hostVersionCode)));
            }

            JSONObject queryJsonObj = new JSONObject();
            queryJsonObj.put("cpu_arch", NetBaseUtils.CpuInfo.getArch());
            queryJsonObj.put("cpu_feature", NetBaseUtils.CpuInfo.getFeatures());
            list.add(new NetResponse<String>("query", queryJsonObj.toString()));

            if (BaseConfiger.isDebug()) {
                Log.d("PluginOneActionTask", "getParamList: channelId = " + channelId);
                Log.d("PluginOneActionTask", "getParamList: api_level = " + Build.VERSION.SDK_INT);
                Log.d("PluginOneActionTask", "getParamList: packageName = " + packageName);
                Log.d("PluginOneActionTask", "getParamList: cuid = " + NetBaseUtils.getCuid(context));
                Log.d("PluginOneActionTask", "getParamList: hostVersionCode = " + hostVersionCode);
                Log.d("PluginOneActionTask", "getParamList: query = " + queryJsonObj);
            }
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        return list;
    }

    // 解析接收到的Result
    public PluginList parseData(ResponseData actionData) {

        PluginList list = null;
        // 用actionData里加载的dataset，从json中解析打包PluginList
        if (actionData != null) {

            if (BaseConfiger.isDebug()) {
                Log.d("PluginOneActionTask", "parseData actionData: " + actionData.toString());
            }

            final List<JSONObject> plugins = actionData.getDataList();

            if (null != plugins && plugins.size() > 0) {
                JSONObject jsonObject = null;
                list = new PluginList();

                List<Plugin> successPlugins = new ArrayList<Plugin>();
                for (int i = 0; i < plugins.size(); i++) {
                    jsonObject = plugins.get(i);
                    final Plugin plugin = PluginActionTaskHelper.parsePlugin(successPlugins, jsonObject);
                    if (null != plugin) {
                        successPlugins.add(plugin);
                    } else {
                        if (BaseConfiger.isDebug()) {
                            Log.e("PluginOneActionTask",
                                    "PluginOneActionTask parseData jsonObject:" + jsonObject
                                            + " exception.");
                        }
                    }
                }
                list.setPluginList(successPlugins);
            }
        }
        return list;
    }

    @Override
    protected ResultParser<PluginList> getResultParser() {

        // The task parses its own results, through parse and then parseData.
        return this;
    }

}
