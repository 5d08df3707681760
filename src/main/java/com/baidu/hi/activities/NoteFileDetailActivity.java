/*
 * Shows one shared-note file and drives its download or open action. initParam registers on the
 * event bus, reads the FileEntity extra, and fills in the name, size, type icon and default action
 * button. Transfer progress then arrives as UpdateFileOpStatusOttoEvent, and its status decides
 * which of the status text, progress bar and pause, resume, cancel and main buttons are shown. The
 * main and resume buttons both go through downloadOrOpen, which opens a file that has a local path
 * and otherwise downloads it after a network check; pause and cancel both cancel the download. The
 * handler and the bus subscriber share filesEntity, opStatus and fileButton, and onDestroy undoes
 * the bus registration.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.message.mergedmessage.entity.FileEntity;
import com.baidu.hi.notes.logic.NoteFileProxy;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.notes.otto.UpdateFileOpStatusOttoEvent;
import com.baidu.hi.utils.JustifyTextView;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.OpenFileUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.widget.IconRoundImageView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * 共享中文件详情
 */
public class NoteFileDetailActivity extends BaseActivity {

	/**
	 * Intent extra key under which callers put the serializable FileEntity that initParam reads
	 * back.
	 */
	public static final String EXTRA_FILE_OBJ = "EXTRA_FILE_OBJ";

	private static final String TAG = "NoteFileDetailActivity";
	/**
	 * The handler is static and holds the activity only through a WeakReference, so a message
	 * still in the queue does not keep a finished activity alive.
	 */
	private final NoteFileDetailHandler handler = new NoteFileDetailHandler(this);
	private static class NoteFileDetailHandler extends Handler{
		private final WeakReference<NoteFileDetailActivity> activityRef;

		NoteFileDetailHandler(NoteFileDetailActivity activity){
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 0 may trigger an automatic retry by clicking the main button, as if the user
			// had pressed it.
			switch (msg.what) {
				case 0:
					NoteFileDetailActivity activity = activityRef.get();
					if (activity != null) {
						FileEntity entity = activity.filesEntity;
						NoteFileProxy.FileTransferInfo status = activity.opStatus;
						Button button = activity.fileButton;
						// opStatus stays null until the first bus event arrives, so a message 0
						// received before any transfer update does nothing.
						if (entity == null || status == null || button == null) {
							return;
						}
						LogUtil.i("EmailAttachmentActivity:FileOpt", "login success");
						// 状态 4 表示上次传输失败
						boolean auto = (status.getStatus() == 4);
						// The flag passed to canTransferWithFlag is true only for status 4, and
						// the click happens only if FileUtil accepts that flag together with the
						// file size.
						if (FileUtil.canTransferWithFlag(auto, entity.getSize())) {
							LogUtil.i("EmailAttachmentActivity:FileOpt", "auto download or upload since login success " + entity);
							button.callOnClick();
						}
					}
					break;
				default:break;
			}
		}
	}

	private IconRoundImageView fileTypeIconView;

	private TextView fileNameView;

	private TextView fileSizeView;

	private TextView fileStatusView;

	private ProgressBar fileProgressBar;

	private Button filePauseButton;

	private Button fileResumeButton;

	private Button fileStatusCancel;

	/**
	 * These three fields are package-private because the static handler reads them through its
	 * activity reference.
	 */
	Button fileButton;

	FileEntity filesEntity;

	/**
	 * Holds the latest transfer info from the bus; it is null until the first
	 * UpdateFileOpStatusOttoEvent.
	 */
	NoteFileProxy.FileTransferInfo opStatus;


	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// If the size check passes and the button is set, the button is clicked automatically, so
		// the transfer starts without user action.
		if (FileUtil.canTransferSize(filesEntity.getSize()) && fileButton != null){
			LogUtil.i("NoteFileDetailActivity:FileOpt", "auto download or upload " + filesEntity);
			fileButton.callOnClick();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.note_file_detail;
	}

	@Override
	protected void initView(Context context) {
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
		// Registers for Otto events so that updateFileOpStatus receives them; onDestroy
		// unregisters.
		HiApplication.getInstance().registerBus(this);

		if (getIntent() != null){
			// filesEntity is read without a null check by setupViews and the other methods, so the
			// extra must be present.
			filesEntity = (FileEntity) getIntent().getSerializableExtra(EXTRA_FILE_OBJ);
		}

		changeFileStatus();
		setupViews(null, null);
	}

