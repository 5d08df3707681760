/*
 * Builds the session config JSON text from the raw asset config for a given context, returning
 * null if the context is null or the text is empty. It sets client.imversion, then either replaces
 * the whole host object with the single debug server from DebugSetConfig or, when a
 * HostReplacement is active, rewrites the host names and ports through it. Finally it copies the
 * current LogUtil levels into the debug object. A JSONException stops the remaining steps, but any
 * object that was parsed and is non-empty is still returned with the changes made so far.
 */
package com.baidu.hi.push.hicore;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.hi.push.util.PackageUtil;
import com.baidu.hi.utils.DebugSetConfig;
import com.baidu.hi.utils.HostReplacement;
import com.baidu.hi.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionConfigBuilder {

    public String buildSessionConfig(@Nullable Context context, @Nullable String config, @Nullable HostReplacement replacement) {
        if (context == null) {
            return null;
        }

        String rc = null;
        if (TextUtils.isEmpty(config)) {
            return null;
        }

        JSONObject config_json = null;
        try {
            config_json = new JSONObject(config);
            // getJSONObject throws if "client" is missing, which skips every later step, so the
            // null check does not guard against that case.
            JSONObject jsonObject = config_json.getJSONObject("client");
            if (null != jsonObject) {
                jsonObject.put("imversion", PackageUtil.getIMVersion(context));
            }

            // 检查本地配置文件是否存在
            if (DebugSetConfig.getInstance().hasConfigFile()) {
                // The debug server replaces the whole host object, so keys such as
                // host_name_static are dropped too. The port is stored as a string here, whereas
                // the replacement branch stores ports as numbers.
                JSONObject serverObj = new JSONObject();
                JSONArray nameArray = new JSONArray();
                nameArray.put(DebugSetConfig.getInstance().getServerUrl());
                serverObj.put("host_name", nameArray);
                JSONArray portArray = new JSONArray();
                portArray.put(Integer.toString(DebugSetConfig.getInstance().getServerPort()));
                serverObj.put("host_port", portArray);
                config_json.put("host", serverObj);
            } else {
                if (replacement == null || replacement.hasReplacement == false) {
                    //NOOP
                } else {
                    // Assumes "host" holds a "host_name" array; if either is missing a
                    // JSONException is thrown.
                    JSONObject host = config_json.getJSONObject("host");
                    host.remove("host_name_static");
                    JSONArray host_names = host.getJSONArray("host_name");
                    Set<String> hostNameSet = new HashSet<>();
                    Set<Integer> hostPortSet = new HashSet<>();
                    for (int index = 0; index < host_names.length(); index++) {
                        Uri uri = Uri.parse(replacement.getUrl("http://" + host_names.getString(index)));
                        String host_name = uri.getHost();
                        if (host_name != null) {
                            hostNameSet.add(host_name);
                        }
                        int port = uri.getPort();
                        if (port != -1) {
                            hostPortSet.add(port);
                        }
                    }

                    // The HashSets remove duplicates but do not keep order, so the new host_name
                    // and host_port arrays can list entries in any order, and the two lists are
                    // not paired by position.
                    JSONArray new_host_names = new JSONArray();
                    for (String hostName : hostNameSet) {
                        new_host_names.put(hostName);
                    }

                    host.put("host_name", new_host_names);
                    host.remove("host_name_p1");

                    JSONArray new_host_port = new JSONArray();
                    for (Integer port : hostPortSet) {
                        new_host_port.put(port);
                    }
                    host.put("host_port", new_host_port);
                    config_json.put("host", host);
                }
            }

            JSONObject debugObject = config_json.getJSONObject("debug");
            if (null != debugObject) {
                debugObject.put("logcatlevel", LogUtil.getLogcatLevel());
                debugObject.put("fileloglevel", LogUtil.getFileLogLevel());
            }
        } catch (final JSONException e) {
            LogUtil.e("HiCoreConfig", "GetHicoreSessionConfig", e);
        }

        // An empty object yields null, so the caller treats it like a failed build.
        if (config_json != null && (config_json.length() > 0)) {
            rc = config_json.toString();
        }
        return rc;
    }
}
