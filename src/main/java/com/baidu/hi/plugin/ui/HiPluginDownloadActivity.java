/*
 * Shows a dialog-style screen that tracks the download and install of one plugin, identified by
 * the package name from the launching intent. It registers itself with HiPluginDownloadManager in
 * onCreate and unregisters in onDestroy. The manager's progress and state callbacks are filtered
 * by package name and posted through a Handler bound to the thread that created the activity,
 * where they redraw the progress bar and switch which layouts and buttons are visible. While the
 * screen is open the package is removed from HiPluginDownloadNotifier, and every finish asks the
 * notifier to build a download notification for it again.
 */
package com.baidu.hi.plugin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.plugin.HiPluginDownloadManager;
import com.baidu.hi.plugin.HiPluginDownloadNotifier;
import com.baidu.hi.plugin.R;
import com.baidu.hi.plugin.utils.Utils;
import com.baidu.hi.utils.LogUtil;

public class HiPluginDownloadActivity extends Activity implements HiPluginDownloadManager.HiPluginDownloadCallback{
    private static final String TAG = "HiPluginDownloadActivity";

    /**
     * Package name from the intent; callbacks for any other package are ignored.
     */
    private String mPackageName;
    private String mPluginName;
    /**
     * Status from the intent, or -1 when absent. -1 matches no case in updateDownloadStatus, so
     * the layout keeps its inflated state.
     */
    private int mInitDownloadStatus;
    /**
     * Last whole percent shown, kept so a UI update is posted only when the percent changes.
     */
    private int mProgress;

    private LinearLayout mNoteLayout;
    private ImageView mNoteIcon;
    private TextView mNoteTxt;
    private LinearLayout mLoadingLayout;
    private RelativeLayout mStatusLayout;
    private TextView mProgressTxt;
    private TextView mInstallingTxt;
    private TextView mTitleTxt;
    private ProgressBar mProgressBar;
    private Button mLeftBtn;
    private Button mRightBtn;