	/**
	 * Updates the controls for one transfer event, and only when the event's file id matches this
	 * screen's file.
	 */
	@Subscribe
	public void updateFileOpStatus(final UpdateFileOpStatusOttoEvent event) {
		LogUtil.d(TAG, "UpdateFileOpStatusOttoEvent：" + event.getFileOpStatus().getFileId()
				+ " status:" + event.getFileOpStatus().getStatus()
				+ "progress:" + event.getFileOpStatus().getProgress());

		// opStatus is assigned before the file id check, so it always holds the most recent event
		// received.
		opStatus = event.getFileOpStatus();

		if (filesEntity.getFileId().equals(opStatus.getFileId())) {
			switch (opStatus.getStatus()){
				// Status 3 hides all progress controls and turns the main button into "open".
				case 3:
					fileStatusView.setVisibility(View.GONE);
					fileProgressBar.setVisibility(View.GONE);
					filePauseButton.setVisibility(View.GONE);
					fileResumeButton.setVisibility(View.GONE);
					fileStatusCancel.setVisibility(View.GONE);
					fileButton.setVisibility(View.VISIBLE);
					fileButton.setText(R.string.fshare_button_open);

					break;

				// Status 1 shows the paused text as "downloaded / total", with "--" when the
				// formatted downloaded size is empty, and resets both progress values to 0; the
				// resume button replaces pause.
				case 1:
					fileStatusView.setVisibility(View.VISIBLE);
					String downloadSize = FileUtil.formatFileSizeOneDecimal(opStatus.getDownloadedSize());
					fileStatusView.setText(getString(R.string.fshare_status_paused,
							TextUtils.isEmpty(downloadSize) ? "--" : downloadSize,
							FileUtil.formatFileSizeOneDecimal(filesEntity.getSize())));
					fileProgressBar.setProgress(0);
					fileProgressBar.setSecondaryProgress(0);
					fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
					fileProgressBar.setVisibility(View.VISIBLE);
					fileResumeButton.setVisibility(View.VISIBLE);
					filePauseButton.setVisibility(View.GONE);
					fileStatusCancel.setVisibility(View.VISIBLE);
					fileButton.setVisibility(View.GONE);
					break;

				// Status 2 shows the upload text when getOperation() is 1 and the download text
				// otherwise, with the pause button visible.
				case 2:
					fileStatusView.setVisibility(View.VISIBLE);
					String downloadedSize = FileUtil.formatFileSizeOneDecimal(opStatus.getDownloadedSize());
					if (opStatus.getOperation() == 1) {
						fileStatusView.setText(getString(R.string.fshare_status_upload_processing,
								downloadedSize == null ? "--" : downloadedSize,
								FileUtil.formatFileSizeOneDecimal(filesEntity.getSize())));
					} else {
						fileStatusView.setText(getString(R.string.fshare_status_download_processing,
								downloadedSize == null ? "--" : downloadedSize,
								FileUtil.formatFileSizeOneDecimal(filesEntity.getSize())));
					}
					fileStatusView.setTextColor(getResources().getColor(R.color.c_1));
					// Multiplies progress by 100 and truncates with the int cast: 0.456 gives 45.
					fileProgressBar.setProgress((int)(opStatus.getProgress() * 100));
					fileProgressBar.setSecondaryProgress(0);
					fileProgressBar.setVisibility(View.VISIBLE);
					filePauseButton.setVisibility(View.VISIBLE);
					fileResumeButton.setVisibility(View.GONE);
					fileStatusCancel.setVisibility(View.VISIBLE);
					fileButton.setVisibility(View.GONE);
					break;

				// Statuses 4 and 5 produce the same layout, with only the main button visible and
				// labelled "retry"; any other status leaves the views unchanged.
				case 4:
					fileStatusView.setVisibility(View.GONE);
					fileProgressBar.setVisibility(View.GONE);
					filePauseButton.setVisibility(View.GONE);
					fileResumeButton.setVisibility(View.GONE);
					fileStatusCancel.setVisibility(View.GONE);
					fileButton.setVisibility(View.VISIBLE);
					fileButton.setText(R.string.fshare_button_retry);
					break;

				case 5:
					fileStatusView.setVisibility(View.GONE);
					fileProgressBar.setVisibility(View.GONE);
					filePauseButton.setVisibility(View.GONE);
					fileResumeButton.setVisibility(View.GONE);
					fileStatusCancel.setVisibility(View.GONE);
					fileButton.setVisibility(View.VISIBLE);
					fileButton.setText(R.string.fshare_button_retry);
					break;

				default:
					break;
			}
		}

	}

	private void changeFileStatus() {

	}

