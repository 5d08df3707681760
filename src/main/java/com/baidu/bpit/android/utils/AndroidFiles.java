/*
 * Opens an InputStream for a URL string and picks the source by scheme. A file or files URL reads
 * an asset, a resource by type and name, or a plain path. android.resource reads a raw resource by
 * numeric id, and resource reads through the class loader. A name or id that matches nothing gives
 * null, while any other scheme throws IllegalArgumentException. The caller must close the returned
 * stream.
 */
package com.baidu.bpit.android.utils;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AndroidFiles {

    @Nullable
    public static InputStream openFileInputStreamFromUrl(
            @NonNull Context context, @NonNull String url) throws IOException {
        final Uri uri = Uri.parse(url);
        InputStream inputStream = null;
        if ("file".equals(uri.getScheme()) || "files".equals(uri.getScheme())) {
            if (uri.getPath().startsWith("/android_asset/")) {// 读assets中的文件

                String fileName = uri.getPath().replace("/android_asset/", "");
                inputStream = context.getAssets().open(fileName);
            } else if (uri.getPath().startsWith("/android_res/")) {// 按类型和名称读res中的资源
                List<String> urlSegments = uri.getPathSegments();
                if (urlSegments.size() >= 3) {
                    String urlSegment = urlSegments.get(1);
                    String resId = urlSegments.get(2);
                    resId = normalizeResourceName(resId);

                    int resType = context.getResources().getIdentifier(resId, urlSegment, context.getPackageName());
                    if (resType > 0) {
                        inputStream = context.getResources().openRawResource(resType);
                    }
                }
            } else {

                File file = new File(uri.getPath());
                inputStream = new FileInputStream(file);
            }
        } else if ("android.resource".equals(uri.getScheme())) {

            // Needs at least one path segment and reads the last as a numeric id. A non-numeric
            // or non-positive id yields null.
            List<String> urlSegments = uri.getPathSegments();
            if (urlSegments.size() >= 1) {
                String urlSegment = urlSegments.get(0);

                try {
                    int resType = Integer.parseInt(urlSegments.get(urlSegments.size() - 1));
                    if (resType > 0) {
                        inputStream = context.getResources().openRawResource(resType);
                    }
                } catch (NumberFormatException e) {
                }

            }

        } else if ("resource".equals(uri.getScheme())) {
            // 从当前classloader中读取资源，路径为绝对路径
            inputStream = context.getClass().getResourceAsStream(uri.getPath());
        } else {
            throw new IllegalArgumentException("Cannot find resource " + url + ", we support following schemes: " +
                    "file:///android_asset " +
                    "file:///android_res/deftype/name " +
                    "resource://java_resource_path " +
                    "android.resource://package_name/resId");
        }
        return inputStream;
    }

    /**
     * Drops the last extension, so "a.b.c" becomes "a.b". A name with no dot, or with its only dot
     * first such as ".x", is returned unchanged.
     */
    private static String normalizeResourceName(String resId) {
        try {
            int itemIndex = resId.lastIndexOf(".");
            if (itemIndex > 0 && itemIndex < resId.length()) {
                resId = resId.substring(0, itemIndex);
            }
        } catch (Exception e) {
        }
        return resId;
    }
}
