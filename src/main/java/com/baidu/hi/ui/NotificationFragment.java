/*
 * Keeps two maps from preference key to badge ImageView and shows or hides each badge from the
 * integer stored under its key. initNotificationMaps must run before the add methods, because adds
 * are dropped while the maps are null. updateNotifications refreshes both groups, and the groups
 * differ only in how a missing value is treated.
 */
package com.baidu.hi.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.LogUtil;

import java.util.HashMap;

public abstract class NotificationFragment extends Fragment {
    private static final String TAG = NotificationFragment.class.getSimpleName();

    /**
     * Static badges are shown when their key has no stored value; dynamic badges are hidden in
     * that case.
     */
    private HashMap<String, ImageView> staticNotificationMap;
    private HashMap<String, ImageView> dynamicNotificationMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Safe to call again: an existing map is kept, so views registered earlier are not lost.
     */
    void initNotificationMaps() {
        if (staticNotificationMap == null) {
            staticNotificationMap = new HashMap<String, ImageView>();
        }
        if (dynamicNotificationMap == null) {
            dynamicNotificationMap = new HashMap<String, ImageView>();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Static badges are refreshed before dynamic ones; the two passes do not depend on each other.
     */
    void updateNotifications() {
        updateStaticNotification();
        updateDynamicNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void updateStaticNotification() {
        LogUtil.i(TAG, "NEWTAB::BaseFragment::updateStaticNotification");
        if (staticNotificationMap != null && staticNotificationMap.size() > 0) {
            for (String notificationKey : staticNotificationMap.keySet()) {
                ImageView notificationImage = staticNotificationMap.get(notificationKey);
                if (notificationImage != null) {
                    int notificationInt = PreferenceUtil.getNotificationIntOrMinusOne(notificationKey);
                    // Minus one is what the preference lookup returns when nothing is stored. So a
                    // key with no value shows the badge, as does a stored 1, while a stored 0 or 2
                    // hides it.
                    if (notificationInt == -1
                            || notificationInt == 1) {
                        notificationImage.setVisibility(View.VISIBLE);
                    } else {
                        notificationImage.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    void updateDynamicNotification() {
        LogUtil.i(TAG, "NEWTAB::BaseFragment::updateDynamicNotification");
        if (dynamicNotificationMap != null && dynamicNotificationMap.size() > 0) {
            for (String notificationKey : dynamicNotificationMap.keySet()) {
                ImageView notificationImage = dynamicNotificationMap.get(notificationKey);
                if (notificationImage != null) {
                    int notificationInt = PreferenceUtil.getNotificationIntOrMinusOne(notificationKey);
                    // Only a stored 1 shows the badge here. A missing value (-1) hides it, which
                    // is the opposite of the static case.
                    if (notificationInt == 1) {
                        notificationImage.setVisibility(View.VISIBLE);
                    } else {
                        notificationImage.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Reusing a key replaces the earlier view. Calling this before initNotificationMaps does
     * nothing.
     */
    void addStaticNotification(String key, ImageView notificationView) {
        if (staticNotificationMap != null) {
            staticNotificationMap.put(key, notificationView);
        }
    }

    void addDynamicNotification(String key, ImageView notificationView) {
        if (dynamicNotificationMap != null) {
            dynamicNotificationMap.put(key, notificationView);
        }
    }

}
