/*
 * Shows one HTTP-downloadable file, passed in the intent under "http_file", and lets the user
 * pause, resume, cancel, open or restart its download through HttpFileDownloadLogic. initParam
 * merges the logic's stored record into the intent copy and drops a finished record whose file on
 * disk no longer matches. It then fills the fixed views, lays out the controls for the current
 * status, and starts a download if none is running. After that, Otto events on the application bus
 * keep the screen current: progress events move the bar and byte count, and status events store
 * the new status and rebuild the controls. While open, the activity is the logic's current file
 * key; onDestroy clears it along with the bus registration.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.file.otto.FileProgressEvent;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.HttpFileDownloadLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.JustifyTextView;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.widget.IconRoundImageView;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;

public class HttpDownloadActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "com.baidu.hi.activities.HttpDownloadActivity";

	/**
	 * Intent copy of the download record. Its status field is what updateViews switches on, and it
	 * is overwritten by matching FileStatusUpdateEvents.
	 */
	private HttpDownloadFile file;

	private NaviBar naviBar;
	private IconRoundImageView iconImg;
	private JustifyTextView nameTxt;
	/**
	 * Shows the file size, with or without the free-data label. ActivityHandler reads it and skips
	 * the update while it is still null.
	 */
	TextView infoTxt;

	private TextView statusTxt;
	private ProgressBar progressPbr;

	private Button pauseBtn;
	private Button resumeBtn;
	private Button cancelBtn;
	private Button fileBtn;

	/**
	 * Returned from initHandler. It holds the activity only through a WeakReference, so a queued
	 * message cannot keep a destroyed screen reachable.
	 */
	private final Handler uiHandler = new ActivityHandler(this);

	/**
	 * Reacts to one message code only, refreshing the size label with the boolean carried in
	 * msg.obj. Every other code is ignored.
	 */
	private static class ActivityHandler extends Handler {
		final WeakReference<HttpDownloadActivity> activityRef;

		ActivityHandler(HttpDownloadActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			int what = msg.what;
			switch (what) {
				case 131128: //免流量状态变化
					HttpDownloadActivity activity = activityRef.get();
					if (activity != null && activity.infoTxt != null) {
						// msg.obj must be a Boolean; any other type makes this cast throw
						// ClassCastException.
						activity.showFileSize((boolean) msg.obj);
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A maximum of 100 lets event progress values and the on-disk percentage computed in
		// initParam be set directly as percentages.
		progressPbr.setMax(100);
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
		// Registered before any download call so events for this file are not missed; unregistered
		// in onDestroy.
		HiApplication.getInstance().registerBus(this);
		file = (HttpDownloadFile) getIntent().getSerializableExtra("http_file");
		// Marks this file as the one on screen; onDestroy resets it to null.
		HttpFileDownloadLogic.getInstance().setCurrentFileKey(file.getPrimaryKey());
		if (file != null) {
			// When the logic already has a record for this key, its local path, status and going
			// flag override the intent values.
			HttpDownloadFile fileLocal = HttpFileDownloadLogic.getInstance().getDownloadFile(file.getPrimaryKey());
			if (fileLocal != null) {
				file.setFileLocalPath(fileLocal.getFileLocalPath());
				file.setStatus(fileLocal.getStatus());
				file.setGoing(fileLocal.isGoing());
			}

			// A status-3 record is removed when its local file is missing or its length differs
			// from the expected size, for example 600 bytes on disk against 1000 expected.
			if (file.getStatus() == 3 && file.getFileLocalPath() != null) {
				File localFile = new File(file.getFileLocalPath());
				if (!localFile.exists() || localFile.length() != file.getFile_size()) {
					HttpFileDownloadLogic.getInstance().removeDownload(null, file.getPrimaryKey());
				}
			}

			initViews();
			updateViews();
			// For statuses 1, 2 and 9 the bar starts from bytes already on disk: 250 of 1000 bytes
			// gives (int) 25.0 = 25.
			if (file.getFileLocalPath() != null && (file.getStatus() == 2
					|| file.getStatus() == 1
					|| file.getStatus() == 9)) {
				// 显示文件的下载进度
				progressPbr.setProgress((int) (100.0 * (new File(file.getFileLocalPath())).length() / file.getFile_size()));
			}
		}

		// 如果没有下载任务跑起来，就开始下载
		if (isNotDownloading()) {
			// Start a download only when isNotDownloading agrees, so reopening the screen does not
			// launch a second run.
			HttpFileDownloadLogic.getInstance().startDownload(file);
		}
	}

	/**
	 * True only when the logic cannot open the file yet, the status is not 2 (paused) and the
	 * going flag is false. A paused download is therefore left paused rather than restarted.
	 */
	private boolean isNotDownloading() {
		return !HttpFileDownloadLogic.getInstance().canOpenFile(file.getPrimaryKey())
				&& file.getStatus() != 2 && !file.isGoing();
	}

	@Override
	protected Handler initHandler() {
		return uiHandler;
	}

	@Override
	protected void initListener(Context context) {
		naviBar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pauseBtn.setOnClickListener(this);
		resumeBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		fileBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Each button only forwards the file key to the logic. Views are not touched here and
		// change only when a matching FileStatusUpdateEvent arrives.
		switch (view.getId()) {
			// 暂停
			case R.id.file_pause: {
				HttpFileDownloadLogic.getInstance().pauseDownload(file.getPrimaryKey());
			}
			break;
			// 继续
			case R.id.file_resume: {
				HttpFileDownloadLogic.getInstance().resumeTask(file.getPrimaryKey());
			}
			break;
			// 取消
			case R.id.file_status_cancel: {
				HttpFileDownloadLogic.getInstance().cancelDownload(file.getPrimaryKey());
			}
			break;
			// 打开文件
			case R.id.file_button: {
				// The same button either opens a finished file or starts the download again, which
				// covers both the default and the retry labels.
				if (HttpFileDownloadLogic.getInstance().canOpenFile(file.getPrimaryKey())) {
					HttpFileDownloadLogic.getInstance().openDownloadedFile(this, file.getPrimaryKey());
				} else {
					HttpFileDownloadLogic.getInstance().startDownload(file);
				}
			}
			break;
			default:
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the current-key and bus registration made in initParam, and drops any open
		// request still pending in OpenFileUtil.
		HttpFileDownloadLogic.getInstance().setCurrentFileKey(null);
		HiApplication.getInstance().unregisterBus(this);
		OpenFileUtil.clearPendingOpen();
	}

	/**
	 * Hides every control through resetViews, then shows only those suited to the status. A status
	 * not listed below leaves all controls hidden.
	 */
	private void updateViews() {
		resetViews();
		if (file == null) {
			fileBtn.setVisibility(View.VISIBLE);
			fileBtn.setText(R.string.fshare_button_default);
		} else {
			switch (file.getStatus()) {
				// 文件下载完
				case 0:
				case 3: {
					LogUtil.d(TAG, "下载成功/不存在");
					fileBtn.setVisibility(View.VISIBLE);
					if (HttpFileDownloadLogic.getInstance().canOpenFile(file.getPrimaryKey())) {
						fileBtn.setText(R.string.fshare_button_open);
					} else {
						fileBtn.setText(R.string.fshare_button_default);
					}
					break;
				}
				// 下载中
				case 1:
				{
					LogUtil.d(TAG, "下载中");
					progressPbr.setVisibility(View.VISIBLE);
					statusTxt.setVisibility(View.VISIBLE);
					pauseBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.VISIBLE);
					break;
				}
				// 下载暂停
				case 2: {
					LogUtil.d(TAG, "下载暂停");
					// Paused: a status line that starts with the downloading or pending label gets
					// that label swapped for the paused one, keeping the byte counts after it.
					if (statusTxt.getText().toString().startsWith(getString(R.string.fshare_status_download_downloading))) {
						String statusStr = statusTxt.getText().toString();
						statusTxt.setText(statusStr.replace(getString(R.string.fshare_status_download_downloading), getString(R.string.fshare_status_download_pause)));
					}
					if (statusTxt.getText().toString().startsWith(getString(R.string.fshare_status_download_pending))) {
						String statusStr = statusTxt.getText().toString();
						statusTxt.setText(statusStr.replace(getString(R.string.fshare_status_download_pending), getString(R.string.fshare_status_download_pause)));
					}

					progressPbr.setVisibility(View.VISIBLE);
					statusTxt.setVisibility(View.VISIBLE);
					resumeBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.VISIBLE);
					break;
				}
				// 下载取消
				case 4: {
					LogUtil.d(TAG, "下载取消");
					// initViews resets the status line to the bytes currently on disk before the
					// bar is zeroed.
					initViews();
					progressPbr.setProgress(0);
					fileBtn.setVisibility(View.VISIBLE);
					fileBtn.setText(R.string.fshare_button_default);
					break;
				}
				// 下载错误
				case 5: {
					LogUtil.d(TAG, "下载失败");
					progressPbr.setProgress(0);
					fileBtn.setVisibility(View.VISIBLE);
					fileBtn.setText(R.string.fshare_button_retry);
					break;
				}
				case 9: {
					// Status 9 shows the pending label in place of a leading downloading or paused
					// label, and keeps the pause and cancel controls.
					if (statusTxt.getText().toString().startsWith(getString(R.string.fshare_status_download_downloading))) {
						String statusStr = statusTxt.getText().toString();
						statusTxt.setText(statusStr.replace(getString(R.string.fshare_status_download_downloading), getString(R.string.fshare_status_download_pending)));
					}
					if (statusTxt.getText().toString().startsWith(getString(R.string.fshare_status_download_pause))) {
						String statusStr = statusTxt.getText().toString();
						statusTxt.setText(statusStr.replace(getString(R.string.fshare_status_download_pause), getString(R.string.fshare_status_download_pending)));
					}

					progressPbr.setVisibility(View.VISIBLE);
					statusTxt.setVisibility(View.VISIBLE);
					pauseBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.VISIBLE);
					break;
				}
				default:
			}
		}
	}

	/**
	 * Fills the fields that do not depend on status: icon, "name.extension", size, and a status
	 * line of bytes on disk over total size. The on-disk count is 0 when there is no local path.
	 */
	private void initViews() {
		int fileIcon = FileUtil.getFileIconResIdByPath(file.getExtension());
		iconImg.setFileName(file.getExtension(),true);
		ImageLoaderManager.getInstance().displayFileIcon(file.getThumbnail_url(), iconImg, fileIcon);
		nameTxt.setMText(file.getName() + "." + file.getExtension());
		showFileSize(HolyCardLogic.getInstance().isFreeStatus());
		long syncSize = 0;
		if (file.getFileLocalPath() != null) {
			syncSize = (new File(file.getFileLocalPath())).length();
		}
		statusTxt.setText(getString(R.string.fshare_status_download_processing, FileUtil.formatFileSizeOneDecimal(syncSize), FileUtil.formatFileSizeOneDecimal(file.getFile_size())));
	}

	private void resetViews() {
		statusTxt.setVisibility(View.GONE);
		progressPbr.setVisibility(View.GONE);
		pauseBtn.setVisibility(View.GONE);
		resumeBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
		fileBtn.setVisibility(View.GONE);
	}

	/**
	 * Applied only when the event's fid matches this file and the status is 1. event.progress is a
	 * percentage from which the byte count is estimated.
	 */
	@Subscribe
	public void onGetFileProgress(FileProgressEvent event) {
		if (event == null) {
			LogUtil.E("FileListItemDetailActivity", "onGetFileProgress|event=null");
			return;
		}

		if (file == null) {
			LogUtil.E("FileListItemDetailActivity", "onGetFileProgress|fileListItem=null");
			return;
		}
		if (file.getPrimaryKey().equals(event.fid)) {
			if (file.getStatus() != 1 || progressPbr == null) {
				return;
			}

			progressPbr.setProgress(event.progress);

			// Example: 40 / 100.0 × 2,000,000 gives 800,000 bytes shown as synced.
			Double sync_size = event.progress / 100.0 * file.getFile_size();
			statusTxt.setText(getString(R.string.fshare_status_download_processing, FileUtil.formatFileSizeOneDecimal(sync_size.longValue()), FileUtil.formatFileSizeOneDecimal(file.getFile_size())));
		}
	}

	@Subscribe
	public void onGetFileStatusUpdate(FileStatusUpdateEvent event) {
		if (event == null) {
			LogUtil.E("FileListItemDetailActivity", "onGetFileStatusUpdate|event=null");
			return;
		}

		if (file == null) {
			LogUtil.E("FileListItemDetailActivity", "onGetFileStatusUpdate|fileListItem=null");
			return;
		}

		// Events for other files are ignored. A matching one replaces the status and redraws the
		// controls.
		if (file.getPrimaryKey().equals(event.fid)) {
			file.setStatus(event.status);
			updateViews();
		}
	}

	/**
	 * Formatter.formatFileSize produces the readable size, for example 1536 bytes as about 1.5 kB.
	 * In free-data mode that text is wrapped in the free-data string.
	 */
	void showFileSize(final boolean freeDataStatus) {
		if (freeDataStatus) {
			infoTxt.setText(getString(R.string.free_data_already_free, Formatter.formatFileSize(HttpDownloadActivity.this, file.getFile_size())));
		} else {
			infoTxt.setText(Formatter.formatFileSize(HttpDownloadActivity.this, file.getFile_size()));
		}
	}
}
