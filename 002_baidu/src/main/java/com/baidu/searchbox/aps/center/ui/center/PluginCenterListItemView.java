package com.baidu.searchbox.aps.center.ui.center;

/**
 * A row of the plugin center's list.
 */
public class PluginCenterListItemView extends android.widget.LinearLayout {
    public PluginCenterListItemView(android.content.Context context, String packageName) {
        super(context);
    }
}
