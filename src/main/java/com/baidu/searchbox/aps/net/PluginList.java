/*
 * Holds the plugins parsed from one server response. The list stays null until setPluginList is
 * called, and toString joins the non-null plugins inside brackets.
 */
package com.baidu.searchbox.aps.net;

import com.baidu.searchbox.aps.base.Plugin;

import java.util.List;

public class PluginList {

    private List<Plugin> mPluginList = null;

    public PluginList(){
    }

    public List<Plugin> getPluginList(){
        return mPluginList;
    }

    public void setPluginList(List<Plugin> list){
        mPluginList = list;
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (null != mPluginList) {
            for (Plugin plugin : mPluginList) {
                if (plugin != null) {
                    sb.append(plugin.toString());
                }
            }
        }
        sb.append("];");
        return sb.toString();
    }
}
