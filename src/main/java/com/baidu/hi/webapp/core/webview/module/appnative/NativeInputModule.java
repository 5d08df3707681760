/*
 * Drives the native input bar and emoji panel for a page through the web support. showEmotion and
 * showInputBar parse the call's JSON, register ResultCallback listeners under keys such as
 * LISTENER_INPUT_METHOD, and then ask the web support to show the view. The native side later
 * feeds typed text or chosen file paths into those listeners, which pass them on to the page.
 * setHeightChangeListener relays height changes, and hideInputBar hides a bar by id. Each listener
 * is registered before the matching show call.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.FileAppChooseItem;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.webapp.utils.HiModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 输入框相关
 */
public class NativeInputModule extends HiModule {

    //input切换事件
    public static final String LISTENER_INPUT_METHOD = "LISTENER_INPUT_METHOD";
    //input输入框高度变化
    public static final String LISTENER_INPUT_HEIGHT_CHANGE = "LISTENER_INPUT_HEIGHT_CHANGE";
    //webview 高度(已减去输入框区域)
    public static final String LISTENER_WEBVIEW_HEIGHT = "LISTENER_WEBVIEW_HEIGHT";

    @Override
    public String[] getMultiModule() {
        return new String[]{AppnativePlatform.APPNATIVE, AppnativePlatform.MODULE_INPUT};
    }

    @JSBridgeMethod
    public void showEmotion(JBMap callback) {
        final JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        try {
            String em = hiCallback.getDataString();
            if (em != null && em.length() > 0) {
                JSONObject obj = JSON.parseObject(em);
                if (obj != null) {
                    String id = obj.getString("id");
                    // Only a one-element list is passed to the page; empty or longer lists are
                    // ignored.
                    registerJsFunction(LISTENER_INPUT_METHOD, new ResultCallback<List<String>>() {
                        @Override
                        public void call(List<String> map) {
                            if (map != null && map.size() == 1) {
                                String em = map.get(0);
                                hiCallback.callListener(em);
                            }
                        }
                    });
                    getWebSupport().showEmotion(id);
                }
                // Success follows once the data string is non-empty, even when it parses to null
                // and no panel is shown.
                hiCallback.notifySuccess();
            } else {
                hiCallback.callFail("no data");
            }
        } catch (Exception e) {
            // Failures here carry the exception message.
            hiCallback.callFail(e.getMessage());
        }
    }