	/**
	 * Fills the static file details and sets the initial button layout: no status, progress,
	 * pause, resume or cancel, and the main button showing its default label.
	 */
	private void setupViews(String matchedText, String confidence) {
		// 设置文件名

		((JustifyTextView)fileNameView).setMText(filesEntity.getFileName());

		// 设置文件大小
		fileSizeView.setText(String.valueOf(FileUtil.formatFileSizeOneDecimal(filesEntity.getSize())));

		String fileType = "";
		if (!TextUtils.isEmpty(filesEntity.getFileName())) {
			// Takes the text after the last dot as the type: "report.final.pdf" gives "pdf". A
			// name with no dot gives lastIndexOf -1, so substring(0) returns the whole name.
			fileType = filesEntity.getFileName().substring(filesEntity.getFileName().lastIndexOf(".") + 1);
		}
		// The same extracted type selects the icon resource and the detected file type for the
		// round icon.
		int iconId = FileUtil.getFileIconResIdByPath(fileType);
		fileTypeIconView.setImageResource(iconId);
		fileTypeIconView.setFileInfo(FileTypeDetector.detectFileType(fileType),
				FileUtil.getFileExtension(filesEntity.getFileName()), false);

		// 设置button状态
		{
			fileStatusView.setVisibility(View.GONE);
			fileProgressBar.setVisibility(View.GONE);
			filePauseButton.setVisibility(View.GONE);
			fileResumeButton.setVisibility(View.GONE);
			fileStatusCancel.setVisibility(View.GONE);
			fileButton.setVisibility(View.VISIBLE);
			fileButton.setText(R.string.fshare_button_default);
		}
	}

	@Override
	protected Handler initHandler() {
		return handler;
	}

	@Override
	protected void initListener(Context context) {
		// The main button and the resume button share downloadOrOpen, so resuming restarts through
		// the same local-path and network checks.
		fileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadOrOpen();
			}
		});

		// Pause and cancel both call cancelFileDownload with this file.
		filePauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotesLogic.getInstance().cancelFileDownload(filesEntity);
			}
		});

		fileResumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadOrOpen();
			}
		});

		fileStatusCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotesLogic.getInstance().cancelFileDownload(filesEntity);
			}
		});
	}

	/**
	 * A fling whose code equals KEYCODE_BACK closes the screen in the same way as the back key.
	 */
	@Override
	protected void checkFling(int fling) {
		switch (fling) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			default:
				break;
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return dispatchTouchProcess(ev);
	}

	private void notifyAdapterResult(){
	}

	private void notifyAdapterProgress(int progress){
	}

	/**
	 * Back is consumed here by returning true after finish; every other key goes to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				ret = true;
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	/**
	 * Before closing, hands over the progress bar's current value to notifyAdapterProgress.
	 */
	@Override
	public void finish(){
		LogUtil.I("FShareLogic", "NoteFileDetailActivity finished, notify Adapter result and progress");
		notifyAdapterResult();
		notifyAdapterProgress(fileProgressBar.getProgress());
		super.finish();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Matches the registerBus call in initParam, so no more events reach this activity after
		// destruction.
		HiApplication.getInstance().unregisterBus(this);
		OpenFileUtil.clearPendingOpen();
	}

	/**
	 * An empty or null local path means the file is not on the device yet, so it is downloaded;
	 * otherwise NotesLogic opens it.
	 */
	void downloadOrOpen(){
		if (TextUtils.isEmpty(filesEntity.getLocalPath())){
			analysisNetAndDownload(filesEntity);
		}else {
			NotesLogic.getInstance().openFile(this, filesEntity);
		}
	}

	/**
	 * A file with no message fid is downloaded through the current note in NotesLogic; otherwise
	 * MergedMessageLogic downloads it against the merged entity it peeks at.
	 */
	void downLoadFile(FileEntity note) {
		if (TextUtils.isEmpty(note.getMessageFid())) {
			NotesLogic.getInstance().downloadFile(NotesLogic.getInstance().getCurrentNote(), note);
		} else {
			MergedMessageLogic.getInstance().downloadNoteFile(
					MergedMessageLogic.getInstance().peekMergedEntity(), note);
		}
	}
	private void analysisNetAndDownload(final FileEntity note) {
		// With no connection, an information dialog is shown whose two callbacks only return true,
		// so nothing is downloaded.
		if(!NetworkUtil.isNetworkConnected(HiApplication.context)){
			DialogLogic.getInstance().showStringResDialogCancelable(R.string.network_tile,
					R.string.not_network_content, R.string.network_know_btn, new DialogLogic.DialogCallback() {
				@Override
				public boolean leftLogic() {
					return true;
				}

				@Override
				public boolean rightLogic() {
					return true;
				}
			},false);
		} else if ("WIFI".equals(NetworkUtil.getNetType(HiApplication.context))) {
			// The download starts without asking only when the network type string is exactly
			// "WIFI".
			downLoadFile(note);
		} else {
			// On any other connected network, a confirmation dialog is shown, and only its right
			// button starts the download.
			DialogLogic.getInstance().showFourResDialogCancelable(R.string.network_tile,
					R.string.not_wifi_down_content, R.string.network_cancel_btn,
					R.string.network_down_btn, new DialogLogic.DialogCallback() {
						@Override
						public boolean leftLogic() {
							return true;
						}

						@Override
						public boolean rightLogic() {
							downLoadFile(note);
							return true;
						}
					}, false);
		}

	}

}
