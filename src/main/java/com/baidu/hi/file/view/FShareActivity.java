/*
 * Shows one shared file transfer and lets the user start, pause, resume, cancel, retry or open it.
 * The file and its chat context sit in static fields that the caller sets before launch, and every
 * handler reads and changes that same FShareFile. Status arrives by two routes: a database record
 * loaded after start and delivered on the event bus, and transfer callbacks from FShareLogic
 * (onResult, onProgress, onMessage). Each route copies the status into mFShareFile.status and
 * redraws the controls, while handler messages react to login and free-data changes. While open,
 * the activity makes itself FShareLogic's callback; finish hands that role back to
 * fileRetrieveCallback and reports the final state there.
 */
package com.baidu.hi.file.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.callback.FShareCallback;
import com.baidu.hi.file.otto.FileGetFileListItemFromDBEvent;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.JustifyTextView;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.widget.IconRoundImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Implements FShareCallback so FShareLogic can push result, progress and message updates straight
 * to this screen while initListener has it registered.
 */
public class FShareActivity extends BaseActivity implements FShareCallback {

    /**
     * Static, so it is shared by every instance and outlives the activity. It must be set through
     * setFShareFile before the activity starts, otherwise setupViews finds it null and finishes at
     * once.
     */
    static FShareFile mFShareFile;
    /**
     * Chat message this file belongs to. It is passed to every FShareLogic call and used to pick
     * the NOT_EXISTED button label; like mFShareFile it is static and set from outside.
     */
    public static ChatInformation chatInformation;

    /**
     * Must be called before the activity is started; nothing in this class clears the value
     * afterwards.
     */
    public static void setFShareFile(final FShareFile fShareFile) {
        mFShareFile = fShareFile;
    }

    private TextView fileNameView;

    private IconRoundImageView fileTypeIconView;

    //文件信息：大小
    TextView fileSizeView;

    //文件状态
    TextView fileStatusView;

    ProgressBar fileProgressBar;

    Button filePauseButton;

    Button fileResumeButton;

    Button fileStatusCancel;

    //文件按钮，触发下载/上传/打开
    Button fileButton;

    /**
     * Observer to restore when this screen closes. finish installs it as FShareLogic's callback
     * again and pushes the final result and progress to it, because initListener points
     * FShareLogic at this activity instead.
     */
    public static FShareCallback fileRetrieveCallback;

