/*
 * Shows one shared file's details and drives its upload or download from a detail screen.
 * initParam takes the item currently selected in FilePresenter, fills the name, icon and size, and
 * asks the presenter to load that file's transfer record from the database. The record arrives
 * later through onGetFileListItemFromDB. That handler caches it in fileListItemFromDB, rebuilds
 * the status area and may start a transfer by itself. Later progress, status and add-transfer
 * events for the same fid update the cached record and the views, and the buttons hand each action
 * back to FilePresenter or FShareLogic. The activity listens on the event bus from initParam until
 * onDestroy.
 */
package com.baidu.hi.file.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.data.bean.FileListItem;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.file.otto.FileGetFileListItemFromDBEvent;
import com.baidu.hi.file.otto.FileProgressEvent;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.file.transfer.FilePresenter;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.JustifyTextView;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.IconRoundImageView;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class FileListItemDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "FileListItemDetailActivity";

    private NaviBar naviBar; // 标题
    private IconRoundImageView iconImg;
    private JustifyTextView nameTxt;
    private TextView infoTxt;
    private TextView statusTxt;
    private ProgressBar progressPbr;
    private Button pauseBtn;
    private Button resumeBtn;
    private Button cancelBtn;
    private Button fileBtn;
    /**
     * The item selected in FilePresenter when the screen opened. If it is null, every event
     * handler and the file button do nothing.
     */
    private FileListItem fileListItem;
    /**
     * The database transfer record for the same fid. It stays null until a load or add-transfer
     * event supplies one, and may stay null if the database has none. onClick reads it to choose
     * between open, retry and share.
     */
    private FileTransferRecord fileListItemFromDB;
    /**
     * Read from the "target_type" extra (default 0) and passed unchanged to every presenter call,
     * together with targetImid.
     */
    private int targetType;
    private long targetImid;
    /**
     * The handler only holds the activity through a weak reference, so a message still queued
     * after the screen closes does not keep the activity alive.
     */
    private final WeakActivityHandler handler = new WeakActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fshare_data;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        iconImg = (IconRoundImageView) findViewById(R.id.file_icon);
        nameTxt = (JustifyTextView) findViewById(R.id.file_name);
        infoTxt = (TextView) findViewById(R.id.item_info);
        statusTxt = (TextView) findViewById(R.id.file_status);
        progressPbr = (ProgressBar) findViewById(R.id.file_progress);
        pauseBtn = (Button) findViewById(R.id.file_pause);
        resumeBtn = (Button) findViewById(R.id.file_resume);
        cancelBtn = (Button) findViewById(R.id.file_status_cancel);
        fileBtn = (Button) findViewById(R.id.file_button);
    }

    @Override
    protected void initParam(Context context) {
        // Registration comes before getData below, so this subscriber is already on the bus when
        // the loaded record is posted.
        HiApplication.getInstance().registerBus(this);
        targetType = getIntent().getIntExtra("target_type", 0);
        targetImid = getIntent().getLongExtra("gid", 0);

        fileListItem = FilePresenter.getInstance().getSelectedItem();
        // With no selected item, the views keep their layout defaults and no database load is
        // requested.
        if (fileListItem == null) {
            LogUtil.E(TAG, "initParam|fileListItem=null");
            return;

        } else {
            // 填充界面
            initViews(fileListItem);
            // The load runs asynchronously. The status area stays hidden, via resetViews, until
            // onGetFileListItemFromDB draws it.
            getData(fileListItem.getFid());
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * Reached only through WeakActivityHandler, and only while the activity is still reachable.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            // 登录成功
            case 0: {
                FileTransferRecord fileRecord = fileListItemFromDB;
                final Button button = fileBtn;
                if (null != fileRecord && null != button) {
                    LogUtil.i("FileListItemDetailActivity:FileOpt", "login success");
                    // 上传、下载中
                    if (FileUtil.canTransferWithFlag(fileRecord.getStatus() == 5, fileRecord.getSize())) {
                        LogUtil.i("FileListItemDetailActivity:FileOpt",
                                "auto download or upload since login success " + fileRecord);
                        button.callOnClick();
                    }
                }
            }
            break;
            // 免流量状态变化
            case 131128: {
                if (fileListItem == null) {
                    break;
                }
                // msg.obj must hold a Boolean, because the cast unboxes it. The text then matches
                // what initViews(FileListItem) shows for the same free-data state.
                if ((boolean) msg.obj) {
                    // 显示免流量文案
                    infoTxt.setText(getString(R.string.free_data_already_free,
                            Formatter.formatFileSize(this, fileListItem.getFs())));

                } else {
                    infoTxt.setText(Formatter.formatFileSize(this, fileListItem.getFs()));
                }
            }
            break;
        }
    }

    @Override
    protected void initListener(Context context) {
        // 返回
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileListItemDetailActivity.this.finish();
            }
        });

        pauseBtn.setOnClickListener(this);
        resumeBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        fileBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.file_button:
                if (fileListItem == null) {
                    return;
                }

                // The checks run in order: a downloaded file is opened, a failed record (status 5)
                // is shared again from the database, and anything else, including a missing
                // record, starts a fresh share of the list item.
                if (FilePresenter.getInstance().isFileDownloaded(fileListItemFromDB)) {
                    FilePresenter.getInstance().openFile(this, fileListItem, targetType, targetImid);

                } else if (fileListItemFromDB != null && fileListItemFromDB.getStatus() == 5) {
                   FilePresenter.getInstance().shareDbFile(this, fileListItemFromDB, targetType, targetImid);

                } else {
                    FilePresenter.getInstance().shareFileListItem(this, fileListItem, targetType, targetImid);
                }
                break;

            case R.id.file_pause:
                if (fileListItemFromDB != null) {
                    // The bar's current value, last set by initViews or onGetFileProgress, is
                    // saved into the record before it is sent, so the paused record keeps how far
                    // the transfer got.
                    fileListItemFromDB.setProgress(progressPbr.getProgress());
                    FilePresenter.getInstance().sendDbFileMessage(fileListItemFromDB, targetType, targetImid);
                }
                break;

            case R.id.file_resume: {
                // 重新开始
                if (fileListItemFromDB != null) {
                    FilePresenter.getInstance().shareDbFile(this, fileListItemFromDB, targetType, targetImid);
                }
                break;
            }
            case R.id.file_status_cancel: {
                // 取消
                if (fileListItemFromDB != null) {
                    // Cancelling needs both a file object and a chat message rebuilt from the
                    // cached record. With no record yet, the tap does nothing.
                    FShareFile file = FilePresenter.getInstance().createFShareFileFromDb(fileListItemFromDB, targetType, targetImid);
                    ChatInformation chatInfo = FilePresenter.getInstance().buildMessage(file, targetType);
                    FShareLogic.getInstance().cancelFile(this, file, chatInfo);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerBus call in initParam, so no bus events reach a destroyed
        // activity.
        HiApplication.getInstance().unregisterBus(this);
    }

    /**
     * 从数据库中获取到文件记录
     *
     * @param fid 文件id
     */
    private void getData(final String fid) {
        // The result is not returned here. It comes back as a FileGetFileListItemFromDBEvent
        // carrying this fid.
        FilePresenter.getInstance().loadFileListItemFromDb(fid);
    }

    /**
     * 根据DB中的文件状态，决定如何显示
     *
     * @param fileListItemFromDB 从DB里获取到的文件
     */
    private void initViews(FileTransferRecord fileListItemFromDB) {
        // This runs before the null check, so it also receives a null record.
        FShareLogic.getInstance().verifyProcessingRecord(fileListItemFromDB);

        // Hiding everything first means each status below only switches on its own controls.
        resetViews();
        // Without a record, only the file button shows, with its default label.
        if (fileListItemFromDB == null) {
            fileBtn.setVisibility(View.VISIBLE);
            fileBtn.setText(R.string.fshare_button_default);
            return;
        }

        switch (fileListItemFromDB.getStatus()) {
            // 传输中
            case 1: {
                progressPbr.setVisibility(View.VISIBLE);
                statusTxt.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                // "--" stands in for the transferred amount until the first progress event.
                // Callers reach this only after checking that fileListItem is not null.
                statusTxt.setText(getString(R.string.fshare_status_download_processing, "--", FileUtil.formatFileSizeOneDecimal(fileListItem.getFs())));
                if (fileListItemFromDB.getProgress() > 0) {
                    progressPbr.setProgress(fileListItemFromDB.getProgress());
                    // While transferring, progress shows as the primary bar and the secondary bar
                    // is cleared. The paused case does the reverse.
                    progressPbr.setSecondaryProgress(0);
                }

                break;
            }

            // 已暂停
            case 2: {
                progressPbr.setVisibility(View.VISIBLE);
                statusTxt.setVisibility(View.VISIBLE);
                resumeBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
                // Integer arithmetic truncates before the widening to double. For example, fs
                // 2,000,000 and progress 40 give 80,000,000 / 100 = 800,000 bytes shown.
                double showSize = fileListItem.getFs() * fileListItemFromDB.getProgress() / 100;
                statusTxt.setText(getString(R.string.fshare_status_paused, FileUtil.formatFileSizeOneDecimal((long) showSize),
                        FileUtil.formatFileSizeOneDecimal(fileListItem.getFs())));
                if (fileListItemFromDB.getProgress() > 0) {
                    progressPbr.setProgress(0);
                    // A paused transfer shows its progress only as the secondary bar, with the
                    // primary set to 0.
                    progressPbr.setSecondaryProgress(fileListItemFromDB.getProgress());
                }

                break;
            }

            // 已完成
            case 3: {
                fileBtn.setVisibility(View.VISIBLE);
                // A completed record gets the open label only if the presenter finds the file
                // downloaded, which matches the open branch in onClick.
                if (FilePresenter.getInstance().isFileDownloaded(fileListItemFromDB)) {
                    fileBtn.setText(R.string.fshare_button_open);

                } else {
                    fileBtn.setText(R.string.fshare_button_default);
                }

                break;
            }

            // Status 4 shows the same single default button as a missing record.
            case 4:
                fileBtn.setVisibility(View.VISIBLE);
                fileBtn.setText(R.string.fshare_button_default);
                break;

            // 失败，可重试
            case 5: {
                fileBtn.setVisibility(View.VISIBLE);
                // Retry label. Tapping it reaches the shareDbFile branch of onClick.
                fileBtn.setText(R.string.fshare_button_retry);

                break;
            }

            default:
                break;

        }
    }

    /**
     * 填充界面
     *
     * @param fileListItem 文件
     */
    private void initViews(FileListItem fileListItem) {
        String fileExtension = FileUtil.getFileExtension(fileListItem.getFn());
        int iconResId = FileUtil.getFileIconResIdByPath(fileExtension);
        iconImg.setImageResource(iconResId);
        iconImg.setFileName(fileExtension, true);
        nameTxt.setMText(fileListItem.getFn());

        // 显示免流量文案
        if (HolyCardLogic.getInstance().isFreeStatus()) {
            infoTxt.setText(getString(R.string.free_data_already_free,
                    Formatter.formatFileSize(this, fileListItem.getFs())));

        } else {
            infoTxt.setText(Formatter.formatFileSize(this, fileListItem.getFs()));
        }

        resetViews();
    }

    /**
     * 清除界面显示
     */
    private void resetViews() {
        statusTxt.setVisibility(View.GONE);
        progressPbr.setVisibility(View.GONE);
        pauseBtn.setVisibility(View.GONE);
        resumeBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        fileBtn.setVisibility(View.GONE);
    }

    @Subscribe
    public void onGetFileListItemFromDB(FileGetFileListItemFromDBEvent event) {
        if (null == event) {
            LogUtil.E(TAG, "onGetFileListItemFromDB|event=null");
            return;
        }
        LogUtil.E(TAG, "onGetFileListItemFromDB|fid=" + event.fid + "|" + event.fileListItemFromDB);
        if (fileListItem == null) {
            LogUtil.E(TAG, "onGetFileListItemFromDB|fileListItem=null");
            return;
        }
        if (fileListItem.getFid().equals(event.fid)) {
            fileListItemFromDB = event.fileListItemFromDB;
            // 显示发送或接收状态、进度
            initViews(event.fileListItemFromDB);
            // The size for the auto-transfer check comes from the record if one exists, otherwise
            // from the list item's fs.
            long size = 0;
            if (fileListItemFromDB != null) {
                size = fileListItemFromDB.getSize();

            } else if (fileListItem != null) {
                size = fileListItem.getFs();
            }

            // If the size is allowed, a simulated tap on the file button goes through the same
            // open, retry and share branches as a real tap.
            if (FileUtil.canTransferSize(size) && null != fileBtn) {
                LogUtil.i("FileListItemDetailActivity:FileOpt", "auto download or upload " + fileListItemFromDB);
                // 上传、下载中
                fileBtn.callOnClick();
            }
        }
    }

    @Subscribe
    public void onGetFileProgress(FileProgressEvent event) {
        if (null == event) {
            LogUtil.E(TAG, "onGetFileProgress|event=null");
            return;
        }

        if (fileListItem == null) {
            LogUtil.E(TAG, "onGetFileProgress|fileListItem=null");
            return;
        }

        if (fileListItem.getFid().equals(event.fid)) {
            if (progressPbr != null) {
                progressPbr.setProgress(event.progress);
                progressPbr.setSecondaryProgress(0);

                double showSize = fileListItem.getFs() * event.progress / 100;
                statusTxt.setText(getString(R.string.fshare_status_download_processing, FileUtil.formatFileSizeOneDecimal((long) showSize),
                        FileUtil.formatFileSizeOneDecimal(fileListItem.getFs())));
            }
        }
    }

    @Subscribe
    public void onGetFileStatusUpdate(FileStatusUpdateEvent event) {
        if (null == event) {
            LogUtil.E(TAG, "onGetFileStatusUpdate|event=null");
            return;
        }

        LogUtil.E(TAG, "onGetFileStatusUpdate|status=" + event.status);

        if (fileListItem == null) {
            LogUtil.E(TAG, "onGetFileStatusUpdate|fileListItem=null");
            return;
        }

        if (fileListItem.getFid().equals(event.fid)) {
            if (fileListItemFromDB == null) {
                LogUtil.E(TAG, "onGetFileStatusUpdate|fileListItemFromDB=null");
                return;
            }
            if (event.transactionId != 0) {
                fileListItemFromDB.setTransactionId(event.transactionId);
            }
            fileListItemFromDB.setStatus(event.status);
            if (!TextUtils.isEmpty(event.filePath)) {
                fileListItemFromDB.setPath(event.filePath);
            }

            initViews(fileListItemFromDB);
        }
    }

    @Subscribe
    public void onGetFileAddTransfering(FileAddTransferingEvent event) {
        if (null == event) {
            LogUtil.E(TAG, "onGetFileAddTransfering|event=null");
            return;
        }

        if (fileListItem == null) {
            LogUtil.E(TAG, "onGetFileAddTransfering|fileListItem=null");
            return;
        }

        LogUtil.E(TAG, "onGetFileAddTransfering|" + event.fid + "|" + fileListItem.getFid() + "|" + event.fileListItemFromDB);

        if (fileListItem.getFid().equals(event.fid)) {
            if (event.fileListItemFromDB == null) {
                LogUtil.E(TAG, "onGetFileAddTransfering|event.fileListItemFromDB=null");
                return;
            }
            fileListItemFromDB = event.fileListItemFromDB;
            initViews(fileListItemFromDB);
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity. Messages reach the activity only
     * through the weak reference.
     */
    private static class WeakActivityHandler extends Handler {
        private final WeakReference<FileListItemDetailActivity> activityRef;

        WeakActivityHandler(FileListItemDetailActivity activity) {
            activityRef = new WeakReference<FileListItemDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FileListItemDetailActivity activity = this.activityRef.get();
            // Once the activity has been collected, the message is dropped.
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
