package com.baidu.searchbox.aps.center.callback;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.List;
import java.util.Set;

/**
 * The host's say in the plugin center's screens: the commands a plugin offers, extra rows of the
 * list, plugins to hide, the screens' transitions, and their lifecycle. Only the commands must be
 * given; the rest defaults to the center's own behaviour.
 */
public abstract class UICallback {

    /** The commands of a plugin (source), from the plugin's command list (JSON). */
    public abstract List<CommonCmd> parseCmdList(Context context, String source, String jsonString);

    /** The plugin's default command, or null when it has none. */
    public abstract CommonCmd parseDefaultCmd(Context context, String source, String defaultAction);

    /** Rows the host adds to the installed part of the list; null for none. */
    public List<ListItem> getExtraInstalledListItems(Activity activity) {
        return null;
    }

    /** Rows the host adds to the not-installed part of the list; null for none. */
    public List<ListItem> getExtraUninstalledListItems(Activity activity) {
        return null;
    }

    /** Packages the list leaves out; null for none. */
    public Set<String> getFilterList() {
        return null;
    }

    /** Transition animations of the center's screens; 0 keeps the system's. */
    public int getStartEnterAnim(Context context) {
        return 0;
    }

    public int getStartExitAnim(Context context) {
        return 0;
    }

    public int getEndEnterAnim(Context context) {
        return 0;
    }

    public int getEndExitAnim(Context context) {
        return 0;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState, PageType pageType) {
    }

    public void onActivityStarted(Activity activity, PageType pageType) {
    }

    public void onActivityResumed(Activity activity, PageType pageType) {
    }

    public void onActivityPaused(Activity activity, PageType pageType) {
    }

    public void onActivityStopped(Activity activity, PageType pageType) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState, PageType pageType) {
    }

    public void onActivityDestroyed(Activity activity, PageType pageType) {
    }

    /** A command of a plugin shown in the center: its title and what a tap does. */
    public static class CommonCmd {

        public interface OnClickListener {
            void onClick();
        }

        private final String packageName;
        public String name;
        public OnClickListener listener;

        /** @param packageName the plugin the command belongs to */
        public CommonCmd(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /** A row the host adds to the center's list. */
    public static class ListItem {
        private static int sNextId = 0;

        private final int id;
        public String name;
        public Drawable icon;
        public CommonCmd.OnClickListener enterListener;
        public CommonCmd.OnClickListener openListener;
        public CommonCmd.OnClickListener installListener;

        public ListItem() {
            synchronized (ListItem.class) {
                id = sNextId++;
            }
        }

        public int getId() {
            return id;
        }
    }

    /** Which screen of the center an event is about (1 the list, 2 a plugin's page) and its plugin. */
    public static class PageType {
        public final int type;
        public final String packageName;

        public PageType(int type, String packageName) {
            this.type = type;
            this.packageName = packageName;
        }
    }
}
