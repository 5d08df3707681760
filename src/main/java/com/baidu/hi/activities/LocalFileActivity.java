/*
 * Lists the files HttpFileDownloadLogic reports as downloaded, reusing the file-list layout with
 * search, transfer, file-chooser and loading views hidden and pull-to-refresh off. The list is
 * filled once in initParam; nothing in this class reloads it. The back button is the only control
 * wired up.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.FileListAdapter;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.file.widget.PullToRefreshBase;
import com.baidu.hi.file.widget.PullToRefreshListView;
import com.baidu.hi.logic.HttpFileDownloadLogic;
import com.baidu.hi.utils.OpenFileUtil;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class LocalFileActivity extends BaseActivity implements View.OnClickListener {
	private PullToRefreshListView fileListView;
	private ImageButton backBtn;
	private ImageButton openFileChooserBtn;
	private TextView titleTxt;

	private GifImageView transferingBtn;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_file_list;
	}

	@Override
	protected void initView(Context context) {
		findViewById(R.id.search_box).setVisibility(View.GONE);
		fileListView = (PullToRefreshListView) findViewById(R.id.file_list);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		transferingBtn = (GifImageView) findViewById(R.id.transfering_btn);
		openFileChooserBtn = (ImageButton) findViewById(R.id.open_file_chooser_btn);
		final ProgressBar loadingPbr = (ProgressBar) findViewById(R.id.loading_pbr);
		final RelativeLayout emptyListView = (RelativeLayout)findViewById(R.id.empty_list_view);
		// An empty result shows this layout in place of the list.
		fileListView.getRefreshableView().setEmptyView(emptyListView);
		titleTxt = (TextView)findViewById(R.id.title_txt);
		loadingPbr.setVisibility(View.GONE);
	}

	@Override
	protected void initParam(Context context) {
		HiApplication.getInstance().registerBus(this);
		ArrayList<HttpDownloadFile> fileList = new ArrayList<>();
		// The adapter starts with an empty list. Its fileList field is then replaced directly with
		// the logic's result, and notifyDataSetChanged makes the list redraw with it.
		FileListAdapter fileListAdapter = new FileListAdapter(this, fileList);
		fileListView.setMode(PullToRefreshBase.Mode.DISABLED);
		fileListView.getRefreshableView().setAdapter(fileListAdapter);
		titleTxt.setText(R.string.downloaded);
		transferingBtn.setVisibility(View.GONE);
		openFileChooserBtn.setVisibility(View.GONE);
		fileListAdapter.fileList = HttpFileDownloadLogic.getInstance().getLocalFiles();
		fileListAdapter.notifyDataSetChanged();
		// Ends any refreshing indicator the pull-to-refresh view may show, since refresh is
		// disabled and the data is already loaded.
		fileListView.onRefreshComplete();
	}

	@Override
	protected Handler initHandler() {
		return null;
	}

	@Override
	protected void initListener(Context context) {
		backBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the bus registration made in initParam and clears any pending open request.
		HiApplication.getInstance().unregisterBus(this);
		OpenFileUtil.clearPendingOpen();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_btn:
				finish();
				break;
			default:
				break;
		}
	}
}
