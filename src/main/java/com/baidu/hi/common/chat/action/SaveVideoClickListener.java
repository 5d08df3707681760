/*
 * Exports a chat message's downloaded video through VideoEntity.exportVideoToMovies when clicked.
 * The check for a local file runs on the calling thread. The export itself is submitted as a task
 * to the shared thread pool. Each outcome is reported by a long toast, posted to the main thread
 * and shown over the current top activity.
 */
package com.baidu.hi.common.chat.action;

import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.utils.ThreadPoolManager;

import java.io.File;

public class SaveVideoClickListener implements ChatClickAction {
    private final ChatInformation chatInformation;

    public SaveVideoClickListener(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        final VideoEntity videoEntity = chatInformation.getVideoEntity();
        // All four conditions must hold: an entity exists, the md5 and path are non-empty, and a
        // file exists at that path. If any one fails, the not-downloaded toast is shown and
        // nothing is exported.
        if (videoEntity != null && !TextUtils.isEmpty(videoEntity.videoMd5) && !TextUtils.isEmpty(videoEntity.originalVideoUrl)
                && new File(videoEntity.originalVideoUrl).exists()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The export name is the md5, a dot and the video type; for example, md5
                    // "ab12" and type "mp4" give "ab12.mp4". The boolean result decides which
                    // toast is posted.
                    if (VideoEntity.exportVideoToMovies(videoEntity.originalVideoUrl, videoEntity.videoMd5 + "." + videoEntity.videoType)) {
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_file_save_success, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        HiApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_file_save_fail, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };
            // The export runs off the calling thread; each toast it triggers is posted back to the
            // main thread.
            ThreadPoolManager.getInstance().submitTask(r);
        } else {
            // This branch posts its toast through runOnMainThread as well, like the two result
            // toasts.
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_file_not_downloaded, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
