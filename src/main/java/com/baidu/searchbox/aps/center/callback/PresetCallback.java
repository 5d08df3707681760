package com.baidu.searchbox.aps.center.callback;

import org.json.JSONObject;

/**
 * The host's part in the plugins preset in its APK: moving its older data over once, and reading
 * its own fields of each preset entry.
 */
public interface PresetCallback {

    void exportDataInHost();

    void handleParsePresetInHost(String packageName, JSONObject presetInfo);
}
