package com.baidu.searchbox.aps.net.callback;

/**
 * The host's handling of hot-fix patches of plugins.
 */
public interface HotfixCallback {
    /** True when the downloaded file is a hot-fix patch the host handles. */
    boolean checkPatchIfNeed(String filePath);

    /** Installs the patch; true on success. */
    boolean installHotfixPatch(String filePath);
}
