/*
 * Requests the full plugin list and parses the reply into a PluginList. The task is its own
 * ResultParser, so ActionBaseTask's body parser calls parse once the server reports success.
 * getParamList runs on the worker thread and sends the channel, API level, device id, host version
 * and CPU info. When setPackageVersions was called first, it also sends a JSON array describing
 * each known plugin's version and APK hash. parseData runs every returned JSON object through
 * PluginActionTaskHelper.parsePlugin and keeps the ones it accepts.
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
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginListActionTask extends ActionBaseTask<PluginList> implements
        ResultParser<PluginList> {

    private static final RequestType REQUEST_TYPE = RequestType.LIST;

    /**
     * Maps package name to update version for plugins the caller already has; when null, the items
     * parameter is left out. It is read on the worker thread, so it must be set before execute.
     */
    private Map<String, Long> packageVersions;

    public PluginListActionTask(Context context) {
        super(context, REQUEST_TYPE);
    }

    @Override
    public PluginList parse(ResponseData responseData) {

        return parseData(responseData);
    }

    @Override
    protected List<NetResponse<?>> getParamList() {

        final List<NetResponse<?>> list = new ArrayList<NetResponse<?>>(1);

        try {
            list.add(new NetResponse<String>("channel_id", getChannel()));

            list.add(new NetResponse<Integer>("api_level", Build.VERSION.SDK_INT));

            // Each item looks like {"pkg":name,"update_v":"7","md5":hash}. An empty map still
            // sends items as "[]".
            if (null != this.packageVersions) {
                JSONArray items = new JSONArray();
                final Set<String> packageNameSet = this.packageVersions.keySet();
                if (null != packageNameSet) {
                    for (String packageName : packageNameSet) {
                        if (!TextUtils.isEmpty(packageName)) {
                            if (BaseConfiger.isDebug()) {
                                Log.d("PluginListActionTask", "getParamList: packageName="
                                        + packageName);
                            }
                            // Every non-empty key must map to a non-null version, since longValue
                            // is called on it directly.
                            long version = packageVersions.get(packageName).longValue();
                            JSONObject item = new JSONObject();
                            item.put("pkg", packageName);
                            item.put("update_v", String.valueOf(version));
                            String path = NetBaseUtils.getPluginPath(context, packageName);
                            // md5 is added only when NetBaseUtils.getPluginPath returns a path and
                            // the file there exists; the whole APK is hashed on this worker
                            // thread.
                            if (!TextUtils.isEmpty(path)) {
                                final File pluginApkFile = new File(path);
                                if (pluginApkFile.exists()) {
                                    final String md5 = CommonUtils.toMd5(pluginApkFile, false);
                                    if (BaseConfiger.isDebug()) {
                                        Log.d("PluginListActionTask",
                                                "getParamList: packageName="
                                                        + packageName + ", md5=" + md5);
                                    }
                                    item.put("md5", md5);
                                }
                            }
                            items.put(item);
                        }
                    }
                }

                list.add(new NetResponse<String>("items", items.toString()));
            }

            // 获取 CUID
            list.add(new NetResponse<String>("cuid", NetBaseUtils.getCuid(context)));
            // 获取宿主版本
            int hostVersionCode = CommonUtils.getAppVersion(context);

            // host_version is omitted when CommonUtils.getAppVersion returns a negative value.
            if (hostVersionCode >= 0) {
                list.add(new NetResponse<String>("host_version",
                        String.valueOf(hostVersionCode)));
            }

            // CPU architecture and features travel together as one JSON string in the query
            // parameter.
            JSONObject queryJsonObj = new JSONObject();
            queryJsonObj.put("cpu_arch", NetBaseUtils.CpuInfo.getArch());
            queryJsonObj.put("cpu_feature", NetBaseUtils.CpuInfo.getFeatures());
            list.add(new NetResponse<String>("query", queryJsonObj.toString()));
        } catch (JSONException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setPackageVersions(Map<String, Long> packageVersions) {
        this.packageVersions = packageVersions;
    }

    // 解析接收到的PluginList
    public PluginList parseData(ResponseData actionData) {
        PluginList list = null;
        // 用actionData里加载的dataset，从json中解析打包PluginList
        if (actionData != null) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginListActionTask", "parseData actionData: " + actionData.toString());
            }
            final List<JSONObject> plugins = actionData.getDataList();

            if (null != plugins && plugins.size() > 0) {
                if (BaseConfiger.isDebug()) {
                    Log.e("PluginListActionTask",
                            "PluginListActionTask parseData dataset.size():" + plugins.size());
                }
                list = new PluginList();
                final List<Plugin> successPlugins = new ArrayList<Plugin>();
                for (int i = 0; i < plugins.size(); i++) {
                    final Plugin plugin = PluginActionTaskHelper.parsePlugin(successPlugins, plugins.get(i));
                    if (null != plugin) {
                        if (BaseConfiger.isDebug()) {
                            Log.e("PluginListActionTask",
                                    "PluginListActionTask parseData plugin:" + plugin.toString());
                        }
                        successPlugins.add(plugin);
                    }
                }
                list.setPluginList(successPlugins);
            }
        }
        return list;
    }

    @Override
    protected ResultParser<PluginList> getResultParser() {

        // The task itself does the result parsing, through parse and then parseData.
        return this;
    }
}