    /**
     * 功能：显示输入框
     * 签名：JSBridge.call(‘appnative.input.showInputBar’, data, callback)
     * 参数：
     * 1、id  是  输入框id
     * 2、custom_bar 否  自定义输入方式
     * 3、fixed  否  是否固定输入框在当前页面  0否/1是
     * 4、placeholer 否 输入框提示语
     * 5、disabled 否 是否可编辑  0是/1否
     * 6、becomeFirstResponder 否 是否直接弹出键盘
     * 7、value 否 输入框默认值
     * 8、file_options 否 文件选择参数
     * 9、custom_voice_input_options  否  录音参数
     */
    @JSBridgeMethod
    public void showInputBar(JBMap callback) {
        final JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        try {
            String str = hiCallback.getDataString();
            LogUtil.d("NativeInputModule", str);
            if (str != null && str.length() > 0) {
                JSONObject json = JSON.parseObject(str);
                if (json != null) {

                    boolean fixed = false;        //是否固定输入框
                    if (json.containsKey("fixed")) {
                        //该字段可选  0：平时会隐藏/1：一直都显示
                        fixed = (json.getIntValue("fixed") == 1 ? true : false);
                    }

                    String id = json.getString("id"); //输入框id
                    // A missing max_length reads as 0 and is passed on unchanged.
                    int maxCount = json.getIntValue("max_length");//输入框字数限制

                    String placeholder = json.getString("placeholder");//输入框提示文本
                    JSONArray text = json.getJSONArray("custom_bar");//自定义输入方式
                    ArrayList<String> types = null;
                    // custom_bar entries are trimmed and blank ones dropped, so [" voice ", ""]
                    // becomes ["voice"]; a missing array leaves types null rather than empty.
                    if (text != null) {
                        types = new ArrayList<>();
                        for (int i = 0; i < text.size(); i++) {
                            if (text.getString(i).trim().length() > 0) {
                                types.add(text.getString(i).trim());
                            }
                        }
                    }

                    int disable = 0;	//是否可编辑
                    if(json.containsKey("disabled")){
                        disable = json.getIntValue("disabled");
                    }

                    String value = "";   //输入框默认值
                    if(json.containsKey("value")){
                        value = json.getString("value");
                    }

                    boolean becomeFirstResponder = false;	//是否直接弹出键盘
                    if(json.containsKey("becomeFirstResponder")) {
                        // Read with getBooleanValue, so true or 1 both count.
                        becomeFirstResponder = json.getBooleanValue("becomeFirstResponder");
                    }

                    /**图片参数 */
                    List<String> fileTypes = null;	//筛选数组
                    // These defaults apply when file_options is missing or empty: one picker, no
                    // thumbnails and a size limit of 300.
                    int fileCount = 1;  //创建多个文件选择器

                    //文件缩略图
                    //0:不需要返回base64/1:需要
                    int thumb = 0;

                    //文件大小限制
                    int maxSize = 300;

                    //文件选择参数
                    if(json.containsKey("file_options")){
                        JSONObject obj = json.getJSONObject("file_options");
                        LogUtil.d("NativeInputModule", "fileoptions:" + obj.toString());
                        if (obj.size() > 0) {
                            // accept entries are kept as given, without the trimming that
                            // custom_bar gets.
                            JSONArray fileTextArray = obj.getJSONArray("accept");//文件选择框筛选
                            if (fileTextArray != null) {
                                fileTypes = new ArrayList<>();
                                for (int i = 0; i < fileTextArray.size(); i++) {
                                    fileTypes.add(fileTextArray.getString(i));
                                }
                            }
                            // multiple is clamped to 1..100: 0 or a missing key gives 1, and 250
                            // gives 100.
                            fileCount = obj.getIntValue("multiple");//创建文件选择器个数
                            if (fileCount <= 1) {
                                fileCount = 1;
                            } else if (fileCount > 100) {
                                fileCount = 100;
                            }

                            // thumb is not range-checked; only the value 1 turns thumbnails on
                            // later.
                            thumb = obj.getIntValue("thumb");
                            // maxSize outside 1..300 falls back to 300, so 500 or 0 becomes 300
                            // while 120 stays 120.
                            maxSize = ((obj.getIntValue("maxSize") <= 0 || obj.getIntValue("maxSize") > 300) ?
                                    300:obj.getIntValue("maxSize"));
                        }
                    }

                    String  voiceParams= "";	//录音相关参数
                    if(json.containsKey("custom_voice_input_options")){
                        // Voice options are kept as raw JSON text and passed on unparsed.
                        voiceParams = json.getString("custom_voice_input_options");
                    }

                    LogUtil.d("NativeInputModule", "multiple:" + fileCount
                            + " disable: " + disable
                            + " value: " + value
                            + " maxSize: " + maxSize
                            + " voiceparams: " + voiceParams);

                    // Final copies are needed because the anonymous listener below captures them.
                    final int finalThumb = thumb;
                    final int finalFileCount = fileCount;
                    registerJsFunction(LISTENER_INPUT_METHOD, new ResultCallback<List<String>>() {
                        @Override
                        public void call(List<String> map) {
                            LogUtil.d("NativeInputModule", "LISTENER_INPUT_METHOD");
                            // A one-element list is typed text. A longer list is a file choice:
                            // element 0 is skipped and paths start at index 1.
                            if (map != null && map.size() == 1) {
                                String em = map.get(0);
                                LogUtil.d("NativeInputModule", "before replace: " + em);
                                // Each backslash is doubled before sending, so a\b reaches the
                                // listener as a\\b.
                                em = em.replace("\\", "\\\\");
                                LogUtil.d("NativeInputModule", "after replace: " + em);
                                // Text goes to the page through callListener, the same channel the
                                // file results use below.
                                hiCallback.callListener(em);
                            }else if(map != null && map.size() > 1){
                                //选择了文件、图片
                                JSONObject json = new JSONObject();
                                List<FileAppChooseItem> fileItems = new ArrayList<>();

                                for(int i = 1;i < map.size();i++){
                                    File file = new File(map.get(i));
                                    // Paths that no longer exist are left out, so files may hold
                                    // fewer entries than the list.
                                    if(file.exists()){
                                        FileAppChooseItem item = new FileAppChooseItem();
                                        // The absolute path doubles as the file id.
                                        item.setFileName(file.getName());
                                        item.setFileSize(file.length());
                                        item.setMime(FileUtil.getMimeType(file.getName()));
                                        item.setFileID(file.getAbsolutePath());
                                        // Each file is read in full twice, once for the MD5 and
                                        // once for the SHA-256 digest, so large files cost two
                                        // complete reads.
                                        item.setMd5(MobileUtil.toMd5(BosFileUtil.readAllBytes(file), false));
                                        item.setSha256(StringUtil.sha256(BosFileUtil.readAllBytes(file)));

                                        // Thumbnails are added only when thumb is 1 and the MIME
                                        // type is an image type.
                                        if(finalThumb == 1
                                                && FileUtil.isImageMime(item.getMime())){
                                            //计算base64
                                            LogUtil.d("NativeInputModule", "计算文件缩略图base64");
                                            String headStr = "data:image/"
                                                    + item.getMime()
                                                    + ";base64,";

                                            // The thumbnail is the header followed by base64 from
                                            // FileUtil, which also receives the picker count.
                                            item.setThumbBase64(headStr
                                                    +FileUtil.getThumbBase64(file.getAbsolutePath()
                                                    , finalFileCount));

                                            LogUtil.d("NativeInputModule", "base64: " + item.getThumbBase64());
                                        }
                                        fileItems.add(item);
                                    }
                                }

                                // id echoes the bar id from the request, so the page can tell
                                // which bar the files belong to.
                                json.put("id", id);
                                // Serializing the beans and parsing them back yields a plain JSON
                                // array for the payload.
                                json.put("files", JSONArray.parseArray(JSON.toJSONString(fileItems)));

                                hiCallback.callListener(json);//回调给h5

                                LogUtil.d("NativeInputModule", "showinputbar: " + json.toString());
                            }
                        }
                    });

                    // The webview height callback answers through callSuccess rather than
                    // callListener, carrying the value as top_y.
                    registerJsFunction(LISTENER_WEBVIEW_HEIGHT, new ResultCallback<Integer>() {
                        @Override
                        public void call(Integer contentTop) {
                         JSONObject obj = new JSONObject();
                         obj.put("top_y", contentTop);
                            hiCallback.callSuccess(obj);
                        }
                    });
                    // The parsed options reach the web support only after both listeners are in
                    // place.
                    getWebSupport().showInputBar(id, types, fixed, maxCount, placeholder, disable, value, fileTypes, fileCount, becomeFirstResponder, maxSize, voiceParams);
                }
            } else {
                // Only an empty string fails; a body that parses to null ends without any reply.
                hiCallback.callFail("no data");
            }
        } catch (Exception e) {
            hiCallback.callFail(e.getMessage());
        }
    }

    @JSBridgeMethod
    public void setHeightChangeListener(JBMap callback) {
        final JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        try {
            // Height strings from the native side are passed as they are to the page's listener.
            registerJsFunction(LISTENER_INPUT_HEIGHT_CHANGE, new ResultCallback<String>() {
                @Override
                public void call(String map) {
                    hiCallback.callListener(map);
                }
            });
            // The listener is stored before the web support starts reporting heights.
            getWebSupport().setHeightListener();
            hiCallback.notifySuccess();
        } catch (Exception e) {
            hiCallback.callFail();
        }
    }

    @JSBridgeMethod
    public void hideInputBar(JBMap callback) {
        final JsCallbackHelper hiCallback = new JsCallbackHelper(callback);
        // id stays empty when the body parses to null, and the web support is still asked to hide.
        String id = "";
        String data = hiCallback.getDataString();
        if (data != null && data.length() > 0) {
            JSONObject obj = JSON.parseObject(data);
            if (obj != null) {
                id = obj.getString("id");
            }
            getWebSupport().hideInputBar(id);
            hiCallback.notifySuccess();
        } else {
            // An empty data string fails with no message and hides nothing.
            hiCallback.callFail();
        }
    }

}