    /**
     * Kept in a field so initHandler returns this same instance. It holds only a weak reference to
     * the activity, so queued messages do not keep a finished activity alive.
     */
    private final FShareHandler handler = new FShareHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.fshare_data;
    }

    @Override
    protected void initView(Context context) {
        // setupViews and the callbacks dereference these fields without null checks, so they must
        // be assigned before any of those run.
        fileTypeIconView = (IconRoundImageView) findViewById(R.id.file_icon);
        fileNameView = (TextView) findViewById(R.id.file_name);
        fileSizeView = (TextView) findViewById(R.id.item_info);
        fileStatusView = (TextView) findViewById(R.id.file_status);
        fileProgressBar = (ProgressBar) findViewById(R.id.file_progress);
        filePauseButton = (Button) findViewById(R.id.file_pause);
        fileResumeButton = (Button) findViewById(R.id.file_resume);
        fileStatusCancel = (Button) findViewById(R.id.file_status_cancel);
        fileButton = (Button) findViewById(R.id.file_button);
    }

    @Override
    protected void initParam(Context context) {
        // Registration lets onGetFileListItemFromDB receive the bus event; onDestroy undoes it.
        HiApplication.getInstance().registerBus(this);
        // The status is normalized before the first draw, so a finished download whose file was
        // deleted is shown as needing a download.
        changeFileStatus();
        // First draw from the in-memory state; if mFShareFile is null this call finishes the
        // activity.
        setupViews(null, null);

        //检测是本地否存在文件记录
        if (mFShareFile != null) {
            // The lookup's result is not used here; the matching record is taken from the
            // FileGetFileListItemFromDBEvent in onGetFileListItemFromDB, which then redraws with
            // the stored status and path.
            FShareLogic.getInstance().loadFileListItemFromDb(mFShareFile.fileId);
        }
    }

    /**
     * Downgrades FINISHED to NOT_EXISTED with a DOWNLOAD load type when the recorded path is null
     * or no longer on disk, so the main button offers a new download instead of opening a missing
     * file. For example, FINISHED with a deleted file becomes NOT_EXISTED/DOWNLOAD; any other
     * status, or a null file, is left alone. Once applied, calling it again changes nothing.
     */
    public void changeFileStatus(){
        if (mFShareFile != null
                && mFShareFile.status == FILE_STATUS.FINISHED
                && (mFShareFile.filePath == null || !new File(mFShareFile.filePath).exists())) {
            mFShareFile.status = FILE_STATUS.NOT_EXISTED;
            mFShareFile.loadType = FILE_LOAD_TYPE.DOWNLOAD;
        }
    }

    /**
     * Bus callback for the database lookup started in initParam. An event that arrives when no
     * file is set is ignored.
     */
    @Subscribe
    public void onGetFileListItemFromDB(FileGetFileListItemFromDBEvent event) {
        if (null == event || null == mFShareFile) {
            return;
        }
        // State changes only when the event has a non-empty fid that matches this file and carries
        // a record. The record's status and path replace the in-memory ones, then changeFileStatus
        // runs again because the stored path may point to a file that no longer exists.
        if (!TextUtils.isEmpty(event.fid) && null != event.fileListItemFromDB && event.fid.equals(mFShareFile
                .fileId)) {
            //判断状态
            FShareLogic.getInstance().verifyProcessingRecord(event.fileListItemFromDB);
            // The record's stored status is parsed into FILE_STATUS. A null path counts as a
            // missing file in changeFileStatus when the status is FINISHED.
            mFShareFile.status = FILE_STATUS.parse(event.fileListItemFromDB.getStatus());
            mFShareFile.filePath = event.fileListItemFromDB.getPath();
            changeFileStatus();
            setupViews(null, null);
        }

        // This check runs only for DB events whose fid matches this file, with or without a record.
        // callOnClick goes through fileButton's listener, which does nothing for PROCESSING or
        // PENDING.
        if (TextUtils.equals(event.fid, mFShareFile.fileId)
                && FileUtil.canTransferSize(mFShareFile.fileSize) && null != fileButton) {
            LogUtil.i("FShareActivity:FileOpt", "auto download or upload " + mFShareFile);
            // A simulated tap starts the transfer without user action when
            // FileUtil.canTransferSize allows this size. It runs the same per-status branch as a
            // real tap: NOT_EXISTED downloads, and FINISHED opens the file or downloads it again.
            fileButton.callOnClick();
        }
    }

    /**
     * Redraws every control from mFShareFile.status. transferSize is the formatted amount already
     * moved, and a null value is shown as "--". When no file is set, the activity finishes
     * instead.
     */
    private void setupViews(final String transferSize, final String remainTime) {
        if (null != mFShareFile) {

            ((JustifyTextView) fileNameView).setMText(mFShareFile.fileName);

            // In free-data state the size is wrapped in the free_data_already_free string. The
            // handler's free-data message later switches between the same two texts.
            if(HolyCardLogic.getInstance().isFreeStatus()){
                fileSizeView.setText(getString(R.string.free_data_already_free, mFShareFile.getReadableLength()));
            } else {
                fileSizeView.setText(mFShareFile.getReadableLength());
            }

            int resId = FileUtil.getFileIconResId(mFShareFile.fileType);
            fileTypeIconView.setImageResource(resId);
            fileTypeIconView.setFileInfo(mFShareFile.fileType, FileUtil.getFileExtension(mFShareFile.fileName), true);
            final String transferSizeDisplay = transferSize == null ? "--" : transferSize;
            // Each branch sets the visibility of the status text, the progress bar and all four
            // buttons, so a redraw from any earlier state leaves no stale control showing.
            // PROCESSING and PENDING show pause or resume plus cancel and hide fileButton; the
            // other states show only fileButton, with a label that matches what its click does.
            switch (mFShareFile.status) {
                case PROCESSING:
                    fileStatusView.setVisibility(View.VISIBLE);
                    if (mFShareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                        fileStatusView.setText(getString(R.string.fshare_status_upload_processing, transferSizeDisplay,
                                mFShareFile.getReadableLength()));
                    } else {
                        fileStatusView.setText(getString(R.string.fshare_status_download_processing, transferSizeDisplay,
                                mFShareFile.getReadableLength()));
                    }
                    fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                    fileProgressBar.setVisibility(View.VISIBLE);
                    filePauseButton.setVisibility(View.VISIBLE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.VISIBLE);
                    fileButton.setVisibility(View.GONE);
                    break;
                case PENDING:
                    fileStatusView.setVisibility(View.VISIBLE);
                    // The paused amount comes from the stored percent. For example, fileSize
                    // 2,000,000 with progress 25 gives 2,000,000 * 25 / 100 = 500,000 bytes,
                    // formatted with one decimal; an empty result shows "--".
                    String transferSizeStr = FileUtil.formatFileSizeOneDecimal(mFShareFile.fileSize * mFShareFile.progress / 100L);
                    fileStatusView.setText(getString(R.string.fshare_status_paused, TextUtils.isEmpty(transferSizeStr) ? "--" : transferSizeStr,
                            mFShareFile.getReadableLength()));
                    // While paused, progress lives in the secondary bar and the primary bar stays
                    // at zero. onResult's PROCESSING branch reads the secondary value back on
                    // resume, so every place that draws the paused state must keep this split.
                    fileProgressBar.setProgress(0);
                    fileProgressBar.setSecondaryProgress(mFShareFile.progress);
                    fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                    fileProgressBar.setVisibility(View.VISIBLE);
                    fileResumeButton.setVisibility(View.VISIBLE);
                    filePauseButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.VISIBLE);
                    fileButton.setVisibility(View.GONE);
                    break;
                case FINISHED:
                    fileStatusView.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                    filePauseButton.setVisibility(View.GONE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.GONE);
                    fileButton.setVisibility(View.VISIBLE);
                    fileButton.setText(R.string.fshare_button_open);

                    break;
                case CANCELLED:
                    fileStatusView.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                    filePauseButton.setVisibility(View.GONE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.GONE);
                    fileButton.setVisibility(View.VISIBLE);
                    fileButton.setText(R.string.fshare_button_retry);
                    break;
                case FAILED:
                    fileStatusView.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                    filePauseButton.setVisibility(View.GONE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.GONE);
                    fileButton.setVisibility(View.VISIBLE);
                    fileButton.setText(R.string.fshare_button_retry);
                    break;
                case NOT_EXISTED:
                    fileStatusView.setVisibility(View.GONE);
                    fileStatusView.setTextColor(getResources().getColor(R.color.c_8));
                    fileProgressBar.setVisibility(View.GONE);
                    filePauseButton.setVisibility(View.GONE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.GONE);
                    fileButton.setVisibility(View.VISIBLE);
                    //发送状态为1时显示default状态，否则显示打开失败
                    if (chatInformation != null && chatInformation.getSentStatus() == 1) {
                        fileButton.setText(R.string.fshare_button_default);
                    } else {
                        fileButton.setText(R.string.fshare_result_open_fail);
                    }
                    break;
                // Covers statuses not listed above, such as UNKNOWN. Upload records get the upload
                // label and everything else gets the download default.
                default:
                    fileStatusView.setVisibility(View.GONE);
                    fileProgressBar.setVisibility(View.GONE);
                    filePauseButton.setVisibility(View.GONE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.GONE);
                    fileButton.setVisibility(View.VISIBLE);
                    if (mFShareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                        //缺省状态，上传
                        fileButton.setText(R.string.fshare_button_upload);
                    } else {
                        //缺省状态
                        fileButton.setText(R.string.fshare_button_default);
                    }
                    break;
            }
        } else {
            // With no file there is nothing to show, so the screen closes. finish still calls both
            // notify methods, and each returns without notifying when mFShareFile is null.
            finish();
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        // From here until finish, FShareLogic delivers transfer callbacks to this activity instead
        // of to fileRetrieveCallback.
        FShareLogic.getInstance().setFileRetrieveCallback(this);

        // The main button's action depends on the current status and mirrors the labels set in
        // setupViews and onResult. During PROCESSING or PENDING it does nothing, because pause,
        // resume and cancel handle those states.
        fileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFShareFile == null) {
                    return;
                }

                switch (mFShareFile.status) {
                    case PROCESSING:
                    case PENDING:
                        break;
                    case FINISHED:
                        //如果文件被移除，重新走下载流程
                        if (FShareLogic.getInstance().isFileComplete(mFShareFile)) {
                            FShareLogic.getInstance().openFile(FShareActivity.this, mFShareFile, chatInformation);
                        } else {
                            if (mFShareFile != null){
                                mFShareFile.status = FILE_STATUS.NOT_EXISTED;
                                mFShareFile.loadType = FILE_LOAD_TYPE.DOWNLOAD;
                            }
                            FShareLogic.getInstance().downloadFile(FShareActivity.this, mFShareFile, chatInformation);
                        }
                        break;
                    case CANCELLED:
                    case FAILED:
                        // A retried upload needs MessageLogic.prepareUpload first, while a
                        // download resumes directly; both then go through resumeFile.
                        if (mFShareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                            MessageLogic.prepareUpload(chatInformation);
                        }
                        FShareLogic.getInstance().resumeFile(FShareActivity.this, mFShareFile, chatInformation);
                        break;
                    case NOT_EXISTED:
                        FShareLogic.getInstance().downloadFile(FShareActivity.this, mFShareFile, chatInformation);
                        break;
                    default:
                        // First action on a new record: an upload prepares the chat message and
                        // then calls uploadFileWithChat, and anything else downloads.
                        if (mFShareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                            MessageLogic.prepareUpload(chatInformation);
                            FShareLogic.getInstance().uploadFileWithChat(mFShareFile, chatInformation);
                        } else {
                            FShareLogic.getInstance().downloadFile(FShareActivity.this, mFShareFile, chatInformation);
                        }
                        break;
                }
            }
        });

        filePauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFShareFile == null) {
                    return;
                }

                // Only a running transfer can pause. The bar's current percent is saved into
                // progress first, so the PENDING drawing in setupViews can show how far it got;
                // for example, 40 on the bar becomes progress 40.
                if (mFShareFile.status == FILE_STATUS.PROCESSING) {
                    mFShareFile.progress = fileProgressBar.getProgress();
                    FShareLogic.getInstance().pauseFile(mFShareFile, chatInformation);
                }
            }
        });

        fileResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFShareFile == null) {
                    return;
                }

                // Resume is valid only from PENDING; taps in any other state are ignored.
                if (mFShareFile.status == FILE_STATUS.PENDING) {
                    FShareLogic.getInstance().resumeFile(FShareActivity.this, mFShareFile, chatInformation);
                }
            }
        });

        fileStatusCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFShareFile == null) {
                    return;
                }

                // Cancel is acted on only while a transfer is running or paused, the two states in
                // which setupViews shows the cancel button.
                switch (mFShareFile.status) {
                    case PROCESSING:
                    case PENDING:
                        FShareLogic.getInstance().cancelFile(FShareActivity.this, mFShareFile, chatInformation);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void checkFling(int keyCode) {
        // The back key closes the screen through finish, so the observer is restored and notified.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // All touch dispatch goes through the base class's dispatchTouchProcess, and its result is
        // returned unchanged.
        return dispatchTouchProcess(ev);
    }

    /**
     * To invoke observer result.
     */
    private void notifyAdapterResult() {
        // Sends the final file state to the restored observer. Both chatInformation and
        // mFShareFile must be set, otherwise nothing is sent.
        if (fileRetrieveCallback != null) {
            if (null != chatInformation && null != mFShareFile) {
                fileRetrieveCallback.onResult(chatInformation, mFShareFile);
            }
        }
    }

    /**
     * To invoke observer progress.
     * @param percent percent.
     */
    private void notifyAdapterProgress(int percent) {
        if (fileRetrieveCallback != null) {
            if (null != mFShareFile) {
                // Progress is keyed by message id, so a null or empty msgId cannot be reported and
                // is skipped.
                if (mFShareFile.msgId != null && mFShareFile.msgId.length() != 0) {
                    fileRetrieveCallback.onProgress(mFShareFile.msgId, percent);
                }
            }
        }
    }

    /**
     * A static nested class holds no implicit reference to the activity. Messages that arrive
     * after the activity has been collected find a null activity and do nothing.
     */
    private static class FShareHandler extends Handler {
        private final WeakReference<FShareActivity> activityRef;
        FShareHandler(FShareActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            FShareActivity activity = activityRef.get();

            switch (msg.what) {
                // 登录成功
                case 0:
                    if (null != activity) {
                        // The static file is copied to a local, so the null check and the later
                        // use see the same object.
                        FShareFile shareFile = mFShareFile;
                        Button button = activity.fileButton;
                        if (null != shareFile && null != button) {
                            LogUtil.i("FShareActivity:FileOpt", "login success");
                            // canTransferWithFlag gets whether the last attempt FAILED, together
                            // with the size. When it allows the transfer, the simulated tap
                            // follows the same per-status branch as a user tap; for example,
                            // FAILED retries through resumeFile.
                            if (FileUtil.canTransferWithFlag(shareFile.status == FILE_STATUS.FAILED, shareFile.fileSize)) {
                                LogUtil.i("FShareActivity:FileOpt", "auto download or upload since login success " + shareFile);
                                button.callOnClick();
                            }
                        }
                    }
                    break;
                // 免流量状态变化
                case 131128:
                    if(null != activity) {
                        // msg.obj carries a Boolean. True shows the size inside the
                        // free_data_already_free text and false shows the plain size, the same
                        // choice setupViews makes.
                        boolean isFree = (boolean) msg.obj;
                        if(isFree) {
                            FShareFile freeFile = mFShareFile;
                            if(null != freeFile){
                                activity.fileSizeView.setText(activity.getString(R.string.free_data_already_free, freeFile.getReadableLength()));
                            }
                        } else {
                            FShareFile shareFile = mFShareFile;
                            if(null != shareFile){
                                activity.fileSizeView.setText(shareFile.getReadableLength());
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * override finish event. notiy adapter status
     */
    @Override
    public void finish() {
        LogUtil.I("FShareLogic", "FShareActivity finished, notify Adapter result and progress");
        // The callback goes back to the stored observer before it is notified, so transfer updates
        // that arrive after this screen closes reach the observer and not a finishing activity.
        FShareLogic.getInstance().setFileRetrieveCallback(fileRetrieveCallback);
        notifyAdapterResult();
        // Reports the primary bar value, which onProgress and onResult set to the reported percent
        // while a transfer runs.
        notifyAdapterProgress(fileProgressBar.getProgress());
        super.finish();
    }

    @Override
    public void onResult(final ChatInformation chatInfo, final FShareFile shareFile) {
        if (null != chatInfo) {
            // Results for other messages are dropped by comparing the chat's key string with this
            // file's msgId.
            if (!chatInfo.getKeyString().equals(mFShareFile != null ? mFShareFile.msgId : "")) {
                return;
            }

            LogUtil.I("FShareLogic", "FShareActivity: Receive result notify: " +
                    (shareFile != null ? shareFile.fileName : "") + " status: " + (shareFile != null ? shareFile.status : ""));

            if (null != shareFile) {
                // Each branch sets mFShareFile.status on the calling thread before the redraw
                // runs. The view changes are posted through runOnUiThread, so views are touched
                // only on the UI thread whichever thread delivers the callback.
                switch (shareFile.status) {
                    case PROCESSING:
                        mFShareFile.status = FILE_STATUS.PROCESSING;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fileStatusView.setVisibility(View.VISIBLE);
                                // On resume, the percent saved in the secondary bar moves to the
                                // primary bar, and a secondary of 0 falls back to the reported
                                // shareFile.progress. For example, secondary 30 on a
                                // 1,000,000-byte file shows 1,000,000 * 30 / 100 = 300,000 bytes
                                // transferred.
                                int percent = fileProgressBar.getSecondaryProgress();
                                percent = percent == 0 ? shareFile.progress : percent;
                                String transferSize = FileUtil.formatFileSizeOneDecimal(shareFile.fileSize * percent / 100L);
                                if (shareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                                    fileStatusView.setText(getString(R.string.fshare_status_upload_processing, transferSize,
                                            shareFile.getReadableLength()));
                                } else {
                                    fileStatusView.setText(getString(R.string.fshare_status_download_processing, transferSize,
                                            shareFile.getReadableLength()));
                                }
                                fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                                fileProgressBar.setProgress(percent);
                                fileProgressBar.setSecondaryProgress(0);
                                fileProgressBar.setVisibility(View.VISIBLE);
                                filePauseButton.setVisibility(View.VISIBLE);
                                fileResumeButton.setVisibility(View.GONE);
                                fileStatusCancel.setVisibility(View.VISIBLE);
                                // INVISIBLE, unlike GONE in setupViews, keeps the button's layout
                                // space while it is hidden.
                                fileButton.setVisibility(View.INVISIBLE);
                            }
                        });
                        break;
                    case PENDING:
                        mFShareFile.status = FILE_STATUS.PENDING;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fileStatusView.setVisibility(View.VISIBLE);
                                // Pausing does the reverse of resuming: the running percent in the
                                // primary bar moves to the secondary bar and the primary is
                                // cleared, so the PROCESSING branch can pick it up again. A
                                // primary of 0 falls back to shareFile.progress.
                                int percent = fileProgressBar.getProgress();
                                percent = percent == 0 ? shareFile.progress : percent;
                                String transferSize = FileUtil.formatFileSizeOneDecimal(shareFile.fileSize * percent / 100L);
                                fileStatusView.setText(getString(R.string.fshare_status_paused, transferSize,
                                 shareFile.getReadableLength()));
                                fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                                fileProgressBar.setProgress(0);
                                fileProgressBar.setSecondaryProgress(percent);
                                fileProgressBar.setVisibility(View.VISIBLE);
                                fileResumeButton.setVisibility(View.VISIBLE);
                                filePauseButton.setVisibility(View.GONE);
                                fileStatusCancel.setVisibility(View.VISIBLE);
                                fileButton.setVisibility(View.INVISIBLE);
                            }
                        });
                        break;
                    case FINISHED:
                        mFShareFile.status = FILE_STATUS.FINISHED;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fileStatusView.setVisibility(View.GONE);
                                fileProgressBar.setVisibility(View.GONE);
                                filePauseButton.setVisibility(View.GONE);
                                fileResumeButton.setVisibility(View.GONE);
                                fileStatusCancel.setVisibility(View.GONE);
                                fileButton.setVisibility(View.VISIBLE);
                                fileButton.setText(R.string.fshare_button_open);
                            }
                        });
                        break;
                    case CANCELLED:
                        mFShareFile.status = FILE_STATUS.CANCELLED;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fileStatusView.setVisibility(View.GONE);
                                fileProgressBar.setVisibility(View.GONE);
                                filePauseButton.setVisibility(View.GONE);
                                fileResumeButton.setVisibility(View.GONE);
                                fileStatusCancel.setVisibility(View.GONE);
                                fileButton.setVisibility(View.VISIBLE);
                                fileButton.setText(R.string.fshare_button_retry);
                            }
                        });
                        break;
                    case FAILED:
                        mFShareFile.status = FILE_STATUS.FAILED;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fileStatusView.setVisibility(View.GONE);
                                fileProgressBar.setVisibility(View.GONE);
                                filePauseButton.setVisibility(View.GONE);
                                fileResumeButton.setVisibility(View.GONE);
                                fileStatusCancel.setVisibility(View.GONE);
                                fileButton.setVisibility(View.VISIBLE);
                                fileButton.setText(R.string.fshare_button_retry);
                            }
                        });
                        break;
                    case NOT_EXISTED:
                        mFShareFile.status = FILE_STATUS.NOT_EXISTED;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fileStatusView.setVisibility(View.GONE);
                                fileProgressBar.setVisibility(View.GONE);
                                filePauseButton.setVisibility(View.GONE);
                                fileResumeButton.setVisibility(View.GONE);
                                fileStatusCancel.setVisibility(View.GONE);
                                fileButton.setVisibility(View.VISIBLE);
                                //发送状态为1时显示default状态，否则显示打开失败
                                if (chatInformation != null && chatInformation.getSentStatus() == 1) {
                                    fileButton.setText(R.string.fshare_button_default);
                                } else {
                                    fileButton.setText(R.string.fshare_result_open_fail);
                                }
                            }
                        });

                        break;
                    default:
                        // Any status not listed collapses to UNKNOWN, which setupViews and the
                        // click listener then handle in their default branches.
                        mFShareFile.status = FILE_STATUS.UNKNOWN;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fileStatusView.setVisibility(View.GONE);
                                fileProgressBar.setVisibility(View.GONE);
                                filePauseButton.setVisibility(View.GONE);
                                fileResumeButton.setVisibility(View.GONE);
                                fileStatusCancel.setVisibility(View.GONE);
                                fileButton.setVisibility(View.VISIBLE);
                                // The label follows the incoming shareFile's loadType, not
                                // mFShareFile's.
                                if (shareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                                    //缺省状态，上传
                                    fileButton.setText(R.string.fshare_button_upload);
                                } else {
                                    //缺省状态
                                    fileButton.setText(R.string.fshare_button_default);
                                }
                            }
                        });
                        break;
                }
            }
        }
    }

    @Override
    public void onProgress(final String msgId, final int percent) {
        // Only updates for this file's msgId are used, and a null msgId is ignored.
        if (msgId != null && msgId.equals(mFShareFile != null ? mFShareFile.msgId : "")) {
            LogUtil.I("FShareLogic", "FShareActivity: Receive progress notify: " + msgId + " percent: " + percent);
            // Any progress report means the transfer is running, so the status is forced to
            // PROCESSING even if it was PENDING.
            mFShareFile.status = FILE_STATUS.PROCESSING;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fileStatusView.setVisibility(View.VISIBLE);
                    // The amount shown comes from the reported percent. For example, 40 on a
                    // 10,485,760-byte file gives 4,194,304 bytes, formatted with one decimal.
                    String transferSize = FileUtil.formatFileSizeOneDecimal(mFShareFile.fileSize * percent / 100L);
                    if (mFShareFile.loadType == FILE_LOAD_TYPE.UPLOAD) {
                        fileStatusView.setText(getString(R.string.fshare_status_upload_processing, transferSize,
                                mFShareFile.getReadableLength()));
                    } else {
                        fileStatusView.setText(getString(R.string.fshare_status_download_processing, transferSize,
                                mFShareFile.getReadableLength()));
                    }
                    fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
                    // Clearing the secondary bar drops any paused value, now that live progress is
                    // in the primary bar.
                    fileProgressBar.setProgress(percent);
                    fileProgressBar.setSecondaryProgress(0);
                    fileProgressBar.setVisibility(View.VISIBLE);
                    filePauseButton.setVisibility(View.VISIBLE);
                    fileResumeButton.setVisibility(View.GONE);
                    fileStatusCancel.setVisibility(View.VISIBLE);
                    fileButton.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onMessage(final int messageId, final int errMsgId) {
        // An errMsgId of -1 means there is nothing to show; any other value is used as a string
        // resource id for a short toast.
        if (errMsgId != -1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FShareActivity.this, errMsgId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed to finish, and true is returned so the default back
        // handling does not also run. Other keys go to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in initParam, so the bus stops delivering database events to a
        // destroyed activity.
        HiApplication.getInstance().unregisterBus(this);
        //此处清除 pending open 状态
        OpenFileUtil.clearPendingOpen();
    }
}