    /**
     * Created with the activity, so posted runnables run on that thread's looper, where views may
     * be touched.
     */
    private Handler mUiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_download_diglog);
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        if (intent != null) {
            mPackageName = intent.getStringExtra("plugin_package_name");
            mPluginName = intent.getStringExtra("plugin_name");
            mInitDownloadStatus = intent.getIntExtra("plugin_download_status", -1);
        }
        LogUtil.APSD(TAG, "startDownloadActivity onCreate: "+mPackageName+"|"+mInitDownloadStatus);
        mNoteLayout = (LinearLayout) findViewById(R.id.note_layout);
        mNoteIcon = (ImageView) findViewById(R.id.note_icon);
        mNoteTxt = (TextView) findViewById(R.id.note_text);
        mLoadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        mStatusLayout = (RelativeLayout) findViewById(R.id.status_layout);
        mProgressTxt = (TextView) findViewById(R.id.progress_content);
        mInstallingTxt = (TextView) findViewById(R.id.install_content);

        mTitleTxt = (TextView) findViewById(R.id.dialog_title);
        mTitleTxt.setText(mPluginName);
        mProgressBar = (ProgressBar) findViewById(R.id.processBar);

        mLeftBtn = (Button) findViewById(R.id.dialog_left_bt);
        mRightBtn = (Button) findViewById(R.id.dialog_right_bt);
        initListener();
        // Draw the layout for the status passed in, then zero the progress text and bar before any
        // callback arrives.
        updateDownloadStatus(mInitDownloadStatus);
        updateDownloadProgress("0", "0", 0);
        // From here on the manager may call onDownloadUpdate and onStateChanged; this pairs with
        // the unregistration in onDestroy.
        HiPluginDownloadManager.getInstance(this).registerCallback(this);

        // Removes the package from the notifier while this screen shows it; finish builds its
        // notification again.
        HiPluginDownloadNotifier.getInstance(this).removePackageName(mPackageName);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.APSD(TAG, "onNewIntent");
    }

    private void initListener(){
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left button always just finishes; updateDownloadStatus sets its label per
                // status.
                finish();
            }
        });
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The right button, visible only for status 1, hands the package and plugin name
                // to the manager with true, and the screen then waits for state callbacks.
                HiPluginDownloadManager.getInstance(HiPluginDownloadActivity.this).addStateChangeListener(mPackageName, mPluginName, true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiPluginDownloadManager.getInstance(this).unregisterCallback(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resources turn off the closing animation.
        overridePendingTransition(0, 0);
        // Runs on every finish, including the left button and status 2, so the package gets a
        // notification once the dialog is gone.
        HiPluginDownloadNotifier.getInstance(this).buildDownloadNotification(mPackageName);
    }

    @Override
    public void onDownloadUpdate(String packageName, final long totalBytes, final long currentBytes) {
        if (packageName.equals(mPackageName)) {
            // A non-positive total is skipped, which also avoids dividing by zero.
            if (totalBytes > 0) {
                int progress = mProgress;
                // Multiplies before dividing, in long arithmetic: 2,500,000 of 10,000,000 bytes
                // gives 250,000,000 / 10,000,000 = 25.
                mProgress = (int)(100 * currentBytes / totalBytes);
                // Posts only when the whole percent changes, so byte updates that stay within the
                // same percent cause no redraw.
                if( mProgress != progress) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Byte counts are formatted for display by Utils.formetFileSize, while
                            // the bar uses mProgress as read when this runnable runs.
                            String current = Utils.formetFileSize(currentBytes);
                            String total = Utils.formetFileSize(totalBytes);
                            updateDownloadProgress(total, current, mProgress);
                            LogUtil.APSD(TAG, "onDownloadUpdate mProgress: "+mProgress);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStateChanged(String packageName, final int status) {
        if (packageName.equals(mPackageName)) {
            // Posted like progress updates so view changes happen on the handler's thread.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadStatus(status);
                    LogUtil.APSD(TAG, "onStateChanged status: "+status);
                }
            });
        }
    }

    /**
     * Maps a status code to a view setup. 1 shows a note with cancel and confirm buttons; 10, 13,
     * 20 and 23 show the progress row; 11 and 21 show the installing text instead; 0, 14 and 24
     * show the error note with a close button; 2 finishes; any other code changes nothing.
     */
    private void updateDownloadStatus(int status) {
        switch (status) {
            case 1:
                if (mLoadingLayout != null) {
                    mLoadingLayout.setVisibility(View.GONE);
                }
                if (mNoteLayout != null) {
                    mNoteLayout.setVisibility(View.VISIBLE);
                    // The icon is hidden here and shown only in the error cases.
                    mNoteIcon.setVisibility(View.GONE);
                    mNoteTxt.setText(R.string.aps_center_plugin_install_tip_default_content);
                }
                if (mLeftBtn != null) {
                    mLeftBtn.setText(R.string.aps_center_plugin_install_tip_cancel);
                }
                if (mRightBtn != null) {
                    mRightBtn.setVisibility(View.VISIBLE);
                    mRightBtn.setText(R.string.aps_center_plugin_install_tip_confirm);
                }
                break;
            case 23:
            case 10:
            case 20:
            case 13:
                if (mNoteLayout != null) {
                    mNoteLayout.setVisibility(View.GONE);
                }
                if (mLoadingLayout != null) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    // Progress row shown and installing text hidden; cases 11 and 21 do the
                    // reverse.
                    if(mStatusLayout != null) {
                        mStatusLayout.setVisibility(View.VISIBLE);
                    }
                    if(mInstallingTxt != null) {
                        mInstallingTxt.setVisibility(View.GONE);
                    }
                    if(mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                if (mLeftBtn != null) {
                    mLeftBtn.setText(R.string.minimize);
                }
                if (mRightBtn != null) {
                    mRightBtn.setVisibility(View.GONE);
                }
                break;
            case 2:
                // Finishing here also builds the package's notification through finish().
                finish();
                break;
            case 21:
            case 11:
                if (mNoteLayout != null) {
                    mNoteLayout.setVisibility(View.GONE);
                }
                if (mLoadingLayout != null) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    if(mStatusLayout != null) {
                        mStatusLayout.setVisibility(View.GONE);
                    }
                    if(mInstallingTxt != null) {
                        mInstallingTxt.setVisibility(View.VISIBLE);
                    }
                    if(mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                if (mLeftBtn != null) {
                    mLeftBtn.setText(R.string.minimize);
                }
                if (mRightBtn != null) {
                    mRightBtn.setVisibility(View.GONE);
                }
                break;

            case 0:
            case 24:
            case 14:
                if (mLoadingLayout != null) {
                    mLoadingLayout.setVisibility(View.GONE);
                }
                if (mNoteLayout != null) {
                    mNoteLayout.setVisibility(View.VISIBLE);
                    mNoteIcon.setVisibility(View.VISIBLE);
                    mNoteTxt.setText(R.string.update_error);
                }
                if (mLeftBtn != null) {
                    mLeftBtn.setText(R.string.titlebar_close);
                }
                if (mRightBtn != null) {
                    mRightBtn.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void updateDownloadProgress(String total, String current, int progress) {
        // Format arguments go in the order percent, current size, total size, which the string
        // resource must match.
        String progressMsg = String.format(getString(R.string.downloading_progress), progress, current, total);
        if (mProgressTxt != null) {
            mProgressTxt.setText(progressMsg);
        }
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
    }
}
