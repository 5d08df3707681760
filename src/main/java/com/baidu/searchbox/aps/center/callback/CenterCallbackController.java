/*
 * Keeps one shared controller whose getters each load a host callback on first request through
 * PluginManager.newHostCallback and cache it. The UI and preset getters fall back to do-nothing
 * implementations, so they never return null; the target activator getter has no fallback and may
 * return null. Call these after PluginManager.init, since a fallback stored before then is kept
 * for the life of the process.
 */
package com.baidu.searchbox.aps.center.callback;

import android.content.Context;

import com.baidu.searchbox.aps.base.PluginManager;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The host's callbacks for the plugin center, loaded from the classes the host names in its
 * manifest meta-data. Without them the center shows no commands and does nothing extra for
 * preset plugins.
 */
public class CenterCallbackController {

    /**
     * Meta-data keys whose values are class names of UICallback, PresetCallback and
     * TargetActivatorCallback implementations with no-argument constructors.
     */
    public static final String META_DATA_UI = "aps.plugin.callback.ui";
    public static final String META_DATA_PRESET = "aps.plugin.callback.preset";
    public static final String META_DATA_TARGET_ACTIVATOR = "aps.plugin.callback.targetactivator";

    private static CenterCallbackController sInstance;

    private UICallback uiCallback;
    private PresetCallback presetCallback;
    private TargetActivatorCallback targetActivatorCallback;

    private CenterCallbackController(Context context) {
    }

    public static synchronized CenterCallbackController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CenterCallbackController(context);
        }
        return sInstance;
    }

    public synchronized UICallback getUICallback() {
        if (uiCallback == null) {
            uiCallback = PluginManager.newHostCallback(META_DATA_UI, UICallback.class);
        }
        if (uiCallback == null) {
            uiCallback = new UICallback() {
                @Override
                public List<CommonCmd> parseCmdList(Context context, String source, String jsonString) {
                    // Collections.emptyList is immutable, so callers must not add commands to the
                    // returned list.
                    return Collections.emptyList();
                }

                @Override
                public CommonCmd parseDefaultCmd(Context context, String source, String defaultAction) {
                    // No default command exists here, so callers must handle null.
                    return null;
                }
            };
        }
        return uiCallback;
    }

    public synchronized PresetCallback getPresetCallback() {
        if (presetCallback == null) {
            presetCallback = PluginManager.newHostCallback(META_DATA_PRESET, PresetCallback.class);
        }
        if (presetCallback == null) {
            presetCallback = new PresetCallback() {
                @Override
                public void exportDataInHost() {
                }

                @Override
                public void handleParsePresetInHost(String packageName, JSONObject presetInfo) {
                }
            };
        }
        return presetCallback;
    }

    /** The host's handling of a plugin that failed to open; null when the host gives none. */
    public synchronized TargetActivatorCallback getActivatorCallback() {
        // Because nothing is stored when the host names no class, each call repeats the meta-data
        // lookup until one succeeds.
        if (targetActivatorCallback == null) {
            targetActivatorCallback = PluginManager.newHostCallback(META_DATA_TARGET_ACTIVATOR,
                    TargetActivatorCallback.class);
        }
        return targetActivatorCallback;
    }
}
