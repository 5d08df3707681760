package com.baidu.searchbox.aps.center.init.manager.preset;

import com.baidu.searchbox.aps.base.Plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin that ships inside the host's APK, as the preset file describes it, with the CPUs it is
 * built for.
 */
public class PresetPlugin extends Plugin {

    /** The CPUs the preset APK runs on; none means any. */
    public List<CpuMatchRule> cpuMatchRules;

    public PresetPlugin(String packageName) {
        super(packageName);
    }

    public PresetPlugin(PresetPlugin other) {
        super(other);
        cpuMatchRules = other.cpuMatchRules == null ? null : new ArrayList<>(other.cpuMatchRules);
    }

    /** A CPU the APK is built for: the model text must appear in the device's, and the feature too when given. */
    public static class CpuMatchRule {
        public String model;
        public String feature;
    }
}
