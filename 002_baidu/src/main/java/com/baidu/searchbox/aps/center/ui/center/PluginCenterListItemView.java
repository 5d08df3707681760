package com.baidu.searchbox.aps.center.ui.center;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class PluginCenterListItemView extends android.widget.LinearLayout {
    public PluginCenterListItemView(android.content.Context context, String packageName) {
        super(context);
    }
}
