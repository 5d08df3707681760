/*
 * Bridges picture features under appnative and pic: taking a photo, picking from the gallery,
 * tracking and starting uploads, and opening a full-screen preview. takePic and pickPics first
 * fetch an id asynchronously through the upload logic singleton. Only in its success callback do
 * they parse options, register the result listener and ask the web support object to open the
 * camera or the picker. The upload methods work on lids lists held by the upload logic:
 * addUploadStatusListener sets the watched lids, removeUploadStatusListener clears them, and
 * startUpload and getUploadStatus act on the lids they are given. show turns the page's file list
 * into URL arrays and starts the preview activity.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.activities.album.PreviewWebImageDetails;
import com.baidu.hi.entity.json.PicJsMethodParamsEntity;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.PicUploadLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.WaitDialogUtil;
import com.baidu.hi.webapp.core.webview.presenters.PicsFastJson;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.webapp.utils.HiModule;

import org.json.JSONException;
import org.json.JSONObject;

public class NativePicModule extends HiModule {
    private static final String TAG = "NativePicModule";

    /**
     * Keys under which the camera, picker and upload-status listeners are registered.
     */
    public static final String LISTENER_TAKE_PIC = "LISTENER_TAKE_PIC";
    public static final String LISTENER_PICK_PIC = "LISTENER_PICK_PIC";
    public static final String LISTENER_UPLOAD_STATUS = "LISTENER_UPLOAD_STATUS";

    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative", "pic"};
    }

    @JSBridgeMethod
    public void takePic(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        // The id comes back asynchronously, so every reply for this request is sent from the
        // callbacks, not from takePic itself.
        PicUploadLogic.getInstance().fetchCorporateId(new PicUploadLogic.UploadIdCallback() {
            @Override
            public void onSuccess(long imId) {
                try {
                    String dataJSON = hiMap.getDataString();
                    // A null or malformed data string throws here and is reported as "parameter
                    // error".
                    JSONObject js = new JSONObject(dataJSON);
                    // An option is on only when it is present and at least 1, so {"thumb":2} turns
                    // it on while {"thumb":0} or a missing key leaves it off. A non-numeric value
                    // throws.
                    boolean thumb = js.has("thumb") && js.getInt("thumb") >= 1;
                    boolean original = js.has("original") && js.getInt("original") >= 1;

                    registerJsFunction(LISTENER_TAKE_PIC, new ResultCallback<String>() {
                        @Override
                        public void call(String param) {
                            hiMap.callListener(param);
                        }
                    });
                    // A false result means the host cannot take pictures, which the page sees as a
                    // failure distinct from bad parameters.
                    if (getWebSupport().takePic(imId, thumb, original, null)) {
                        hiMap.callSuccess("success");
                    } else {
                        hiMap.callFail("function 'takePic' not support");
                    }
                } catch (Exception e) {
                    hiMap.callFail("parameter error");
                }
            }

            @Override
            public void onFailure(String errMsg) {
                hiMap.callFail(errMsg);
            }
        });
        // Shown right after the id request is issued. pickPics dismisses this same dialog.
        WaitDialogUtil.showWaitDialog();
    }

    @JSBridgeMethod
    public void pickPics(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        // Closes the shared wait dialog that takePic shows.
        WaitDialogUtil.dismissWaitDialog();
        PicUploadLogic.getInstance().fetchCorporateId(new PicUploadLogic.UploadIdCallback() {
            @Override
            public void onSuccess(long imId) {
                String dataJSON = hiMap.getDataString();
                if (!TextUtils.isEmpty(dataJSON)) {
                    // Defaults used when the data lacks a key or fails to parse.
                    int maxLimit = 1;
                    boolean thumb = false;
                    boolean original = false;
                    try {
                        JSONObject js = new JSONObject(dataJSON);
                        // keep the picture count within 1..9
                        if (js.has("maxLimit")) {
                            maxLimit = js.getInt("maxLimit");
                            // For example 12 becomes 9, 0 or -3 becomes 1, and any value from 1 to
                            // 9 is kept.
                            if (maxLimit > 9) {
                                maxLimit = 9;
                            } else if (maxLimit <= 0) {
                                maxLimit = 1;
                            }
                        }
                        if (js.has("thumb") && js.getInt("thumb") >= 1) {
                            thumb = true;
                        } else {
                            thumb = false;
                        }
                        if (js.has("original") && js.getInt("original") >= 1) {
                            original = true;
                        } else {
                            original = false;
                        }
                    } catch (JSONException e) {
                        // A parse error is only logged. The picker still opens with whatever
                        // options were set before the error, for example a parsed maxLimit with
                        // thumb left off.
                        LogUtil.d(TAG, e.getMessage());
                    }


                    // Here the helper itself is registered as the listener, unlike takePic, which
                    // wraps it in a callback.
                    registerJsFunction(LISTENER_PICK_PIC, hiMap);
                    if (getWebSupport().picPics(imId, maxLimit, thumb, original, null)) {
                        hiMap.callSuccess("success");
                    } else {
                        hiMap.callFail("function 'pickPics' not support");
                    }
                } else {
                    // Empty data fails without opening the picker, whereas takePic reaches a
                    // failure for the same case through its exception path.
                    hiMap.callFail("parameter error");
                }


            }

            @Override
            public void onFailure(String errMsg) {
                hiMap.callFail(errMsg);
            }
        });


    }

    @JSBridgeMethod
    public void addUploadStatusListener(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        // Maps the data to an entity whose lids list names the uploads to watch.
        PicJsMethodParamsEntity paramsEntity = JSON.parseObject(hiMap.getDataString(), PicJsMethodParamsEntity.class);

        // Null data, a missing list and an empty list all fail with the same message.
        if (paramsEntity != null && paramsEntity.getLids() != null && !paramsEntity.getLids().isEmpty()) {
            registerJsFunction(LISTENER_UPLOAD_STATUS, hiMap);
            // Hands the lids to the upload logic, which keeps the watched set that
            // removeUploadStatusListener clears.
            PicUploadLogic.getInstance().setWatchedLids(paramsEntity.getLids());
            hiMap.callSuccess("success");
        } else {
            hiMap.callFail("lids must not empty");
        }
    }

    /**
     * Clears the watched lids only; it takes no data and sends no reply.
     */
    @JSBridgeMethod
    public void removeUploadStatusListener() {
        PicUploadLogic.getInstance().clearWatchedLids();
    }

    @JSBridgeMethod
    public void startUpload(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        PicJsMethodParamsEntity paramsEntity = JSON.parseObject(hiMap.getDataString(), PicJsMethodParamsEntity.class);

        if (paramsEntity != null && paramsEntity.getLids() != null && paramsEntity.getLids().size() != 0) {
            // Success is reported as soon as the upload logic has been given the lids.
            PicUploadLogic.getInstance().startUpload(paramsEntity.getLids());
            hiMap.notifySuccess();
        } else {
            hiMap.callFail("lids must not empty");
        }
    }

    @JSBridgeMethod
    public void getUploadStatus(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        PicJsMethodParamsEntity paramsEntity = JSON.parseObject(hiMap.getDataString(), PicJsMethodParamsEntity.class);

        if (paramsEntity != null && paramsEntity.getLids() != null && paramsEntity.getLids().size() != 0) {

            try {
                // Replies with the status of the given lids, as JSON text built by the upload
                // logic.
                hiMap.callSuccess(PicUploadLogic.getInstance().getEntitiesJson(paramsEntity.getLids()).toString());
            } catch (JSONException e) {
                hiMap.callFail(e.getMessage());
            }
        } else {
            hiMap.callFail("lids must not empty");
        }
    }

    @JSBridgeMethod
    public void show(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        try {
            // A parse error, or any failure while building the arrays, is reported with the
            // exception message.
            PicsFastJson entity = JSON.parseObject(hiMap.getDataString(), PicsFastJson.class);

            String[] urls = null;
            if (entity != null) {
                // When files are given, their urls fill the array in order. If any file lacks a
                // url, the whole array is replaced by the separate urls field, so files [a, null]
                // give the urls field while files [a, b] give {a, b}.
                if (entity.getFiles() != null) {
                    urls = new String[entity.getFiles().size()];
                    for (int i = 0; i < entity.getFiles().size(); i++) {
                        if (entity.getFiles().get(i).getUrl() == null) {
                            urls = entity.getUrls();
                            break;
                        }
                        urls[i] = entity.getFiles().get(i).getUrl();
                    }
                    gotoShowPhotoActivity(getContext(), entity.getThumbs(), urls, entity.getPosition());
                } else {
                    gotoShowPhotoActivity(getContext(), entity.getThumbs(), entity.getUrls(), entity.getPosition());
                }
                // Success is sent even when gotoShowPhotoActivity returns early without opening
                // anything.
                hiMap.notifySuccess();
            } else {
                hiMap.callFail();
            }
        } catch (Exception e) {
            hiMap.callFail(e.getMessage());
        }

    }

    /**
     * Opens the preview activity with thumbnails, URLs and the starting index. The index is put
     * both in the bundle and as a separate extra.
     */
    private static void gotoShowPhotoActivity(final Context context, final String[] thumbs,
                                    final String[] urls, final int position) {
        // Nothing opens without a context or URLs, or when the position is past the end, for
        // example position 3 with three URLs.
        if (context == null || urls == null || position >= urls.length) {
            return;
        }
        Intent intentimg = new Intent();
        Bundle bundle = new Bundle();
        bundle.putStringArray("key_image_thumbs", thumbs);
        bundle.putStringArray("key_image_url", urls);
        bundle.putInt("position", position);
        intentimg.putExtra("key_image_position", position);
        intentimg.putExtras(bundle);
        // Marks the launch as coming from a web view.
        intentimg.putExtra("start_activity_from",
                "start_activity_from_webview");
        intentimg.setClass(context, PreviewWebImageDetails.class);
        context.startActivity(intentimg);
    }
}
