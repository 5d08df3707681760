/*
 * Fetches an emoticon package configuration as JSON, stores it in a fixed file and loads its
 * entries into the emotion package table, reporting the outcome through a DownloadHandler. run can
 * try the file already on disk first. Otherwise it checks connectivity and issues a GET whose
 * callback runs saveConfigFile and then loadConfigToDb. Both steps return false instead of
 * throwing, so each outcome handled in run becomes notifySuccess or notifyFailure when a handler
 * is given.
 */
package com.baidu.hi.download;

import android.content.Context;
import android.util.SparseArray;

import com.baidu.hi.database.EmotionPackageDBUtil;
import com.baidu.hi.entity.EmotionPackage;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.BaseHttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 下载表情配置文件，需要检查时如果本地配置可加载，不重新下载。
 * 
 */
public class EmoticonConfigLoader extends Thread {

    private static final String TAG = EmoticonConfigLoader.class.getSimpleName();

    private final String mUrl;

    /**
     * Static, so it is shared by all loader instances; run sets it to true just before the
     * request.
     */
    public static boolean connecting = false;

    final DownloadHandler callback;

    /**
     * When true, run tries the saved file before using the network.
     */
    private final boolean checkFirst;

    /**
     * Ids whose packages are marked as recommended during loading; may be null.
     */
    private final Set<Long> emoticonIds;

    public EmoticonConfigLoader(Context context, boolean check, DownloadHandler handler, String url, boolean showToast,
            Set<Long> ids) {
        this.callback = handler;
        this.mUrl = url;
        this.checkFirst = check;
        this.emoticonIds = ids;
    }

    @Override
    public void run() {

        if (checkFirst) {
            // A true result means the saved file parsed and was written to the database, so no
            // download is needed.
            Boolean res = this.loadConfigToDb();

            if (res) {
                if (callback != null) {
                    callback.notifySuccess();
                }
                return;
            }
        }

        // No request is made while offline; the failure is reported at once.
        if (!NetworkUtil.isConnected()) {
            if (callback != null) {
                callback.notifyFailure();
            }
        } else {
            LogUtil.i(TAG, "Express::Connecting..." + mUrl);
            connecting = true;
            // The request is issued from this loader thread, and the callback below does the
            // saving and loading.
            HttpClientManager.getInstance().getSync(mUrl, (Map) null, (HttpHeader[]) null,
                    (HttpCallback) new HttpCallback() {

                @Override
                public void receive(String result) {
                    if (result == null) {
                        if (callback != null) {
                            callback.notifyFailure();// 网络连接超时
                        }
                        return;
                    }
                    // The new file is written first so that loadConfigToDb reads the freshly
                    // downloaded data rather than an older copy.
                    if (saveConfigFile(result) && loadConfigToDb()) {
                        if (callback != null) {
                            callback.notifySuccess();
                        }

                    } else {
                        if (callback != null) {
                            callback.notifyFailure();// I/O异常
                        }
                    }
                }

                @Override
                public void fail(int httpStatus, String error) {
                    if (callback != null) {
                        callback.notifyFailure();
                    }
                }
            });
        }
    }

    Boolean saveConfigFile(String jsonData) {
        // Writes to a fixed path and replaces any earlier file. Any IOException, including a
        // missing directory, returns false.
        File targetFile = new File("/data/data/com.baidu.hi.duenergy/files/", "emojconfig.json");
        try {
            OutputStream fos = new FileOutputStream(targetFile);
            try {
                fos.write(jsonData.getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    Boolean loadConfigToDb() {

        ArrayList<EmotionPackage> loadPackages = new ArrayList<EmotionPackage>();

        try {

            File configFile = new File("/data/data/com.baidu.hi.duenergy/files/", "emojconfig.json");
            // With no saved config the method returns false, which in run leads to a download.
            if (!configFile.exists()) {
                return false;
            }
            InputStream inputStream = null;
            inputStream = new FileInputStream(configFile);

            String result = this.readStream(inputStream);
            inputStream.close();
            JSONObject jsonObject = new JSONObject(result);
            // optString returns an empty string for a missing key; JSONArray cannot parse that, so
            // the catch returns false.
            String arrayAsString = jsonObject.optString("emotions");
            if (arrayAsString != null) {
                JSONArray jsonArray = new JSONArray(arrayAsString);
                // An empty array still returns true but leaves the database untouched.
                if (jsonArray.length() > 0) {
                    SparseArray<EmotionPackage> items =
                            ExpressionLogic.getInstance().getEmotionPackageSparseArray();

                    LogUtil.i(TAG, "Express::parseJsonToDB size: " + jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element needs all seven keys. A missing key throws, and because
                        // replaceAll runs only after the loop, nothing is written.
                        JSONObject sonObject = jsonArray.getJSONObject(i);
                        EmotionPackage emotionPackage = new EmotionPackage();

                        emotionPackage.setEmotionId(sonObject.getInt("emo_id"));
                        emotionPackage.setName(sonObject.getString("name"));
                        emotionPackage.setDescription(sonObject.getString("desc"));
                        emotionPackage.setUrl(sonObject.getString("storepath"));
                        emotionPackage.setThumbnail(sonObject.getString("subimgpath"));
                        emotionPackage.setPrice(sonObject.getString("price"));
                        emotionPackage.setRank(sonObject.getInt("rank"));

                        // Size, status and order are copied from the package already known under
                        // this id, so a refresh keeps those local values.
                        if (items != null && items.size() > 0) {
                            EmotionPackage oldPackage = items.get(sonObject.getInt("emo_id"));
                            if (oldPackage != null) {
                                emotionPackage.setSize(oldPackage.getSize());
                                emotionPackage.setStatus(oldPackage.getStatus());
                                emotionPackage.setOrder(oldPackage.getOrder());
                            }
                        }

                        // emotionId is widened to long to match the Long set. An int argument
                        // would box to Integer and never match.
                        if (emoticonIds != null && emoticonIds.contains((long) emotionPackage.emotionId)) {
                            emotionPackage.setRecommendation(1);
                        }

                        loadPackages.add(emotionPackage);
                    }
                    if (loadPackages.size() > 0) {
                        // replaceAll only ever receives a completely parsed, non-empty list.
                        EmotionPackageDBUtil.getInstance().replaceAll(loadPackages);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private String readStream(InputStream inputStream) {
        String res = "";
        try {
            // The buffer is sized from available(), filled by one read and decoded as UTF-8. On an
            // exception the method returns the empty initial value, which JSONObject rejects, so
            // loadConfigToDb returns false.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            res = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }
}
