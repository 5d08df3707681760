/*
 * Previews a local video before it is sent. The intent supplies the file path, an id for the
 * thumbnail and, for web input, the caller's class name and a list of accepted extensions. Tapping
 * the control icon plays the file. The forward button runs a chain of checks (size, file presence,
 * accepted extension, network) and then sendVideoMessage. That method either hands the path back
 * to a web page through a JavaScript call or sends it into the current chat, and in both cases it
 * finishes the page.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 预览视频的详情页面，准备发送用的
 */
public class PreviewVideoDetailsForSend extends BaseActivity {

    /**
     * Keys for the intent extras; initParam reads the same keys as string literals.
     */
    public static final String PARAMS_VIDEO_ID = "video_id";
    public static final String PARAMS_VIDEO_PATH = "video_path";
    private ImageView displayImg;
    private ImageView controlImg;
    private Button backBtn;
    private Button forwardBtn;
    String videoPath;
    /**
     * Extra that names the caller; the exact value HiWebInputView switches sending to the
     * JavaScript path.
     */
    private static final String FROM_CLASS_NAME = "from_class_name";
    /**
     * Replaced in initParam by the extra, which is null when the caller gives none; each use
     * checks for null.
     */
    String fromClassName = "";
    /**
     * Allowed file extensions from the accept extra; null means no filter is applied.
     */
    List<String> acceptArray = null;

    /**
     * The same free-data tip as on the receive page, a Button here; message 131128 toggles it.
     */
    Button freeDataTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.preview_video_detail_send;
    }

    @Override
    protected void initView(Context context) {
        //初始化各个控件
        freeDataTips = (Button) findViewById(R.id.free_data_tips_in_video_preview);
        displayImg = (ImageView) findViewById(R.id.image_img);
        controlImg = (ImageView) findViewById(R.id.control_img);
        forwardBtn = (Button) findViewById(R.id.bottom_forward_btn);
        backBtn = (Button) findViewById(R.id.back_btn);
        if (HolyCardLogic.getInstance().isFreeStatus()) {
            freeDataTips.setVisibility(View.VISIBLE);
        } else {
            freeDataTips.setVisibility(View.GONE);
        }
    }

    @Override
    protected void checkFling(int type) {
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("video_path");
        // A missing id falls back to 0 and is passed to the thumbnail loader unchanged.
        long videoId = intent.getLongExtra("video_id", 0);

        ImageLoader2.getInstance().loadDefaultImageByKey(videoId, 16, 3,
                96, displayImg, "PreviewVideoDetailsForSend");

        fromClassName = intent.getStringExtra(FROM_CLASS_NAME);
        acceptArray = intent.getStringArrayListExtra("accept");
    }

    private final Handler mUIHandler = new PreviewVideoDetailsForSendHandler(this);

    @Override
    protected Handler initHandler() {
        return mUIHandler;
    }

    /**
     * Same weak-reference handler as on the receive page; message 131128 needs a non-null Boolean
     * in obj.
     */
    private static class PreviewVideoDetailsForSendHandler extends Handler {
        private final WeakReference<PreviewVideoDetailsForSend> activityRef;

        PreviewVideoDetailsForSendHandler(PreviewVideoDetailsForSend activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewVideoDetailsForSend activity = activityRef.get();
            if (null != activity) {
                switch (msg.what) {
                    case 131128:
                        boolean isFree = (boolean) msg.obj;
                        activity.freeDataTips.setVisibility(isFree ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }
    }

    @Override
    protected void initListener(Context context) {

        controlImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Plays only an existing file; an empty or missing path makes the tap do nothing.
                if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
                    SystemIntentUtil.playMedia(PreviewVideoDetailsForSend.this, videoPath, "video/mp4");
                }
            }
        });


        forwardBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Size is checked before existence, so an oversized path shows the size dialog
                // without the file check.
                if (VideoEntity.isFileTooLarge(videoPath)) {
                    DialogLogic.getInstance().showConfirmDialog(PreviewVideoDetailsForSend.this,
                            PreviewVideoDetailsForSend.this.getResources().getString(R.string.video_size_too_large),
                            PreviewVideoDetailsForSend.this.getResources().getString(R.string.video_confirm_button));
                } else if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
                    // The extension is compared in lower case. A missing extension becomes an
                    // empty string, which matches only an empty entry in the list.
                    String extension = FileUtil.getFileExtension(videoPath);
                    if (extension == null)
                        extension = "";
                    else
                        extension = extension.toLowerCase();
                    // The filter applies when the caller name contains HiWebInputView and a list
                    // was given, and a rejected file shows a toast and closes the page without
                    // sending. sendVideoMessage takes the web path only when the name equals
                    // HiWebInputView exactly.
                    if (fromClassName != null && fromClassName.contains("HiWebInputView")
                            && (null != acceptArray && (!acceptArray.contains(extension)))) {
                        Toast.makeText(PreviewVideoDetailsForSend.this,
                                PreviewVideoDetailsForSend.this.getResources().getString(R.string.web_input_bar_file_no_accept), Toast.LENGTH_SHORT).show();
                        PreviewVideoDetailsForSend.this.finish();
                    } else if (NetworkUtil.isWifiConnected() || HolyCardLogic.getInstance().isFreeStatus()) {
                        sendVideoMessage();
                    } else {
                        DialogLogic.getInstance().showFourFieldDialog(PreviewVideoDetailsForSend.this,
                                PreviewVideoDetailsForSend.this.getResources().getString(R.string.video_not_wifi_title),
                                PreviewVideoDetailsForSend.this.getResources().getString(R.string.video_not_wifi_upload_content),
                                PreviewVideoDetailsForSend.this.getResources().getString(R.string.video_not_wifi_cancel_text),
                                PreviewVideoDetailsForSend.this.getResources().getString(R.string.video_not_wifi_confirm_text),
                                new DialogLogic.DialogCallback() {
                                    @Override
                                    public boolean leftLogic() {
                                        return true;
                                    }

                                    @Override
                                    public boolean rightLogic() {
                                        sendVideoMessage();
                                        return true;
                                    }

                                });
                    }
                } else {
                    Toast.makeText(PreviewVideoDetailsForSend.this, R.string.video_no_file_exception, Toast.LENGTH_LONG).show();
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @SuppressLint("ObsoleteSdkInt")
    void sendVideoMessage() {
        // The web path passes an empty string and the local path to LISTENER_INPUT_METHOD; no chat
        // message is sent.
        if (fromClassName != null && fromClassName.equals("HiWebInputView")) {
            List<String> params = new ArrayList<>();
            params.add("");
            LogUtil.d("HiWebInputView", "进入视频回调: " + videoPath);
            params.add(videoPath); //本地文件
            CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", params);
            UIEvent.getInstance().send(12344);
            finish();
        } else {
            // From KitKat on, the single path goes to sendVideo. Older releases use sendVideos
            // with a one-item list and the current chat id and type from MessageLogic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MessageLogic.getInstance().sendVideo(videoPath);
            } else {
                MessageLogic.getInstance().sendVideos(Collections.singletonList(videoPath)
                        , MessageLogic.getInstance().getChatId()
                        , MessageLogic.getInstance().getChatType());
            }

            // Both paths send UI event 12344 and close the page.
            UIEvent.getInstance().send(12344);
            finish();
        }
    }

}
