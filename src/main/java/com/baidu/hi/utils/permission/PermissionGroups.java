/*
 * Holds the fine-grained permission groups that requests are built from and that the dialog and
 * requester match against, plus membership helpers. Matching is by string equality through
 * List.contains.
 */
package com.baidu.hi.utils.permission;

import android.Manifest;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * 全部可能需要申请权限的**尽可能细的**权限组
 */
public class PermissionGroups {
    /**
     * On API 16 and later the group holds both read and write external storage. Below that only
     * the write permission is listed, since READ_EXTERNAL_STORAGE arrived in API 16. Set once in
     * the static initializer.
     */
    public static String[] storagePermissions;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            storagePermissions = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            storagePermissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    public static String[] phoneStatePermissions = new String[] {
                    Manifest.permission.READ_PHONE_STATE
    };

    public static String[] cameraPermissions = new String[] {
                    Manifest.permission.CAMERA
    };

    public static String[] contactsPermissions = new String[] {
                    Manifest.permission.READ_CONTACTS
    };

    public static String[] locationPermissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static String[] microphonePermissions = new String[] {
                    Manifest.permission.RECORD_AUDIO
    };

    public static String[] callPhonePermissions = new String[] {
                    Manifest.permission.CALL_PHONE
    };

    public static String[] callLogPermissions = new String[] {
            Manifest.permission.READ_CALL_LOG
    };

    public static String[] calendarPermissions = new String[] {
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
    };

    public static String[] smsPermissions = new String[] {
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS
    };

    /**
     * True only if every group member is in the list, and an empty group gives true. For example,
     * the list [CAMERA] checked against the location group gives false.
     */
    public static boolean containsAll(List<String> currentList, String[] permissionGroup) {
        for (String permission : permissionGroup) {
            if (!currentList.contains(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps the array in a list view and delegates, so arrays and lists match the same way.
     */
    public static boolean containsAny(String[] permissions, String[] permissionGroup) {
        return containsAny(Arrays.asList(permissions), permissionGroup);
    }

    /**
     * Returns true on the first group member found in the list; an empty group or an empty list
     * gives false. For example, [ACCESS_COARSE_LOCATION] checked against the location group gives
     * true.
     */
    public static boolean containsAny(List<String> currentList, String[] permissionGroup) {
        for (String permission : permissionGroup) {
            if (currentList.contains(permission)) {
                return true;
            }
        }
        return false;
    }

}
