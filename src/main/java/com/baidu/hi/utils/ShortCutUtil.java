/*
 * Adds a home-screen shortcut that opens a given activity class, using the pin-shortcut API from
 * Android O and the legacy launcher install broadcast before that.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.Toast;

/**
 * 桌面快捷方式。
 */
public final class ShortCutUtil {

    private ShortCutUtil() {
    }

    /**
     * 为 target 界面添加桌面快捷方式
     *
     * @param nameRes    快捷方式名字
     * @param existRes   快捷方式已存在时的提示
     * @param iconRes    图标
     * @return 已发出添加请求时为 true；已存在或系统不支持时为 false
     */
    public static boolean addShortCut(Activity activity, Class<?> target, int nameRes, int existRes, int iconRes) {
        Intent launch = new Intent(activity, target);
        launch.setAction(Intent.ACTION_MAIN);
        // The target's class name is the shortcut id, so each target activity gets at most one
        // pinned shortcut and the loop below can detect it.
        String id = target.getName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
            if (manager == null || !manager.isRequestPinShortcutSupported()) {
                return false;
            }
            // An existing pinned shortcut with this id triggers the "already exists" toast instead
            // of a second request.
            for (ShortcutInfo info : manager.getPinnedShortcuts()) {
                if (id.equals(info.getId())) {
                    Toast.makeText(activity, existRes, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            ShortcutInfo info = new ShortcutInfo.Builder(activity, id)
                    .setShortLabel(activity.getString(nameRes))
                    .setIcon(Icon.createWithResource(activity, iconRes))
                    .setIntent(launch)
                    .build();
            // With a null callback the app is not told whether the user accepted; true only means
            // the system took the request.
            return manager.requestPinShortcut(info, null);
        }
        // Below O the launcher is asked by broadcast, and "duplicate" false asks it not to add a
        // second copy. True is returned once the broadcast is sent, whether or not the launcher
        // acts on it.
        Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        install.putExtra("duplicate", false);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(nameRes));
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, iconRes));
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        activity.sendBroadcast(install);
        return true;
    }
}
